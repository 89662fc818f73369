package com.obvavio.cclib;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Drags an ImageView with one finger and pinch-zooms it with two by editing its image matrix. The
 * view must be an ImageView, or the cast in onTouch throws.
 */
public class Touch implements View.OnTouchListener
{
	// These matrices will be used to scale points of the image
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();

	// The 3 states (events) which the user is trying to perform
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private int mode = NONE;

	// these PointF objects are used to record the point(s) the user is touching
	private PointF start = new PointF();
	private PointF mid = new PointF();
	/**
	 * Finger spacing when the zoom began. The zoom factor is the current spacing divided by this.
	 */
	private float oldDist = 1f;
	private boolean adjustOrientation = false;
	/**
	 * With adjustOrientation set, the first touch stretches the drawable to fill the measured
	 * view, scaling each axis on its own. For example, a 200x100 drawable in a 400x400 view gets x
	 * scale 2 and y scale 4.
	 */
	private boolean firstTouch = true;

	public Touch(Boolean adjust) {
		adjustOrientation = adjust;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		ImageView view = (ImageView) v;

		// The MATRIX scale type is required for setImageMatrix to take effect.
		view.setScaleType(ImageView.ScaleType.MATRIX);
		float scale;

		// Handles each of the expected events
		matrix.set(view.getImageMatrix());
		if (adjustOrientation) {
			float drawableWidth = view.getDrawable().getIntrinsicWidth();
			float drawableHeight = view.getDrawable().getIntrinsicHeight();
			float viewWidth = view.getMeasuredWidth();
			float viewHeight = view.getMeasuredHeight();
			if (firstTouch) {
				firstTouch = false;
				matrix.setScale(viewWidth / drawableWidth, viewHeight / drawableHeight);
			}
		}
		// The mask strips the pointer index bits, so POINTER_DOWN and POINTER_UP match for any
		// finger.
		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN: //first finger down only
				// Moves apply the offset to this saved copy, so translation is measured from the
				// finger-down point instead of building up over each event.
				savedMatrix.set(matrix);
				start.set(event.getX(), event.getY());
				mode = DRAG;
				break;

			case MotionEvent.ACTION_UP: //first finger lifted

			case MotionEvent.ACTION_POINTER_UP: //second finger lifted

				mode = NONE;
				break;

			case MotionEvent.ACTION_POINTER_DOWN: //first and second finger down

				oldDist = spacing(event);
				// Spacings of 10 px or less are ignored, so nearly coinciding fingers never start
				// a zoom with a tiny divisor.
				if (oldDist > 10f)
				{
					savedMatrix.set(matrix);
					midPoint(mid, event);
					mode = ZOOM;
				}
				break;

			case MotionEvent.ACTION_MOVE:

				if (mode == DRAG) { //movement of first finger
					matrix.set(savedMatrix);
					matrix.postTranslate(event.getX() - start.x, event.getY() - start.y); //create the transformation in the matrix of points
				}
				else if (mode == ZOOM) { //pinch zooming
					float newDist = spacing(event);
					if (newDist > 10f) {
						matrix.set(savedMatrix);
						// Fingers 100 px apart at the start and 150 px now give scale 1.5 about
						// the midpoint.
						scale = newDist / oldDist; //setting the scaling of the matrix...if scale > 1 means zoom in...if scale < 1 means zoom out
						matrix.postScale(scale, scale, mid.x, mid.y);
					}
					view.setImageMatrix(matrix);
				}
				break;
		}

		view.setImageMatrix(matrix); //display the transformation on screen

		return true; //indicate event was handled
	}

	/*
	   * --------------------------------------------------------------------------
	   * Method: spacing Parameters: MotionEvent Returns: float Description:
	   * checks the spacing between the two fingers on touch
	   * ----------------------------------------------------
	   */

	private float spacing(MotionEvent event)
	{
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/*
	   * --------------------------------------------------------------------------
	   * Method: midPoint Parameters: PointF object, MotionEvent Returns: void
	   * Description: calculates the midpoint between the two fingers
	   * ------------------------------------------------------------
	   */

	private void midPoint(PointF point, MotionEvent event)
	{
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
}
