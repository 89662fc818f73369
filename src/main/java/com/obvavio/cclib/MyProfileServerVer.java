/*
 * Holds the signed-in user's profile in public fields, along with a list of group names and a set
 * of visibility flags. Group names are added in three ways: one at a time without repeats,
 * appended in bulk, or collected from the contacts that MessagesHelper holds, where contacts of
 * group type are picked out. The visibility flags are read from and written to the app's default
 * SharedPreferences under fixed keys. Those calls use the context held by XMPPConnHelper, so that
 * context must be set first. copy fills this profile from another one without sharing its flags
 * object or its group list.
 */
package com.obvavio.cclib;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obvavio.cclib.aggservices.OperatorCode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MyProfileServerVer
{
    public String userName;
    public String memberName;
    public String full_ID;
    public String password;
    public int profilePicID;
    public String profilePic;
    public String email;

    public String phoneNumber;
    public String vehicleRegnNumber;
    public long privacyLastChanged;
    public String deviceID;
    public String referrerID;
    public String storeName;

    public String myBaseLocation;
    public int myCityID;
    public String myDestLocation;
    public String myDestAddress;
    public OperatorCode myOperatorCode;
    public UserProperties properties;
    public List<String> myGroups; //it is ok even if it starts as 'null'

    public MyProfileServerVer()
    {
        properties = new UserProperties();
    }

    /**
     * Arguments are taken by position, and the password comes after the phone number rather than
     * in field order, so callers must pass them in this order.
     */
    public MyProfileServerVer(String un, String mn, String fullId, String pp, int ppID, String em, String phoneNum, String pwd, String vehicleRegnNumber)
    {
        userName = un;
        memberName = mn;
        this.full_ID = fullId;
        this.profilePic = pp;
        this.profilePicID = ppID;
        this.email = em;
        this.phoneNumber = phoneNum;
        this.password = pwd;
        this.vehicleRegnNumber = vehicleRegnNumber;
        properties = new UserProperties();

    }

    /**
     * Falls back to userName when memberName is null or empty; for example memberName "" and
     * userName "u1" gives "u1". A name made only of spaces is not empty, so it is returned as it
     * is.
     */
    public String getDisplayName()
    {
        if ((memberName == null) || (memberName.isEmpty()))
            return userName;
        else
            return memberName;
    }

    /**
     * Creates the list on first use, so callers always get a non-null live list; changing it
     * changes this profile.
     */
    public List<String> getMyGroups()
    {
        if (myGroups == null)
        {
            myGroups = new ArrayList<String>();
        }

        return myGroups;
    }

    /**
     * Skips a name that is already present, comparing with equals, so the list has no repeats as
     * long as only this method adds to it.
     */
    public void addMyGroup(String strMyGroup)
    {
        if (myGroups == null)
        {
            myGroups = new ArrayList<String>();
        }

        if (!(myGroups.contains(strMyGroup)))
            myGroups.add(strMyGroup);
    }

    /**
     * Appends every entry of grps without clearing first or checking for repeats; a null grps
     * throws from addAll.
     */
    public void setMyGroups(List<String> grps)
    {
        if (myGroups == null)
        {
            myGroups = new ArrayList<String>();
        }

        myGroups.addAll(grps);
    }

    /**
     * Registers each contact with MessagesHelper and records its user name as a group. It then
     * updates two flags on stored contacts according to whether two fixed IDs appeared in grps.
     */
    public void addMyGroups(List<MyContact> grps)
    {
        if (myGroups == null)
        {
            myGroups = new ArrayList<String>();
        }

        try
        {
            boolean isAServiceProvider = false;
            boolean isAPharmacist = false;

            for(MyContact mycg: grps)
            {
                // Matching ignores case. A contact with a null userName throws here, outside the
                // inner try, and the outer catch then ends the whole loop.
                if (mycg.userName.equalsIgnoreCase("180068929"))
                {
                    isAServiceProvider = true;
                }
                else if (mycg.userName.equalsIgnoreCase("1800742762"))
                {
                    isAPharmacist = true;
                }

                // Failures for one contact are swallowed so the rest are still processed; because
                // addContact runs first, a contact that fails to register is not added as a group
                // either.
                try
                {
                    MessagesHelper.getMessageInstance().addContact(mycg);
                    addMyGroup(mycg.userName);
                }
                catch(Exception ex)
                {}
            }

            // Each flag is set to the loop's result, not only when it is true, so a stored contact
            // whose ID was absent from grps has its flag cleared to false.
            MyContact mc1 = MessagesHelper.getMessageInstance().getContact("180068929");
            if (mc1 != null)
            {
                mc1.amAServiceProvider = isAServiceProvider;
            }

            MyContact mc2 = MessagesHelper.getMessageInstance().getContact("1800742762");
            if (mc2 != null)
            {
                mc2.amAPharmacist = isAPharmacist;
            }
        }
        catch(Exception ex)
        {

        }

    }

    /**
     * Scans the MessagesHelper main-screen contact list and appends the user name of each
     * group-type contact. There is no repeat check, so calling it twice lists each group twice.
     */
    public void loadMyGroups()
    {
        List<MyContact> mycl = MessagesHelper.getMessageInstance().getContactsInfoMainScreen();
        Iterator<MyContact> itr = mycl.iterator();
        MyContact myContact = null;

        if (myGroups == null)
        {
            myGroups = new ArrayList<String>();
        }

        while(itr.hasNext())
        {
            myContact = itr.next();
            // contact type 2 marks a group
            if (myContact.contactType == MyContactServerVer.CONTACT_GROUP)
            {
                myGroups.add(myContact.userName);
            }
        }
    }

    /**
     * Empties the list in place rather than dropping it, so a list obtained earlier from
     * getMyGroups is emptied too.
     */
    public void clearGroups()
    {
        try
        {
            if (myGroups != null)
            {
                myGroups.clear();
            }
        }
        catch(Exception ex1)
        {}
    }

    /**
     * Reads the ten visibility flags from default SharedPreferences; a key that was never written
     * reads as false, so every flag starts false.
     */
    public void loadUserPreferences()
    {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
        properties.isPhoneNumVisibleMyContacts = sharedPref.getBoolean("usrpcontacts_showmobilenum", false);

        properties.isPhoneNumVisiblePublic = sharedPref.getBoolean("usrppublic_showmobilenum", false);

        properties.isNameVisibleMyContacts = sharedPref.getBoolean("usrpcontacts_showname", false);

        properties.isNameVisiblePublic = sharedPref.getBoolean("usrppublic_showname", false);

        properties.isProfilePicVisibleMyContacts = sharedPref.getBoolean("usrpcontacts_showprofilepic", false);

        properties.isProfilePicVisiblePublic = sharedPref.getBoolean("usrppublic_showprofilepic", false);

        properties.isEmailVisibleMyContacts = sharedPref.getBoolean("usrpcontacts_showemailid", false);

        properties.isEmailVisiblePublic = sharedPref.getBoolean("usrppublic_showemailid", false);

        properties.isVehicleRegnNumVisibleMyContacts = sharedPref.getBoolean("usrpcontacts_showvehicleregnnum", false);

        properties.isVehicleRegnNumVisiblePublic = sharedPref.getBoolean("usrppublic_showvehicleregnnum", false);

    }

    /**
     * Writes each flag of up both to SharedPreferences and to properties, using the same keys that
     * loadUserPreferences reads, so a later load returns these values.
     */
    public void restoreUserPreferences(UserProperties up)
    {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
        SharedPreferences.Editor editor = sharedPref.edit();

        boolean temp = up.isPhoneNumVisibleMyContacts;
        editor.putBoolean("usrpcontacts_showmobilenum", temp);
        properties.isPhoneNumVisibleMyContacts = temp;

        temp = up.isPhoneNumVisiblePublic;
        editor.putBoolean("usrppublic_showmobilenum", temp);
        properties.isPhoneNumVisiblePublic = temp;

        temp = up.isNameVisibleMyContacts;
        editor.putBoolean("usrpcontacts_showname", temp);
        properties.isNameVisibleMyContacts= temp;

        temp = up.isNameVisiblePublic;
        editor.putBoolean("usrppublic_showname", temp);
        properties.isNameVisiblePublic = temp;

        temp = up.isProfilePicVisibleMyContacts;
        editor.putBoolean("usrpcontacts_showprofilepic", temp);
        properties.isProfilePicVisibleMyContacts = temp;

        temp = up.isProfilePicVisiblePublic;
        editor.putBoolean("usrppublic_showprofilepic", temp);
        properties.isProfilePicVisiblePublic = temp;

        temp = up.isEmailVisibleMyContacts;
        editor.putBoolean("usrpcontacts_showemailid", temp);
        properties.isEmailVisibleMyContacts = temp;

        temp = up.isEmailVisiblePublic;
        editor.putBoolean("usrppublic_showemailid", temp);
        properties.isEmailVisiblePublic = temp;

        temp = up.isVehicleRegnNumVisibleMyContacts;
        editor.putBoolean("usrpcontacts_showvehicleregnnum", temp);
        properties.isVehicleRegnNumVisibleMyContacts = temp;

        temp = up.isVehicleRegnNumVisiblePublic;
        editor.putBoolean("usrppublic_showvehicleregnnum", temp);
        properties.isVehicleRegnNumVisiblePublic = temp;

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a loadUserPreferences call that follows already sees the new values.
        editor.apply();
    }

    /**
     * Copies scalar fields and references from src; strings and myOperatorCode are shared, while
     * the flags and the group list get new storage.
     */
    public void copy(MyProfileServerVer src)
    {
        userName = src.userName;
        memberName = src.memberName;
        full_ID = src.full_ID;
        password = src.password;
        profilePicID = src.profilePicID;
        profilePic = src.profilePic;
        email = src.email;
        phoneNumber = src.phoneNumber;
        vehicleRegnNumber = src.vehicleRegnNumber;
        privacyLastChanged = src.privacyLastChanged;
        deviceID = src.deviceID;
        referrerID = src.referrerID;
        storeName = src.storeName;

        myBaseLocation = src.myBaseLocation;
        myCityID = src.myCityID;
        myDestLocation = src.myDestLocation;
        myDestAddress = src.myDestAddress;
        myOperatorCode = src.myOperatorCode;
        // A new UserProperties keeps later flag changes on either profile from reaching the other.
        properties = new UserProperties();

        properties.isPhoneNumVisibleMyContacts = src.properties.isPhoneNumVisibleMyContacts;
        properties.isPhoneNumVisiblePublic = src.properties.isPhoneNumVisiblePublic;
        properties.isNameVisibleMyContacts = src.properties.isNameVisibleMyContacts;
        properties.isNameVisiblePublic = src.properties.isNameVisiblePublic;
        properties.isProfilePicVisibleMyContacts = src.properties.isProfilePicVisibleMyContacts;
        properties.isProfilePicVisiblePublic = src.properties.isProfilePicVisiblePublic;
        properties.isEmailVisibleMyContacts = src.properties.isEmailVisibleMyContacts;
        properties.isEmailVisiblePublic = src.properties.isEmailVisiblePublic;
        properties.isVehicleRegnNumVisibleMyContacts = src.properties.isVehicleRegnNumVisibleMyContacts;
        properties.isVehicleRegnNumVisiblePublic = src.properties.isVehicleRegnNumVisiblePublic;

        // getMyGroups creates an empty list on src if it had none, so src itself can change and
        // strGrps is non-null here.
        List<String> strGrps = src.getMyGroups();
        if (strGrps != null)
        {
            if (myGroups == null)
            {
                myGroups = new ArrayList<String>();
            }
            else
            {
                myGroups.clear();
            }

            List<String> tempGrps = new ArrayList<String>();

            for (String strTempGrp : strGrps)
            {
                // String.valueOf turns a null entry into the text "null" rather than a null
                // element.
                tempGrps.add(String.valueOf(strTempGrp));
            }

            // The list was emptied just above, so appending through setMyGroups leaves it equal to
            // src's groups.
            setMyGroups(tempGrps);
        }
    }
}
