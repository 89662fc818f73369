/*
 * Holds an image as a bitmap, a URI and a file path, with type codes for images to send, profile
 * pictures and prescriptions.
 */
package com.obvavio.cclib;

import android.graphics.Bitmap;
import android.net.Uri;

public class ImageCompressed {
    public static final int IMGTYPE_TOSEND = 1;
    public static final int IMGTYPE_PROFILEPIC = 2;
    public static final int IMGTYPE_PRESCRIPTION = 3;

    public Bitmap img;
    public Uri imgUri;
    public String imgPath;
}
