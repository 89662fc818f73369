/*
 * Bare data holder for a group's footer text, icon, version and id.
 */
package com.obvavio.cclib.model;

import android.graphics.drawable.Drawable;

public class BizGroup {
	public String footerText;
	public Drawable icon;
	public int version, id;
}
