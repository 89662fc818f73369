/*
 * Holds one user's profile: names, credentials, contact details, location settings, a picture,
 * privacy flags in UserProperties, and a list of group user names. The ten visibility flags are
 * mirrored in the default shared preferences under fixed keys: loadUserPreferences reads them and
 * restoreUserPreferences writes them. copy fills this object from another profile field by field,
 * and convertToServerVer builds the server form with the picture Base64-encoded. The group list
 * starts as null, and each method that adds to it creates the list first if needed. addMyGroups
 * and loadMyGroups also go through MessagesHelper to register and read contacts.
 */
package com.obvavio.cclib;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.obvavio.cclib.aggservices.OperatorCode;

import java.util.ArrayList;
import java.util.List;

public class MyProfile {
    public static final int ACTION_PRIVACY_CHANGED = 1;
    public static final int ACTION_FBTOKEN_CHANGED = 2;
    public String userName;
    public String memberName;
    public String full_ID;
    public String password;
    public String storeName;
    /**
     * Kept as a Drawable. getProfilePic and setProfilePic convert it to and from bytes through
     * ImageHelper.
     */
    public Drawable profilePic;
    public int profilePicID;
    public String email;
    public String phoneNumber;
    public long privacyLastChanged;
    public String deviceID;
    /**
     * Both constructors create this object, and copy and convertToServerVer read it without a null
     * check.
     */
    public UserProperties properties;

    public String myBaseLocation;
    public int myCityID;
    public String myDestLocation;
    public String myDestAddress;
    public OperatorCode myOperatorCode;

    public String referrerID;

    public MyProfile() {
        this.properties = new UserProperties();
    }

    /**
     * Location, device, referrer, store and privacy fields keep their defaults. Only the listed
     * values and a fresh UserProperties are set.
     */
    public MyProfile(String userName, String memberName, String fullId, Drawable profilePic, int profilePicID, String email, String phoneNumber, String password, String vehicleRegnNumber) {
        this.userName = userName;
        this.memberName = memberName;
        this.full_ID = fullId;
        this.profilePic = profilePic;
        this.profilePicID = profilePicID;
        this.email = email;
        this.phoneNumber = phoneNumber;
        this.password = password;
        this.vehicleRegnNumber = vehicleRegnNumber;
        this.properties = new UserProperties();
    }

    /**
     * Falls back to userName when memberName is null or empty. For example, memberName "" with
     * userName "u1" returns "u1".
     */
    public String getDisplayName() {
        if (this.memberName != null && !this.memberName.isEmpty())
            return this.memberName;
        else
            return this.userName;
    }

    public String vehicleRegnNumber;

    /**
     * Converts the current drawable to bytes on every call rather than storing a byte copy.
     */
    public byte[] getProfilePic() {
        return ImageHelper.drawableToByteArray(this.profilePic);
    }

    public void setProfilePic(byte[] profilePic) {
        this.profilePic = ImageHelper.byteToDrawable(profilePic);
    }

    /**
     * Null until a group method first runs; getMyGroups, addMyGroup, setMyGroups, addMyGroups and
     * loadMyGroups each create it on demand.
     */
    public List<String> myGroups = null;

    public List<String> getMyGroups() {
        if (myGroups == null)
            myGroups = new ArrayList<String>();
        return myGroups;
    }

    /**
     * Skips a name that is already present, using case-sensitive equals. Adding "g1" twice leaves
     * one entry.
     */
    public void addMyGroup(String groupUserName) {
        if (myGroups == null)
            myGroups = new ArrayList<String>();
        if (myGroups.contains(groupUserName))
            return;
        myGroups.add(groupUserName);
    }

