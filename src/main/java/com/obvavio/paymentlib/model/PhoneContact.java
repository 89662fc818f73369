package com.obvavio.paymentlib.model;

import android.graphics.drawable.Drawable;

/**
 * One phone number of a phone book contact. profilePic may stay null.
 */
public class PhoneContact
{
    public String displayName;
    public String phoneNumber;
    public Drawable profilePic;
}
