/*
 * Plain holder for a user's profile visibility settings and device identity. Each of five details
 * (phone number, name, email, vehicle registration number, profile picture) has a contacts flag
 * that defaults to true and a public flag that defaults to false. Each flag is paired with a key
 * string spelled exactly like its field. The remaining constants name the timestamp, token and
 * device keys, and the XML names for a property with a key and a value.
 */
package com.obvavio.cclib;

public class UserProperties {
    public boolean isPhoneNumVisibleMyContacts = true;
    public boolean isPhoneNumVisiblePublic = false;
    public static final String IS_PHONE_NUM_VISIBLE_CONTACTS = "isPhoneNumVisibleMyContacts";
    public static final String IS_PHONE_NUM_VISIBLE_PUBLIC = "isPhoneNumVisiblePublic";

    public boolean isNameVisibleMyContacts = true;
    public boolean isNameVisiblePublic = false;
    public static final String IS_NAME_VISIBLE_CONTACTS = "isNameVisibleMyContacts";
    public static final String IS_NAME_VISIBLE_PUBLIC = "isNameVisiblePublic";

    public boolean isEmailVisibleMyContacts = true;
    public boolean isEmailVisiblePublic = false;
    public static final String IS_EMAIL_VISIBLE_CONTACTS = "isEmailVisibleMyContacts";
    public static final String IS_EMAIL_VISIBLE_PUBLIC = "isEmailVisiblePublic";

    public boolean isVehicleRegnNumVisibleMyContacts = true;
    public boolean isVehicleRegnNumVisiblePublic = false;
    public static final String IS_VEHICLE_REGN_NUM_VISIBLE_CONTACTS = "isVehicleRegnNumVisibleMyContacts";
    public static final String IS_VEHICLE_REGN_NUM_VISIBLE_PUBLIC = "isVehicleRegnNumVisiblePublic";

    public boolean isProfilePicVisibleMyContacts = true;
    public boolean isProfilePicVisiblePublic = false;
    public static final String IS_PROFILE_PIC_VISIBLE_CONTACTS = "isProfilePicVisibleMyContacts";
    public static final String IS_PROFILE_PIC_VISIBLE_PUBLIC = "isProfilePicVisiblePublic";

    /**
     * This key is all lower case, unlike the flag keys, so it can't be derived from the field
     * name.
     */
    public static final String PRIVACY_LAST_CHANGED = "privacylastchanged";
    /**
     * It has no initial value, so it reads 0 until it is assigned.
     */
    public long privacyLastChanged;

    public String fireBaseToken;
    public static final String FBTOKEN = "fbt";
    public static final String DEVICE_ID = "deviceid";
    public String deviceID;
    public String userName;

    /**
     * Element and child tag names for one property entry, which holds a key and a value.
     */
    public static final String PROPERTY_XML_NODE_NAME = "property";
    public static final String PROPERTY_XML_KEY_TAG = "key";
    public static final String PROPERTY_XML_VALUE_TAG = "value";

}
