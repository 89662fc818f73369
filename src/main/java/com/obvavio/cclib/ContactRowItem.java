/*
 * Holds one contact's row data. The constructor sets the names, email and phone, while isBlocked
 * and profile_pic stay false and null until assigned.
 */
package com.obvavio.cclib;

import android.graphics.drawable.Drawable;

public class ContactRowItem {

    public String user_name;
    public String member_name;
    public boolean isBlocked;
    public String emailID;
    public String phoneNumber;
    public Drawable profile_pic;

    public ContactRowItem(String userName, String memberName, String emailID, String phoneNumber) {
        user_name = userName;
        member_name = memberName;
        this.emailID=emailID;
        this.phoneNumber = phoneNumber;

    }
}
