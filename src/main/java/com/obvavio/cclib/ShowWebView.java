/*
 * Displays one URL passed in the intent in a CustomWebView, on a dialog-themed screen with no
 * title bar and a spinner driven by ProgressBarShow and ProgressBarHide events. onCreate reads the
 * URL and cache mode, shows the URL as a header and starts loading. The activity subscribes to
 * both events in onCreate and onResume and unsubscribes in onPause; each handler posts its
 * visibility change to the UI thread.
 */
package com.obvavio.cclib;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

public class ShowWebView extends FragmentActivity implements IEventsProgressInd {
    public static final String URL = "url";
    public static final String CACHE_MODE = "cmod";
    private ProgressBar progresscircle = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // requestFeature must run before setContentView, or the framework throws and the catch
            // below skips the rest of setup.
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            Utils.setThemeMm(this, "smokywhite", "Dialog");
            setContentView(R.layout.activity_show_webview);
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                String url = bundle.getString(ShowWebView.URL);
                // Defaults to LOAD_CACHE_ELSE_NETWORK when the caller passes no mode, so cached
                // content is used ahead of a network fetch.
                int cache_mode = bundle.getInt(ShowWebView.CACHE_MODE, WebSettings.LOAD_CACHE_ELSE_NETWORK);
                // The spinner is only looked up when extras exist; otherwise it stays null and the
                // handlers' catch blocks absorb the failure.
                progresscircle = (ProgressBar) findViewById(R.id.progresscircle);
                IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(ShowWebView.this, "ProgressBarShow");
                IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(ShowWebView.this, "ProgressBarHide");
                TextView hdrTxtView = (TextView) findViewById(R.id.hdrText);
                if (url != null) {
                    hdrTxtView.setText(url);
                    CustomWebView webView = (CustomWebView) findViewById(R.id.webView);
                    webView.LoadUrl(url, cache_mode);
                } else {
                    // With no URL, nothing is loaded and the header is removed from the layout.
                    hdrTxtView.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(ShowWebView.this, "ProgressBarShow");
            IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(ShowWebView.this, "ProgressBarHide");
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // While paused, events are not delivered to this screen; onResume subscribes again.
            IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ProgressBarShow");
            IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ProgressBarHide");
        } catch (Exception ex) {
        }
    }

    @Override
    public void ShowToast(final String toastMsg) {
    }

    @Override
    public void ProgressBarShow() {
        // Posting lets the event come from any thread, because view visibility may only change on
        // the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    progresscircle.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                }
            }
        });
    }

    @Override
    public void ProgressBarHide() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // INVISIBLE, unlike GONE, keeps the spinner's space in the layout.
                    progresscircle.setVisibility(View.INVISIBLE);
                } catch (Exception ex) {
                }
            }
        });
    }
}
