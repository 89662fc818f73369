package com.obvavio.cclib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;

/**
 * Converts pictures between the byte form kept in the DB and sent to the server, and the Drawable
 * form the screens show.
 */
public class ImageHelper
{
	/**
	 * Null for null or empty input and for data that does not decode as an image.
	 */
	public static Drawable byteToDrawable(byte[] bytes)
	{
		if (bytes == null || bytes.length == 0)
			return null;
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		if (bitmap == null)
			return null;
		Context context = XMPPConnHelper.getXmppConnInstance().appContext;
		if (context != null)
			return new BitmapDrawable(context.getResources(), bitmap);
		return new BitmapDrawable(null, bitmap);
	}

	/**
	 * Null for null input. PNG keeps the picture unchanged however often it goes round.
	 */
	public static byte[] drawableToByteArray(Drawable d)
	{
		if (d == null)
			return null;
		Bitmap bitmap = null;
		if (d instanceof BitmapDrawable)
			bitmap = ((BitmapDrawable) d).getBitmap();
		if (bitmap == null) {
			int width = Math.max(d.getIntrinsicWidth(), 1);
			int height = Math.max(d.getIntrinsicHeight(), 1);
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			d.setBounds(0, 0, width, height);
			d.draw(canvas);
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}
}
