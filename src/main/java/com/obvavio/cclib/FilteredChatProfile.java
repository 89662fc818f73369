/*
 * Holds one row of the filtered-chat profile list: user name, display name, full id, picture id
 * and drawable, plus a public lock flag. FilteredChats reads isLocked to decide whether to ask for
 * a PIN before it shows the conversation. Only the member name can change after construction.
 */
package com.obvavio.cclib;

import android.graphics.drawable.Drawable;

public class FilteredChatProfile {

    private String user_name;
    private String member_name;
    private Drawable profile_pic;
    private int profile_pic_id;
    private String full_id;

    public boolean isLocked;


    public FilteredChatProfile(String user_name, String member_name, String full_id,
                               int profile_pic_id, Drawable profile_pic, boolean isLocked) {
        super();
        this.user_name = user_name;
        this.member_name = member_name;
        this.full_id = full_id;
        this.profile_pic_id = profile_pic_id;
        this.profile_pic = profile_pic;
        this.isLocked = isLocked;
    }
    public String getUser_name() {
        return user_name;
    }

    public String getMember_name() {
        return member_name;
    }
    public void setMember_name(String member_name) {
        this.member_name = member_name;
    }

    public Drawable getProfilePictureDrawable() {
        return profile_pic;
    }
}
