/*
 * Toolbar subclass that fills and toggles child views expected in its inflated layout. Each method
 * looks up its view by id on every call and stores it in a field before changing it. The title,
 * subtitle, icon and progress setters skip a missing view and swallow exceptions. setSubTitleIcon
 * and setOnBackPressed assume their views exist. An empty subtitle hides that row, and a count
 * above zero shows the badge.
 */
package com.obvavio.cclib;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

public class CustomToolbar extends Toolbar
{
    /**
     * These fields cache child views. Each is reassigned from findViewById in the method that uses
     * it, so a field only holds the result of that method's last lookup.
     */
    private TextView tbTitle = null, tbSubTitle = null;
    private ImageView tbIcon = null, tbBack = null, imgSTIcon = null;
    private ProgressBar tbProgCircle = null;
    private Badge tbEnqRespBadge = null;

    public CustomToolbar(final Context context)
    {
        super(context);
    }

    public CustomToolbar(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomToolbar(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A missing tbIcon view is skipped silently, and any other exception is swallowed, leaving the
     * current image in place.
     */
    public void setIcon(int resourceId, ImageView.ScaleType scaleType)
    {
        try
        {
            tbIcon = (ImageView) findViewById(R.id.tbIcon);
            if (tbIcon != null)
            {
                tbIcon.setImageResource(resourceId);
                tbIcon.setScaleType(scaleType);
            }
        }
        catch(final Exception ex)
        {

        }
    }

    public void setIcon(Drawable icon, ImageView.ScaleType scaleType)
    {
        try
        {
            tbIcon = (ImageView) findViewById(R.id.tbIcon);
            if (tbIcon != null)
            {
                tbIcon.setImageDrawable(icon);
                tbIcon.setScaleType(scaleType);
            }
        }
        catch(final Exception ex)
        {
        }
    }

    public void setTitle(String title)
    {
        try
        {
            tbTitle = (TextView) findViewById(R.id.tbTitle);
            if (tbTitle != null)
            {
                tbTitle.setText(title);
            }
        }
        catch(final Exception ex)
        {
        }
    }

    /**
     * Only Resources.NotFoundException is caught here, whereas the String overload catches every
     * exception. An unknown resource id leaves the previous title shown.
     */
    public void setTitle(int resourceId)
    {
        try
        {
            tbTitle = (TextView) findViewById(R.id.tbTitle);
            if (tbTitle != null)
            {
                final String titleText = getResources().getString(resourceId);
                tbTitle.setText(titleText);
            }
        }
        catch(final android.content.res.Resources.NotFoundException ex)
        {
        }
    }

    /**
     * A null drawable hides the icon with GONE, so it takes no space. imgSTIcon has no null check,
     * so the layout must contain it.
     */
    public void setSubTitleIcon(final Drawable drawable)
    {
        imgSTIcon = (ImageView) findViewById(R.id.imgSTIcon);
        if(drawable != null)
        {
            imgSTIcon.setImageDrawable(drawable);
            imgSTIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            imgSTIcon.setVisibility(View.GONE);
        }
    }

    public void setSubTitleIcon(final int resourceId)
    {
        // The drawable is resolved on the XMPPConnHelper app context rather than on the toolbar's
        // own context, so that singleton must already hold a context.
        final Drawable drawable = ContextCompat.getDrawable(XMPPConnHelper.getXmppConnInstance().appContext, resourceId);
        imgSTIcon = (ImageView) findViewById(R.id.imgSTIcon);
        if(drawable != null)
        {
            imgSTIcon.setImageDrawable(drawable);
            imgSTIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            imgSTIcon.setVisibility(View.GONE);
        }
    }

    public void setSubTitle(String subTitle)
    {
        try
        {
            tbSubTitle = (TextView) findViewById(R.id.tbSubTitle);
            if (tbSubTitle != null)
            {
                tbSubTitle.setText(subTitle);
                // Visibility follows the text: a non-empty subtitle shows the row and an empty one
                // hides it with GONE. A null subtitle throws on isEmpty after setText; the catch
                // swallows it and visibility stays unchanged.
                if(! subTitle.isEmpty())
                {
                    tbSubTitle.setVisibility(View.VISIBLE);
                }
                else
                {
                    tbSubTitle.setVisibility(View.GONE);
                }
            }
        }
        catch(final Exception ex)
        {
        }
    }

    public void setSubTitle(int resourceId)
    {
        try
        {
            tbSubTitle = (TextView) findViewById(R.id.tbSubTitle);
            if (tbSubTitle != null)
            {
                final String subTitleText = getResources().getString(resourceId);
                tbSubTitle.setText(subTitleText);
                if(!subTitleText.isEmpty())
                {
                    tbSubTitle.setVisibility(View.VISIBLE);
                }
                else
                {
                    tbSubTitle.setVisibility(View.GONE);
                }
            }
        }
        catch(final android.content.res.Resources.NotFoundException ex)
        {
        }
    }

    public void setOnBackPressed(final Activity activity)
    {
        // The back arrow is made visible, and its listener keeps a reference to the activity for
        // as long as the toolbar holds the listener.
        tbBack = (ImageView) findViewById(R.id.tbBack);
        tbBack.setVisibility(View.VISIBLE);

        tbBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // Calls the given activity's onBackPressed, giving the same result as the
                    // system back key; any exception is ignored.
                    activity.onBackPressed();
                }
                catch (final Exception ex)
                {

                }
            }
        });
    }

    public void setBadgeCount(final int count)
    {
        tbEnqRespBadge = (Badge) findViewById(R.id.tbEnqRespBadge);
        if (tbEnqRespBadge != null)
        {
            // A count of zero or less hides the badge with INVISIBLE, which keeps its layout
            // space. For example, 3 shows "3" and 0 hides the badge.
            if(count > 0)
            {
                tbEnqRespBadge.setText(String.valueOf(count));
                tbEnqRespBadge.setVisibility(View.VISIBLE);
            }
            else
            {
                tbEnqRespBadge.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void showProgressBar()
    {
        try
        {
            // The progress circle is hidden with INVISIBLE rather than GONE, so the other toolbar
            // children do not shift when it toggles.
            tbProgCircle = (ProgressBar) findViewById(R.id.tbprogcircle);
            if (tbProgCircle != null)
            {
                tbProgCircle.setVisibility(View.VISIBLE);
            }
        }
        catch(final Exception ex)
        {
        }
    }

    public void hideProgressBar()
    {
        try
        {
            tbProgCircle = (ProgressBar) findViewById(R.id.tbprogcircle);
            if (tbProgCircle != null)
            {
                tbProgCircle.setVisibility(View.INVISIBLE);
            }
        }
        catch(final Exception ex)
        {
        }
    }
}
