/*
 * Shows a title-less pop-up with a profile's name line, second line and picture, taking all data
 * from the static profileInfo that the caller fills in before launching. Each field that is null
 * leaves its view as the layout has it. The picture can be rotated to suit the requested
 * orientation. profileInfo is cleared in onPause, so each launch needs fresh data.
 */
package com.obvavio.cclib;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

public class ShowPopupProfileInfo extends FragmentActivity {

    /**
     * A convenience class to encapsulate the info to show on the pop up.
     * All data fields are optional. If left blank then these elements will not be shown on the pop up.
     */
    public static class InfoToShow {
        public String text1stLine;
        public String text2ndLine;
        public Drawable picToShow;
        /**
         * When this is null or REGULAR, the picture is shown as given.
         */
        public Orientation orientation;
    }
    public enum Orientation {
        REGULAR,
        PORTRAIT,
        LANDSCAPE
    }

    /**
     * Static hand-off from the launching code. It is read once in onCreate and cleared in onPause.
     */
    public static InfoToShow profileInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.popup_profile_info);
            if (profileInfo == null) {
                // If no data was set, the empty layout is shown as is.
                return;
            }
            // 1st line
            if (profileInfo.text1stLine != null) {
                TextView txt1stLine = (TextView) findViewById(R.id.member_name);
                txt1stLine.setText(profileInfo.text1stLine);
            }
            // 2nd line
            if (profileInfo.text2ndLine != null) {
                TextView txt2ndLine = (TextView) findViewById(R.id.phoneNumber);
                txt2ndLine.setText(profileInfo.text2ndLine);
            }
            // Profile pic
            if (profileInfo.picToShow != null) {
                ImageView profilePic = (ImageView) findViewById(R.id.profile_pic);
                if (profileInfo.orientation != null) {
                    switch (profileInfo.orientation) {
                        case PORTRAIT:
                            Matrix matrix = new Matrix();
                            // An 800x600 picture is wider than tall, so it is turned 90 degrees
                            // and becomes 600x800. A square or already-tall picture is copied
                            // unrotated.
                            if (profileInfo.picToShow.getIntrinsicWidth() > profileInfo.picToShow.getIntrinsicHeight()) { // picture is landscaped
                                matrix.postRotate(90); // make it portrait by rotating
                            }
                            // The cast requires picToShow to be a BitmapDrawable. Any other type
                            // throws, and the catch below ends setup with the picture left unset.
                            Bitmap originalBitmap = ((BitmapDrawable) profileInfo.picToShow).getBitmap();
                            Bitmap rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
                            profilePic.setImageDrawable(new BitmapDrawable(getResources(), rotatedBitmap));
                            break;
                        case LANDSCAPE:
                            matrix = new Matrix();
                            // The mirror of the portrait case: a 600x800 picture becomes 800x600,
                            // and wide or square pictures are copied unrotated.
                            if (profileInfo.picToShow.getIntrinsicWidth() < profileInfo.picToShow.getIntrinsicHeight()) { // picture is portrait
                                matrix.postRotate(90); // make it landscape by rotating
                            }
                            originalBitmap = ((BitmapDrawable) profileInfo.picToShow).getBitmap();
                            rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
                            profilePic.setImageDrawable(new BitmapDrawable(getResources(), rotatedBitmap));
                            break;
                        default:
                            profilePic.setImageDrawable(profileInfo.picToShow);
                            break;
                    }
                } else {
                    profilePic.setImageDrawable(profileInfo.picToShow);
                }
                // The Touch listener is attached only when a picture was supplied.
                profilePic.setOnTouchListener(new Touch(true));
            }
        } catch (Exception ignore) {
        }
    } // End onCreate

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the static data here means returning to this pop-up later without new data
        // shows an empty layout.
        profileInfo = null;
    }
}