    /**
     * Appends every element of grps without the duplicate check that addMyGroup makes. copy clears
     * the list before calling it, so there the result matches the source.
     */
    public void setMyGroups(List<String> grps) {
        if (myGroups == null)
            myGroups = new ArrayList<String>();
        myGroups.addAll(grps);
    }
    /**
     * Registers each contact with MessagesHelper and records its user name as a group. Each
     * contact has its own try, so one failure does not stop the loop, but a contact whose
     * addContact throws is not added to the group list.
     */
    public void addMyGroups(List<MyContact> clist) {
        if (myGroups == null)
            myGroups = new ArrayList<String>();
        try {
            boolean iAmAServiceProvider = false;
            boolean iAmAPharmacist = false;
            for (MyContact contact : clist) {
                // Case-insensitive matches against two fixed user names set the flags. For
                // example, a list holding only the first name gives true for the service-provider
                // flag and false for the pharmacist flag.
                if (contact.userName.equalsIgnoreCase("180068929"))
                    iAmAServiceProvider = true;
                else if (contact.userName.equalsIgnoreCase("1800742762"))
                    iAmAPharmacist = true;
                try {
                    MessagesHelper.getMessageInstance().addContact(contact);
                    addMyGroup(contact.userName);
                } catch (Exception e) {
                }
            }
            // The lookups run after the loop, so a contact added in this same call is found. Each
            // flag is set only if that stored contact exists.
            MyContact serviceProvider = MessagesHelper.getMessageInstance().getContact("180068929");
            if (serviceProvider != null)
                serviceProvider.amAServiceProvider = iAmAServiceProvider;
            MyContact pharmacist = MessagesHelper.getMessageInstance().getContact("1800742762");
            if (pharmacist != null)
                pharmacist.amAPharmacist = iAmAPharmacist;

        } catch (Exception e) {
        }
    }

    /**
     * Adds the user names of contacts typed as groups, appending to the existing list without
     * clearing it or skipping names already present.
     */
    public void loadMyGroups() {
        List<MyContact> clist = MessagesHelper.getMessageInstance().getContactsInfoMainScreen();
        if (myGroups == null)
            myGroups = new ArrayList<String>();
        for (MyContact contact : clist) {
            if (contact.contactType != MyContactServerVer.CONTACT_GROUP)
                continue;
            myGroups.add(contact.userName);
        }
    }

