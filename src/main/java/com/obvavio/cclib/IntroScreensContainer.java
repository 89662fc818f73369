/*
 * Runs a full-screen, swipeable welcome tour of nine fixed layouts, with a row of dots marking the
 * current page. The CALLER extra decides where Skip and the final Next lead: for the splash caller
 * they open the registration screen, and otherwise the activity just finishes. The inner adapter
 * inflates each layout on demand and hands its top image to a shared parallax transformer. The
 * page change listener redraws the dots whenever a page is selected.
 */
package com.obvavio.cclib;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class IntroScreensContainer extends AppCompatActivity {

    /**
     * Extra key and its two known values. With no extras at all, the caller counts as splash, but
     * extras that lack this key yield an empty string, which takes the finish path.
     */
    public static String CALLER = "call";
    public static String CALLER_SPLASH = "splh";
    public static String CALLER_SETTINGS = "sett";

    private ViewPager viewPager;
    private LinearLayout dotsLayout;
    private TextView[] dots;
    /**
     * Layout resource for each page; its length drives the dot count, the adapter size and the
     * last-page check for Next.
     */
    private int[] layouts;
    private View btnSkip, btnNext;
    private MyViewPagerAdapter myViewPagerAdapter;
    private String caller = null;
    /**
     * Top image of the most recently inflated page, passed to pageTransformer. Because the pager
     * also inflates neighbouring pages ahead of time, this may be a neighbour rather than the
     * visible page.
     */
    private ImageView currImgTopTheme = null;
    private ParallaxPageTransformer pageTransformer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The title feature must be requested before setContentView, otherwise Android throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                 WindowManager.LayoutParams.FLAG_FULLSCREEN);

            setContentView(R.layout.activity_intro);

            // Extract the CALLER
            Bundle bundle = this.getIntent().getExtras();
            if (bundle != null) {
                caller = bundle.getString(CALLER, "");
            } else {
                caller = CALLER_SPLASH;
            }

            viewPager = (ViewPager) findViewById(R.id.view_pager);
            dotsLayout = (LinearLayout) findViewById(R.id.layoutDots);
            btnSkip = findViewById(R.id.btn_skip);
            btnNext = findViewById(R.id.btn_next);

            // layouts of all welcome sliders
            layouts = new int[]{
                    R.layout.app_intro_ip_call,
                    R.layout.app_intro_loc_share,
                    R.layout.app_intro_num_privacy,
                    R.layout.app_intro_fwds_track,
                    R.layout.app_intro_imp_ping,
                    R.layout.app_intro_recall_ping,
                    R.layout.app_intro_set_reminder,
                    R.layout.app_intro_payments,
                    R.layout.app_intro_take_poll};

            // adding bottom dots
            addBottomDots(0);

            // making notification bar transparent
            changeStatusBarColor();

            // The transformer is created before the adapter because instantiateItem passes each
            // page's image to it.
            pageTransformer = new ParallaxPageTransformer();
            myViewPagerAdapter = new MyViewPagerAdapter(IntroScreensContainer.this);
            viewPager.setAdapter(myViewPagerAdapter);
            // Passing true makes the pager draw pages in reverse order while the transformer runs.
            viewPager.setPageTransformer(true, pageTransformer);
            viewPager.addOnPageChangeListener(viewPagerPageChangeListener);

            btnSkip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (caller.equalsIgnoreCase(CALLER_SPLASH))
                        launchRegistrationScreen();
                    else {
                        finish();
                    }
                }
            });

            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // checking for last page
                    // if last page home screen will be launched
                    int current = getItem(+1);
                    // getItem(+1) is the index after the current page. On the last page, index 8,
                    // it becomes 9, which equals layouts.length, so Next ends the tour instead of
                    // moving.
                    if (current < layouts.length) {
                        // move to next screen
                        viewPager.setCurrentItem(current, true);
                    } else {
                        if (caller.equalsIgnoreCase(CALLER_SPLASH))
                            launchRegistrationScreen();
                        else {
                            finish();
                        }
                    }
                }
            });

        } catch (Exception ex) {
        }
    }

    private void launchRegistrationScreen() {
        try {
            startActivity(new Intent(XMPPConnHelper.getXmppConnInstance().appContext, RegScreenViewPager.class));
            // Finishing here keeps Back from returning to the tour once registration opens.
            finish();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //  viewpager change listener
    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            addBottomDots(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    // adding bottom dots
    private void addBottomDots(int currentPage) {
        // The dots are rebuilt from scratch on every selection: old views are removed, one
        // inactive bullet per layout is added, and then the current one is recoloured.
        dots = new TextView[layouts.length];

        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(getResources().getColor(R.color.dot_inactive));
            dotsLayout.addView(dots[i]);
        }

        // currentPage must be below layouts.length. The pager reports positions only within the
        // adapter count, which is that same length.
        if (dots.length > 0)
            dots[currentPage].setTextColor(getResources().getColor(R.color.dot_active));
    }

    /**
     * Returns the current page index offset by i; it does not fetch a page.
     */
    private int getItem(int i) {
        return viewPager.getCurrentItem() + i;
    }

    //  change the notification bar color to make it transparent on lollipop
    private void changeStatusBarColor() {
        // setStatusBarColor exists only from Lollipop, and it takes effect only when
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * View pager adapter
     */
    public class MyViewPagerAdapter extends PagerAdapter {
        private LayoutInflater layoutInflater;

        Context activity = null;

        public MyViewPagerAdapter() {
        }

        public MyViewPagerAdapter(Context context) {
            this.activity = context;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflates with attachToRoot false and then adds the view itself, because the pager
            // expects the returned object to already be in the container.
            layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(layouts[position], container, false);
            container.addView(view);
            // Every page layout is searched for imgTopTheme, and each newly inflated page replaces
            // the image the transformer animates.
            currImgTopTheme = (ImageView) view.findViewById(R.id.imgTopTheme);
            pageTransformer.setImageView(currImgTopTheme);

            return view;
        }

        @Override
        public int getCount() {
            return layouts.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // The page view itself is the key object returned by instantiateItem, so a plain
            // identity comparison is enough.
            return view == obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            // Removes the page's view when the pager discards that page.
            container.removeView(view);
        }
    }
}
