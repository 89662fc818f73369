/*
 * Page transformer that shifts each page's background image at half the swipe speed for pages
 * within one page width of the centre. Pages further out get full opacity.
 */
package com.obvavio.cclib;

import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

public class ParallaxPageTransformer implements ViewPager.PageTransformer
{
    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    private ImageView imageView;

    public ParallaxPageTransformer()
    {
        imageView = imageView;
    }

    public void setImageView(ImageView imageView)
    {
        this.imageView = imageView;
    }

    @Override
    public void transformPage(View view, float position)
    {
        int pageWidth = view.getWidth();

        // Position 0 is the centred page, and -1 or 1 is a full page away on either side.
        if (position < -1)
        { // [-Infinity,-1)
            // This page is way off-screen to the left.
            view.setAlpha(1.0f);
        }
        else if (position <= 1)
        { // [-1,1]
            ImageView bgImageView = view.findViewById(R.id.imgTopTheme);
            if (bgImageView != null)
            {
                // The width is halved with integer division; with width 1000 and position -0.4,
                // the image moves 200 pixels to the right.
                bgImageView.setTranslationX(-position * (pageWidth / 2)); //Half the normal speed
            }
        }
        else
        { // (1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(1);
        }
    }
}
