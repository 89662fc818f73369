/*
 * Shows a how-to pager: when the launching intent has extras, its "RES_ID_LIST" string is handed
 * to the CustomViewPager to load the pages; otherwise only the layout appears.
 */
package com.obvavio.cclib;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class ShowHowTo extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_how_to);

        Bundle b = getIntent().getExtras();
        if(b != null){

            String resIdList = b.getString("RES_ID_LIST");
            CustomViewPager cp = (CustomViewPager) findViewById(R.id.customVPager);
            cp.LoadPageAdapter(this, resIdList);
        }
    }
}
