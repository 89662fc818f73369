/*
 * Header fragment that shows one line of text in slideHdrTxt. setText stores the text and writes
 * it at once when the view exists. onCreateView applies the stored text after inflating, so
 * setText works before or after the fragment is shown. If inflation throws, the error is printed
 * and null is returned as the view.
 */
package com.obvavio.cclib;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SlidingHeaderFrag extends Fragment
{
    /**
     * Null until onCreateView has inflated the layout.
     */
    private View fragView = null;

    private String headerText = null;

    public static final SlidingHeaderFrag newInstance()
    {
        SlidingHeaderFrag f = new SlidingHeaderFrag();

        return f;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = null;

        try {
            view = inflater.inflate(R.layout.slidingheaderfrag, container, false);
            fragView = view;

            if(view != null)
            {
                TextView tv = (TextView) view.findViewById(R.id.slideHdrTxt);
                if(tv != null)
                {
                    tv.setText(headerText);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return view;
    }

    public void setText(String str)
    {
        headerText = str;

        if(fragView != null)
        {
            TextView tv = (TextView) fragView.findViewById(R.id.slideHdrTxt);
            if(tv != null)
            {
                tv.setText(str);
            }
        }
    }
}
