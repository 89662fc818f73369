package com.obvavio.cclib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

/**
 * A single slide that shows one drawable resource id in an ImageView.
 */
public class SlideShowFrag extends Fragment {

    private int imgResID = 0;

    public static final SlideShowFrag newInstance(int resID)
    {
        SlideShowFrag f = new SlideShowFrag();
        // The id is kept in this field and in the arguments, which the system restores when it
        // recreates the fragment through the no-argument constructor.
        f.imgResID = resID;
        Bundle args = new Bundle();
        args.putInt("imgResID", resID);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View view = inflater.inflate(R.layout.slide_show_frag_layout, container, false);

        ImageView slideImage = (ImageView) view.findViewById(R.id.imgSlideHolder);
        if (getArguments() != null)
        {
            imgResID = getArguments().getInt("imgResID", imgResID);
        }
        slideImage.setImageResource(imgResID);

        return view;
    }

}
