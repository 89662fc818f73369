/*
 * Shows a dialog-styled tip screen whose header and body text come from string resource IDs in the
 * launching intent's extras. A close icon finishes the screen. A checkbox stores a boolean in
 * default SharedPreferences under a key that the caller also passes in.
 */
package com.obvavio.cclib;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class OnLoadTip extends AppCompatActivity
{
    public static final String ONLOAD_HDR_TEXT_KEY = "hdrtextkey";
    public static final String ONLOAD_TEXT_KEY = "textkey";

    /**
     * Extra that names the preference key to write; when it is absent, the checkbox writes
     * nothing.
     */
    public static final String SRC_SCREEN_KEY = "srcshowonloadkey";
    private String screenOnLoadKey = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // requestFeature must run before setContentView, because Android throws once content has
        // been added.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        Utils.setThemeMm(this, "smokywhite", "Dialog");
        setContentView(R.layout.activity_on_load_tip);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            screenOnLoadKey = bundle.getString(OnLoadTip.SRC_SCREEN_KEY);

            // A missing extra defaults to -1, and any value not above 0 leaves the layout's own
            // text in place.
            int refMessId = bundle.getInt(ONLOAD_HDR_TEXT_KEY, -1);
            if (refMessId > 0)
            {
                String strHdrText = getString(refMessId);

                TextView txtViewPostTitle = findViewById(R.id.toolTipHdrText);
                txtViewPostTitle.setText(strHdrText);
            }

            refMessId = bundle.getInt(ONLOAD_TEXT_KEY, -1);
            if (refMessId > 0)
            {
                String strBodyText = getString(refMessId);
                TextView txtBody  = findViewById(R.id.onLoadTipBody);
                txtBody.setText(strBodyText);
            }
        }

        View cross = findViewById(R.id.imgCloseView);
        cross.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        final CheckBox chkShowAgain = (CheckBox) findViewById(R.id.onLoadChkDontShowAgain);
        chkShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                try
                {
                    if (screenOnLoadKey == null)
                        return;

                    // Uses XMPPConnHelper's stored context rather than this activity's; if that
                    // context is unset, the exception is caught and printed.
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
                    SharedPreferences.Editor editor = preferences.edit();
                    // The stored value is the inverse of the box: ticking it stores false, and
                    // unticking it stores true.
                    editor.putBoolean(screenOnLoadKey, !chkShowAgain.isChecked());
                    editor.apply();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });
    }
}
