/*
 * WebView subclass whose LoadUrl applies a fixed set of settings, loads a URL with the given cache
 * mode, and drives a shared progress indicator. The indicator from IEventsHandlerProgressInd is
 * shown before loading. It is hidden when the page finishes, when the user declines the SSL
 * dialog, or when setup throws. An SSL certificate error opens a dialog describing the issuer, the
 * subject and the expiry; Yes proceeds with the load and No cancels it. The constructor's context
 * is kept for building that dialog.
 */
package com.obvavio.cclib;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

public class CustomWebView extends WebView
{
    private Boolean enableScroll = true;
    private Context context = null;

    public CustomWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public void LoadUrl(final String custUrl, final int cacheSetting)
    {
        try
        {
            // The indicator is shown first so it also covers setup, and every exit path below
            // hides it again.
            IEventsHandlerProgressInd.getEventHandlerInstance().progressBarShow();

            WebSettings webSettings = getSettings();
            webSettings.setLoadsImagesAutomatically (true);
            webSettings.setBlockNetworkLoads(false);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(false);
            // Text renders at 70 percent of normal size. With the wide viewport off, the page lays
            // out at device width.
            webSettings.setTextZoom(70);
            webSettings.setCacheMode(cacheSetting);
            // A fixed mobile browser user agent replaces the WebView default, so servers see the
            // same agent on every device.
            webSettings.setUserAgentString("Mozilla/5.0 (Linux; Android 5.1.1; Nexus 5 Build/LMY48B; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/43.0.2357.65 Mobile Safari/537.36");

            setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            setScrollbarFadingEnabled(true);

            if (cacheSetting == WebSettings.LOAD_NO_CACHE)
            {
                Map<String, String> noCacheHeaders = new HashMap<String, String>(2);
                noCacheHeaders.put("Pragma", "no-cache");
                noCacheHeaders.put("Cache-Control", "no-cache");
                loadUrl(custUrl, noCacheHeaders);
            }
            else
            {
                loadUrl(custUrl);
            }

            // Each LoadUrl call installs a new client, replacing any client set by an earlier
            // call.
            setWebViewClient(new WebViewClient()
            {
                @Override
                public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error)
                {
                    // The message lists the issuer's and subject's common and distinguished names,
                    // plus the expiry date formatted as dd-MMM-yy.
                    String message = "Issued by: " + error.getCertificate().getIssuedBy().getCName() + "\n";
                    message += error.getCertificate().getIssuedBy().getDName() + "\n\n";
                    message += "Issued to: " + error.getCertificate().getIssuedTo().getCName() + "\n";
                    message += error.getCertificate().getIssuedTo().getDName() + "\n";
                    message += "Valid till: " + Utils.DateTimeToString(error.getCertificate().getValidNotAfterDate(), "dd-MMM-yy") + "\n";

                    final CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(context);
                    // The dialog is created before its buttons are configured so that both button
                    // listeners can capture alertDialog and dismiss it.
                    final AlertDialog alertDialog = builder.create();

                    builder.setTitle("Weblink has SSL errors").setMessage("There are errors with SSL certificate. Proceed ?\n\n" + message)
                            .setRightButton(getResources().getString(R.string.btnActionYes), new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    try
                                    {
                                        alertDialog.dismiss();
                                        // proceed continues the load despite the certificate
                                        // error, and onPageFinished later hides the indicator.
                                        handler.proceed();
                                    }
                                    catch (Exception ex)
                                    {
                                    }
                                }
                            }).setLeftButton(getResources().getString(R.string.btnActionNo), new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            alertDialog.dismiss();
                            IEventsHandlerProgressInd.getEventHandlerInstance().progressBarHide();
                            // Declining hides the indicator here before cancelling the request.
                            handler.cancel();
                        }
                    });

                    // A transparent window background lets the dialog's own layout show without
                    // the default frame.
                    alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    alertDialog.show();
                }

                @Override
                public void onPageFinished(WebView view, String url)
                {
                    IEventsHandlerProgressInd.getEventHandlerInstance().progressBarHide();
                }
            });
        }
        catch (final Exception ex)
        {
            // Any exception during setup hides the indicator, so it is not left showing.
            IEventsHandlerProgressInd.getEventHandlerInstance().progressBarHide();
        }
    }
}
