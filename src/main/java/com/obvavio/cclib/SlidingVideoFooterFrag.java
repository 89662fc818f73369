/*
 * Footer fragment for the video viewer. It uses the same layout and buttons as the image footer,
 * but is bound to a ShowVideo.CustomViewFlipper. The flipper comes from newInstance or, failing
 * that, from the hosting ShowVideo activity. Name and time are stored by their setters and
 * replayed onto the view after inflation. The play/pause pair is toggled to match whether the
 * flipper's slide show is running.
 */
package com.obvavio.cclib;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class SlidingVideoFooterFrag extends Fragment
{
    /**
     * Null until inflation succeeds; the setters then only record their values.
     */
    private View fragView = null;
    /**
     * Not saved in the arguments, so after recreation it is fetched from the activity in
     * onCreateView.
     */
    private ShowVideo.CustomViewFlipper customVf = null;


    /**
     * Kept so text set before the view exists still appears once it is inflated.
     */
    private String footerName = null;
    private String footerTime = null;

    public static final SlidingVideoFooterFrag newInstance(ShowVideo.CustomViewFlipper cvf)
    {
        SlidingVideoFooterFrag f = new SlidingVideoFooterFrag();
        f.customVf = cvf;
        return f;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if(customVf == null)
        {
            // This cast requires a ShowVideo host and is not inside the try, so another activity
            // type makes onCreateView throw.
            ShowVideo si = (ShowVideo) getActivity();
            customVf = si.getCustomView();
        }

        View view = null;

        try {
            view = inflater.inflate(R.layout.slidingfooterfrag, container, false);
            fragView = view;

            // If no flipper is available, the view is returned without text, listeners or button
            // state.
            if(view != null && customVf != null)
            {
                setName(footerName);
                setTime(footerTime);
                attachEvents();
                setButtonsVisibility(customVf.IsSlideShowOn());
            }
        }
        catch (Exception e)
        {; }

        return view;
    }

    public View getFooterView()
    {
        return fragView;
    }

    public void setName(String str)
    {
        footerName = str;

        if(fragView != null)
        {
            TextView text = (TextView) fragView.findViewById(R.id.slideFooterName);
            if(text != null)
            {
                text.setText(str);
            }
        }
    }

    public void setTime(String str)
    {
        footerTime = str;

        if(fragView != null)
        {
            TextView text = (TextView) fragView.findViewById(R.id.slideFooterTime);
            if(text != null)
            {
                text.setText(str);
            }
        }
    }

    /**
     * Binds every button present in the layout. Skip-to-first and skip-to-last always act, while
     * previous and next do nothing during a slide show. The first exception leaves later buttons
     * unbound.
     */
    private void attachEvents()
    {
        try {
            ImageView btnFirst = (ImageView) fragView.findViewById(R.id.ic_skiptofirstmedia);
            if (btnFirst != null) {
                btnFirst.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        customVf.ShowFirst();
                    }
                });
            }

            ImageView btnPrevious = (ImageView) fragView.findViewById(R.id.ic_previousmedia);
            if (btnPrevious != null) {
                btnPrevious.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        if (customVf.IsSlideShowOn() == false)
                            customVf.ShowPrevious();
                    }
                });
            }

            ImageView btnPlay = (ImageView) fragView.findViewById(R.id.ic_playmedia);
            if (btnPlay != null) {
                btnPlay.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        // The pause button is made visible before Start, so the footer changes
                        // immediately.
                        if (customVf.IsSlideShowOn() == false) {
                            setButtonsVisibility(true);
                            customVf.Start();
                        }
                    }
                });
            }

            ImageView btnPause = (ImageView) fragView.findViewById(R.id.ic_pausemedia);
            if (btnPause != null) {
                btnPause.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        if (customVf.IsSlideShowOn() == true) {
                            // Pause resets the flipper's slide-show flag directly before stopping
                            // it.
                            setButtonsVisibility(false);
                            customVf.IsSlideShowOn(false);
                            customVf.Stop();
                        }

                    }
                });
            }

            ImageView btnNext = (ImageView) fragView.findViewById(R.id.ic_nextmedia);
            if (btnNext != null) {
                btnNext.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        if (customVf.IsSlideShowOn() == false)
                            customVf.ShowNext();
                    }
                });
            }

            ImageView btnLast = (ImageView) fragView.findViewById(R.id.ic_skiptolastmedia);
            if (btnLast != null) {
                btnLast.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        customVf.ShowLast();
                    }
                });
            }
        }
        catch (Exception e)
        {; }
    }

    /**
     * With isPlay true, pause shows and play hides. INVISIBLE rather than GONE keeps the button
     * row's layout fixed.
     */
    private void setButtonsVisibility(boolean isPlay)
    {
        try {
            ImageView btnPlay = (ImageView) fragView.findViewById(R.id.ic_playmedia);
            ImageView btnPause = (ImageView) fragView.findViewById(R.id.ic_pausemedia);

            if (isPlay) {
                btnPause.setVisibility(View.VISIBLE);
                btnPlay.setVisibility(View.INVISIBLE);
            } else {
                btnPause.setVisibility(View.INVISIBLE);
                btnPlay.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e)
        {; }
    }
}