    /**
     * Empties the list but keeps the same list object, so references already handed out by
     * getMyGroups see it empty.
     */
    public void clearGroups() {
        try {
            if (myGroups == null)
                return;
            myGroups.clear();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the ten flags from the default preferences of the context held by XMPPConnHelper. Keys
     * prefixed "usrpcontacts_" hold the contacts-only flags and "usrppublic_" the public ones, and
     * a missing key reads as false.
     */
    public void loadUserPreferences() {
        SharedPreferences usrPrefs = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);

        this.properties.isPhoneNumVisibleMyContacts = usrPrefs.getBoolean("usrpcontacts_showmobilenum", false);

        this.properties.isPhoneNumVisiblePublic = usrPrefs.getBoolean("usrppublic_showmobilenum", false);

        this.properties.isNameVisibleMyContacts = usrPrefs.getBoolean("usrpcontacts_showname", false);

        this.properties.isNameVisiblePublic = usrPrefs.getBoolean("usrppublic_showname", false);

        this.properties.isProfilePicVisibleMyContacts = usrPrefs.getBoolean("usrpcontacts_showprofilepic", false);

        this.properties.isProfilePicVisiblePublic = usrPrefs.getBoolean("usrppublic_showprofilepic", false);

        this.properties.isEmailVisibleMyContacts = usrPrefs.getBoolean("usrpcontacts_showemailid", false);

        this.properties.isEmailVisiblePublic = usrPrefs.getBoolean("usrppublic_showemailid", false);

        this.properties.isVehicleRegnNumVisibleMyContacts = usrPrefs.getBoolean("usrpcontacts_showvehicleregnnum", false);

        this.properties.isVehicleRegnNumVisiblePublic = usrPrefs.getBoolean("usrppublic_showvehicleregnnum", false);

    }

    /**
     * Writes each flag from userProperties both to the preference editor and to this.properties,
     * so memory and storage hold the same values. fireBaseToken is not touched.
     */
    public void restoreUserPreferences(UserProperties userProperties) {
        SharedPreferences usrPrefs = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
        SharedPreferences.Editor prefsEditor = usrPrefs.edit();

        boolean isPhoneNumVisibleMyContacts = userProperties.isPhoneNumVisibleMyContacts;
        prefsEditor.putBoolean("usrpcontacts_showmobilenum", isPhoneNumVisibleMyContacts);
        this.properties.isPhoneNumVisibleMyContacts = isPhoneNumVisibleMyContacts;

        boolean isPhoneNumVisiblePublic = userProperties.isPhoneNumVisiblePublic;
        prefsEditor.putBoolean("usrppublic_showmobilenum", isPhoneNumVisiblePublic);
        this.properties.isPhoneNumVisiblePublic = isPhoneNumVisiblePublic;

        boolean isNameVisibleMyContacts = userProperties.isNameVisibleMyContacts;
        prefsEditor.putBoolean("usrpcontacts_showname", isNameVisibleMyContacts);
        this.properties.isNameVisibleMyContacts = isNameVisibleMyContacts;

        boolean isNameVisiblePublic = userProperties.isNameVisiblePublic;
        prefsEditor.putBoolean("usrppublic_showname", isNameVisiblePublic);
        this.properties.isNameVisiblePublic = isNameVisiblePublic;

        boolean isProfilePicVisibleMyContacts = userProperties.isProfilePicVisibleMyContacts;
        prefsEditor.putBoolean("usrpcontacts_showprofilepic", isProfilePicVisibleMyContacts);
        this.properties.isProfilePicVisibleMyContacts = isProfilePicVisibleMyContacts;

        boolean isProfilePicVisiblePublic = userProperties.isProfilePicVisiblePublic;
        prefsEditor.putBoolean("usrppublic_showprofilepic", isProfilePicVisiblePublic);
        this.properties.isProfilePicVisiblePublic = isProfilePicVisiblePublic;

        boolean isEmailVisibleMyContacts = userProperties.isEmailVisibleMyContacts;
        prefsEditor.putBoolean("usrpcontacts_showemailid", isEmailVisibleMyContacts);
        this.properties.isEmailVisibleMyContacts = isEmailVisibleMyContacts;

        boolean isEmailVisiblePublic = userProperties.isEmailVisiblePublic;
        prefsEditor.putBoolean("usrppublic_showemailid", isEmailVisiblePublic);
        this.properties.isEmailVisiblePublic = isEmailVisiblePublic;

        boolean isVehicleRegnNumVisibleMyContacts = userProperties.isVehicleRegnNumVisibleMyContacts;
        prefsEditor.putBoolean("usrpcontacts_showvehicleregnnum", isVehicleRegnNumVisibleMyContacts);
        this.properties.isVehicleRegnNumVisibleMyContacts = isVehicleRegnNumVisibleMyContacts;

        boolean isVehicleRegnNumVisiblePublic = userProperties.isVehicleRegnNumVisiblePublic;
        prefsEditor.putBoolean("usrppublic_showvehicleregnnum", isVehicleRegnNumVisiblePublic);
        this.properties.isVehicleRegnNumVisiblePublic = isVehicleRegnNumVisiblePublic;

        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        prefsEditor.apply();

    }
    /**
     * Strings, numbers and the operator code are copied as references. The picture goes through
     * bytes, so this profile gets its own Drawable. properties is replaced by a new object that
     * receives the token and the ten flags.
     */
    public void copy(MyProfile mProfile) {
        this.userName = mProfile.userName;
        this.memberName = mProfile.memberName;
        this.full_ID = mProfile.full_ID;
        this.password = mProfile.password;
        this.profilePicID = mProfile.profilePicID;
        this.profilePic = ImageHelper.byteToDrawable(mProfile.getProfilePic());
        this.email = mProfile.email;
        this.phoneNumber = mProfile.phoneNumber;
        this.vehicleRegnNumber = mProfile.vehicleRegnNumber;
        this.privacyLastChanged = mProfile.privacyLastChanged;
        this.deviceID = mProfile.deviceID;
        this.referrerID = mProfile.referrerID;
        this.storeName = mProfile.storeName;

        this.myBaseLocation = mProfile.myBaseLocation;
        this.myCityID = mProfile.myCityID;
        this.myDestLocation = mProfile.myDestLocation;
        this.myDestAddress = mProfile.myDestAddress;
        this.myOperatorCode = mProfile.myOperatorCode;

        this.properties = new UserProperties();
        this.properties.fireBaseToken = mProfile.properties.fireBaseToken;
        this.properties.isPhoneNumVisibleMyContacts = mProfile.properties.isPhoneNumVisibleMyContacts;

        this.properties.isPhoneNumVisiblePublic = mProfile.properties.isPhoneNumVisiblePublic;

        this.properties.isNameVisibleMyContacts = mProfile.properties.isNameVisibleMyContacts;

        this.properties.isNameVisiblePublic = mProfile.properties.isNameVisiblePublic;

        this.properties.isProfilePicVisibleMyContacts = mProfile.properties.isProfilePicVisibleMyContacts;

        this.properties.isProfilePicVisiblePublic = mProfile.properties.isProfilePicVisiblePublic;

        this.properties.isEmailVisibleMyContacts = mProfile.properties.isEmailVisibleMyContacts;

        this.properties.isEmailVisiblePublic = mProfile.properties.isEmailVisiblePublic;

        this.properties.isVehicleRegnNumVisibleMyContacts = mProfile.properties.isVehicleRegnNumVisibleMyContacts;

        this.properties.isVehicleRegnNumVisiblePublic = mProfile.properties.isVehicleRegnNumVisiblePublic;

        // getMyGroups creates an empty list on the source when it has none and never returns null,
        // so this branch always runs.
        List<String> mGroups = mProfile.getMyGroups();
        if (mGroups != null) {
            if (this.myGroups == null)
                this.myGroups = new ArrayList<String>();
            else
                this.myGroups.clear();
            // Each name goes into a fresh list through String.valueOf, which turns a null element
            // into the text "null".
            List<String> mg = new ArrayList<String>();
            for (String groupId : mGroups)
                mg.add(String.valueOf(groupId));
            this.setMyGroups(mg);
        }
    }

    /**
     * Builds the server form from identity, contact and privacy fields. storeName, full_ID, the
     * location fields, the operator code and the groups are not carried over.
     */
    public MyProfileServerVer convertToServerVer() {
        MyProfileServerVer retProfile = new MyProfileServerVer();
        retProfile.userName = this.userName;
        retProfile.memberName = this.memberName;
        retProfile.password = this.password;
        retProfile.profilePicID = this.profilePicID;
        // The drawable is converted to bytes twice here, once for the check and once for encoding.
        // If the conversion gives null, the server profilePic keeps its default, and
        // Base64.DEFAULT breaks the output into lines.
        if (this.getProfilePic() != null)
            retProfile.profilePic = Base64.encodeToString(this.getProfilePic(), Base64.DEFAULT);
        retProfile.email = this.email;
        retProfile.phoneNumber = this.phoneNumber;
        retProfile.vehicleRegnNumber = this.vehicleRegnNumber;
        retProfile.privacyLastChanged = this.privacyLastChanged;
        retProfile.deviceID = this.deviceID;
        retProfile.referrerID = this.referrerID;
        retProfile.properties = new UserProperties();
        retProfile.properties.fireBaseToken = this.properties.fireBaseToken;
        retProfile.properties.isPhoneNumVisibleMyContacts = this.properties.isPhoneNumVisibleMyContacts;

        retProfile.properties.isPhoneNumVisiblePublic = this.properties.isPhoneNumVisiblePublic;

        retProfile.properties.isNameVisibleMyContacts = this.properties.isNameVisibleMyContacts;

        retProfile.properties.isNameVisiblePublic = this.properties.isNameVisiblePublic;

        retProfile.properties.isProfilePicVisibleMyContacts = this.properties.isProfilePicVisibleMyContacts;

        retProfile.properties.isProfilePicVisiblePublic = this.properties.isProfilePicVisiblePublic;

        retProfile.properties.isEmailVisibleMyContacts = this.properties.isEmailVisibleMyContacts;

        retProfile.properties.isEmailVisiblePublic = this.properties.isEmailVisiblePublic;

        retProfile.properties.isVehicleRegnNumVisibleMyContacts = this.properties.isVehicleRegnNumVisibleMyContacts;

        retProfile.properties.isVehicleRegnNumVisiblePublic = this.properties.isVehicleRegnNumVisiblePublic;

        return retProfile;
    }
}
