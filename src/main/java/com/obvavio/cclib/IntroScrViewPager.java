/*
 * Hosts a custom view pager of intro pages and a done button that opens the registration screen.
 * The comma-separated RES_ID_LIST extra is handed to the pager and also split to count the pages.
 * The pager reports page changes back through onPageChanged, which shows the done button only on
 * the last page. When the list is empty, the pager is hidden instead.
 */
package com.obvavio.cclib;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

public class IntroScrViewPager extends FragmentActivity implements ICustomViewPagerEvents {

    private Button introDone = null;
    /**
     * Number of pages taken from RES_ID_LIST; it stays 0 when no list was given.
     */
    private int screensCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.introscr_viewpager);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String pageIdList = bundle.getString("RES_ID_LIST", "");
            CustomViewPager myPager = (CustomViewPager) findViewById(R.id.toolTipImage);

            if (pageIdList.length() > 0) {
                String[] pageIDs = pageIdList.split(",");
                // For example "11,22,33" gives 3 pages, so onPageChanged treats index 2 as the
                // last page.
                screensCount = pageIDs.length;
                myPager.LoadPageAdapter(IntroScrViewPager.this, pageIdList);
                // Registering this activity as the parent is what lets the pager call
                // onPageChanged.
                myPager.setParentActivity(this);
            }
            else {
                myPager.setVisibility(View.GONE);
            }
        }

        introDone = (Button) findViewById(R.id.introDone);
        introDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchRegistrationScreen();
            }
        });
    }

    private void launchRegistrationScreen() {
        try {
            startActivity(new Intent(XMPPConnHelper.getXmppConnInstance().appContext, RegScreenViewPager.class));
            // Finishing after starting registration keeps this intro out of the back stack.
            finish();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // show the done button only on the last page
    @Override
    public void onPageChanged(final int pageIndex) {
        // The visibility change is posted to the UI thread, whatever thread reports the page.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (pageIndex == screensCount - 1) {
                        introDone.setVisibility(View.VISIBLE);
                    }
                    else {
                        // INVISIBLE rather than GONE keeps the button's space, so the layout does
                        // not shift between pages.
                        introDone.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
}
