/*
 * Compound view that inflates a slideshow layout holding a ViewPager and a row of page indicator
 * dots. LoadPageAdapter splits a comma-separated list of resource ids and builds one SlideShowFrag
 * per id. It also builds one extra dot for each id after the first, then installs the adapter. The
 * page-change listener attached in the constructor recolours the dots and passes the new position
 * to an optional ICustomViewPagerEvents listener. currPage mirrors the last position given to
 * setPageIndicator.
 */
package com.obvavio.cclib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class CustomViewPager extends RelativeLayout
{
    private MyPageAdapter pageAdapter = null;
    private ViewPager vp = null;
    private int currPage = 0;
    private ICustomViewPagerEvents parent = null;
    /**
     * Index 0 is always the pageInd1 view from the layout; later entries are created in code and
     * added to pageIndInnerSection.
     */
    private List<ImageView> pageIndImageList = new ArrayList<ImageView>();

    public static final String RES_ID_LIST_TAG = "RES_ID_LIST";

    public CustomViewPager(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.custom_slideshow, this, true);

        vp = (ViewPager) findViewById(R.id.vpSlideShow);

        attachEvents();
    }

    public void LoadPageAdapter(final FragmentActivity activity, final String resIdList)
    {
        if (resIdList != null)
        {
            List<Fragment> fragmentList = addFragments(resIdList.split(","));
            pageAdapter = new MyPageAdapter(activity.getSupportFragmentManager(), fragmentList);
            // A limit of size minus 1 keeps every other page alive offscreen; for example, 4 ids
            // give a limit of 3. A single id gives 0, which ViewPager raises to its minimum of 1.
            vp.setOffscreenPageLimit(fragmentList.size() - 1);
            vp.setAdapter(pageAdapter);
            // The first dot is marked directly because the adapter starts on page 0 and no
            // page-change event fires for it.
            setPageIndicator(0);
        }
    }

    public void setParentActivity(final ICustomViewPagerEvents parent)
    {
        this.parent = parent;
    }

    private List<Fragment> addFragments(String[] resIdArray)
    {
        int i = 0;

        RelativeLayout pageIndLayout = (RelativeLayout) findViewById(R.id.pageIndInnerSection);
        // Removal starts at index 1 so the layout's own pageInd1 is kept. Dots added by an earlier
        // call are removed before the list is rebuilt.
        for (i = 1; i < pageIndImageList.size(); i++)
        {
            pageIndLayout.removeView(pageIndImageList.get(i));
        }
        pageIndImageList.clear();
        ImageView pageIndicator = (ImageView) pageIndLayout.findViewById(R.id.pageInd1);
        pageIndImageList.add(pageIndicator);

        final int indWidth = Utils.DensityToPixels(10);
        final int indHeight = Utils.DensityToPixels(10);
        final int indMargin = Utils.DensityToPixels(15);

        // Each new dot sits right of the previous one, with a 15dp left margin, and takes the
        // previous dot's id plus 1 so RIGHT_OF can chain. For example, with 3 ids, dots 2 and 3
        // get ids pageInd1+1 and pageInd1+2.
        for (i = 1; i < resIdArray.length; i++)
        {
            RelativeLayout.LayoutParams pageIndLp = new RelativeLayout.LayoutParams(indWidth, indHeight);
            pageIndLp.setMargins(indMargin, 0, 0, 0);
            pageIndLp.addRule(RelativeLayout.RIGHT_OF, pageIndImageList.get(i-1).getId());

            ImageView pageInd = new ImageView(XMPPConnHelper.getXmppConnInstance().appContext);
            pageInd.setId(pageIndImageList.get(i -1).getId() + 1);
            pageInd.setLayoutParams(pageIndLp);
            pageInd.setAdjustViewBounds(true);
            pageInd.setImageResource(R.drawable.pageindunselected);
            pageInd.setVisibility(View.VISIBLE);
            pageIndImageList.add(pageInd);

            pageIndLayout.addView(pageInd);
        }

        List<Fragment> fragments = new ArrayList<Fragment>();

        for (i = 0; i < resIdArray.length; i++)
        {
            // Every part must parse as an int; a blank entry, as in "12,,34", throws
            // NumberFormatException.
            fragments.add(SlideShowFrag.newInstance(Integer.valueOf(resIdArray[i])));
        }

        return fragments;
    }

    private void attachEvents()
    {
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                setPageIndicator(position);

                if(parent != null)
                {
                    parent.onPageChanged(position);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Marks the new page's dot selected and resets only its immediate neighbours to unselected.
     * For example, moving to page 2 selects dot 2 and clears dots 1 and 3.
     */
    private void setPageIndicator(final int currPageNumber)
    {
        currPage = currPageNumber;
        pageIndImageList.get(currPageNumber).setImageResource(R.drawable.pageindselected);

        if (currPageNumber < pageIndImageList.size() - 1)
        {
            pageIndImageList.get(currPageNumber + 1).setImageResource(R.drawable.pageindunselected);
        }

        if (currPageNumber > 0)
        {
            pageIndImageList.get(currPageNumber - 1).setImageResource(R.drawable.pageindunselected);
        }
    }

    public int getCurrentPage()
    {
        return currPage;
    }
}
