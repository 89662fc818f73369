/*
 * Builds an AlertDialog around an inflated confirmation layout. Each setter writes into a widget
 * of that one view and returns this for chaining. Because the view object itself is handed to
 * setView, setter calls made after create() still appear in the dialog. The button listeners do
 * not dismiss the dialog themselves.
 */
package com.obvavio.cclib;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomAlertDialogBuilder extends AlertDialog.Builder {

    View confirmationView;

    public CustomAlertDialogBuilder(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so the dialog hosts the view once setView is called.
        confirmationView = inflater.inflate(R.layout.confirmation, null);
        setView(confirmationView);

    }

    /**
     * This String overload is chosen over the inherited CharSequence version for String arguments.
     * It returns this class so chaining keeps access to the button setters.
     */
    public CustomAlertDialogBuilder setTitle(String heading) {
        TextView title = (TextView) confirmationView.findViewById(R.id.lblHeading);
        title.setText(heading);
        return this;
    }

    public CustomAlertDialogBuilder setPicture(Drawable image) {
        // With a null image, the picture view keeps whatever visibility the layout gave it.
        if (image != null) {
            ImageView pic = (ImageView) confirmationView.findViewById(R.id.picToShare);
            pic.setImageDrawable(image);
            pic.setVisibility(View.VISIBLE);
        }

        return this;

    }


    public CustomAlertDialogBuilder setMessage(String message) {
        TextView msg = (TextView) confirmationView.findViewById(R.id.lblConfirmMsg);
        msg.setText(message);

        return this;
    }

    /**
     * The listener replaces any click behavior. Callers dismiss the dialog themselves, as
     * ContactsMain does.
     */
    public CustomAlertDialogBuilder setLeftButton(String buttonName, View.OnClickListener onClickListener) {
        TextView button = (TextView) confirmationView.findViewById(R.id.actionLeft);
        button.setText(buttonName);
        button.setOnClickListener(onClickListener);

        return this;
    }

    public CustomAlertDialogBuilder setRightButton(String buttonName, View.OnClickListener onClickListener) {
        TextView button = (TextView) confirmationView.findViewById(R.id.actionRight);
        button.setText(buttonName);
        button.setOnClickListener(onClickListener);
        return this;
    }
}
