package com.obvavio.cclib;

import android.graphics.drawable.Drawable;

/**
 * One drawer row. Its menu ID selects the branch taken in LauncherIcons.onMenuItemSelected.
 */
public class MainScrMenuRowItem {
    private int mnuItemID;
    private String mnuText;
    private Drawable mnuIcon;

    public int getMenuID() {
        return mnuItemID;
    }

    public void setMenuID(int mnuItemID) {
        this.mnuItemID = mnuItemID;
    }

    public String getMenuText() {
        return mnuText;
    }

    public void setMenuText(String mnuText) {
        this.mnuText = mnuText;
    }

    public Drawable getMenuIcon() {
        return mnuIcon;
    }

    public void setMenuIcon(Drawable mnuIcon) {
        this.mnuIcon = mnuIcon;
    }
}
