/*
 * A chat message record for Android, plus a large set of shared constants: message type codes, tag
 * names, delimiters, limits and fixed message texts. An instance is built in one of three ways:
 * empty, through the all-attributes constructor, or from a Parcel. The copy method goes through
 * the all-attributes constructor. Only seven fields survive parcelling: body, user name,
 * importance, first-of-day flag, ping status, id and direction. They are written and read in one
 * fixed order that both Parcel methods must share. Every other field keeps its initializer value
 * on that path.
 */
package com.obvavio.cclib;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class MyMessage implements Parcelable {

    public String grpPingSenderUserName = null; //ping sender
    public String grpPingSenderName = null; //ping sender
    public String msgPostedBy = null;
    public String msgPostedByName = null;
    public String replyToMsgOf = null;
    /**
     * Like the other fields with an initializer, this keeps its initial value when a message is
     * rebuilt from a Parcel, because readFromParcel never touches it. For example, a parcelled
     * reply arrives with -1 here and null in replyToMsgOf, whatever the sender held.
     */
    public int msgTypeOfMsgRepliedTo = -1; //type of the message being replied to
    public String replyByName = null;
    public String replyToName = null;
    /**
     * Starts at -1. The no-argument constructor leaves it there until setMsgDirection is called.
     * The full constructor and readFromParcel both overwrite it, and it is one of the seven
     * parcelled fields.
     */
    public int msgdirection = -1;
    /**
     * Defaults to 0, which equals ISNOTPHONECONTACT. Neither copy nor the Parcel path carries it,
     * so both give back 0.
     */
    public int isPhoneContact;
    /**
     * Parcelled as a byte with the inverted encoding used by MSG_IMP_TRUE_DB_VALUE: true is
     * written as 0 and false as 1.
     */
    public boolean isImportant = false;
    public String memberName;
    /**
     * These two are boxed, so a setter or the full constructor can store null here. isFromNewUser
     * is never parcelled. isFirstMsgOfDay is unboxed in writeToParcel, so it must be non-null
     * before a message is written.
     */
    public Boolean isFromNewUser = false ;
    public Boolean isFirstMsgOfDay = false;
    /**
     * This and the next three fields, along with memberName, msgPostedByName and isPhoneContact,
     * are not constructor parameters. copy therefore returns them at their defaults: 0, false or
     * null.
     */
    public long lastChanged;
    public String userNameOfLeavingPerson;
    public String origUserNameFromSupport;
    public boolean isFromGroupAdmin;

    public static final int ISNOTPHONECONTACT = 0;
    public static final int ISPHONECONTACT = 1;

    public static final String AM_GRP_ADMIN = "ADMIN";

    public static final String MSG_GROUP_SENDERNAME_PUBLIC_TAG = "SNPUB";
    public static final String MSG_GROUP_SENDER_USERNAME_TAG = "GRPSUN";
    public static final String MSG_GROUP_USERNAME_TAG = "GRPUN";

    public static final String MSG_ORIG_USR_TAG = "MU";
    public static final String POLL_MSG_DELIMITER = ":::";
    public static final String POLL_OPTIONS_COUNT_KEY_VAL_DELIMITER = "%";
    public static final String POLL_OPTIONS_MYSELECTION_DELIMITER = "@@";
    public static final String POLL_OPTIONS_RESPONSE_COUNT_DELIMITER = "!!";
    public static final int POLL_OPTIONS_MYSEL_LIKE = 1;
    public static final int POLL_OPTIONS_MYSEL_DISLIKE = 2;
    public static final String POLL_RESPONSE_TAG = "pollresp";
    public static final String GROUP_JOIN_REF = "NWRef:";
    public static final String DEFAULT_GRP_CREATION_MSG = "You are added to a new group";
    public static final String UNDOWNLOADED_IND = "xx";

    public static final String MSG_ID_ORIGIN_TAG_NAME = "IDORG";
    public static final String MSG_ID_ORIG_POST_TAG_NAME = "IDORGPT";
    public static final String MSG_FBTOKENCHANGED_TAG_NAME = "FBT";
    public static final String MSG_LASTCHANGED_TAG_NAME = "LCH";
    public static final String MSG_ISPHONECONTACT_TAG_NAME = "ISC";
    public static final String MSG_PHONENUM_TAG_NAME = "PHONE";
    public static final String MSG_USRLEFT_TAG_NAME = "USRLEFT";
    public static final String MSG_USR_REMOVED_TAG_NAME = "USRREM";
    public static final String MSG_ID_TAG_NAME = "MID";
    public static final String MSG_TYPE_TAG_NAME = "MTP";
    public static final String MSG_IMP_TAG_NAME = "IMPLVL";
    public static final String MSG_SVC_ENQ_CAT = "ENCAT";
    public static final String MSG_SVC_ENQ_CITY = "ENCT";

    /**
     * The encoding is inverted: 0 means true and 1 means false. writeToParcel and readFromParcel
     * apply the same inversion to isImportant and isFirstMsgOfDay.
     */
    public static final int MSG_IMP_TRUE_DB_VALUE = 0;
    public static final int MSG_IMP_FALSE_DB_VALUE = 1;
    public static final String MSG_IMP_HIGH = "HI";
    public static final String MSG_IMP_NORMAL = "NML";

    /**
     * Same inverted pattern as the importance values: 0 for delivered and 1 for not delivered.
     */
    public static final int MSG_DELIVERED_TRUE_DB_VALUE = 0;
    public static final int MSG_DELIVERED_FALSE_DB_VALUE = 1;

    /**
     * Three distinct fetch modes, 1 to 3. Callers compare against these exact values, so
     * renumbering changes behaviour wherever they are stored or passed.
     */
    public static final int FETCH_ONLY_LATEST_BATCH = 1;
    public static final int FETCH_NEXT_SET = 2;
    public static final int FETCH_ALL = 3;

    /**
     * Six distinct pending-selection codes, 1 to 6. None of them share a value, unlike some of the
     * message type codes below.
     */
    public static final int PENDING_ALL = 1;
    public static final int PENDING_ALL_RECEIPTS = 2;
    public static final int PENDING_DELIVERY_READ_RECEIPTS = 3;
    public static final int PENDING_OUTBOX = 4;
    public static final int PENDING_ALL_EXCEPT_RECEIPTS = 5;
    public static final int PENDING_USER_MSGS = 6;

    public static final int MSG_COUNT_FOR_BACKUP = 100;
    public static final int MSG_COUNT_PER_PAGE = 40;
    public static final int SCROLL_UP_AFTER_NEXTSET_LOAD = 20;
    public static final int SCROLL_UP_DURATION = 1500;

    public static final int MSG_TYPE_TEXT_WEB_CLIENT = -11;
    public static final int MSG_TYPE_TEXT = 0;
    public static final int MSG_TYPE_IMAGE = 1;
    public static final int MSG_TYPE_VIDEO = 2;
    public static final int MSG_TYPE_FILE = 3;
    public static final int MSG_TYPE_FIND_ME_COORD = 4;
    public static final int MSG_TYPE_AM_ONLINE = 5;
    public static final int MSG_TYPE_FIND_ME_STOPPED = 122;
    public static final int MSG_TYPE_USR_LEFT = 6;
    public static final int MSG_TYPE_GROUPNAME_CHANGED = 7;
    public static final int MSG_TYPE_GROUPPROFILEPIC_CHANGED = 65;
    public static final int MSG_TYPE_ONLINE_STATUS_RECD = 9;
    public static final int MSG_TYPE_USER_STATUS_REQ = 10;
    public static final int MSG_TYPE_USER_STATUS_RESP = 11;
    public static final int MSG_TYPE_STATUS_DRAFT = 12;
    public static final int MSG_TYPE_STATUS_OUTBOX = 15;
    public static final int MSG_TYPE_STATUS_UPLOADING = 16;
    public static final int MSG_TYPE_STATUS_UPLOADED = 19;
    public static final int MSG_TYPE_STATUS_DOWNLOADING = 20;
    public static final int MSG_TYPE_STATUS_DELIVERED = 27;
    public static final int MSG_TYPE_STATUS_DELIVERY_RECEIPT_RECD = 28;
    public static final int MSG_TYPE_SEND_CANCELLED = 30;
    public static final int MSG_TYPE_STATUS_SENT = 23;
    public static final int MSG_TYPE_STATUS_READ = 34;
    public static final int MSG_TYPE_STATUS_READ_RECEIPT_RECD = 35;
    public static final int MSG_TYPE_STATUS_DOWNLOADED = 36;
    public static final int MSG_TYPE_GETNUWAYCNTS = 131;
    public static final int MSG_TYPE_WEB_OUT_MYMSG_TXT = 133;
    public static final int MSG_TYPE_WEB_OUT_MYMSG_IMG = 134;
    public static final int MSG_TYPE_WEB_OUT_MYMSG_VID = 135;
    public static final int MSG_TYPE_WEB_OUT_MYMSG_FILE = 136;
    public static final int MSG_TYPE_USER_TYPING_STARTED = 201;
    public static final int MSG_TYPE_USER_TYPING_STOPPED = 202;
    public static final int MSG_TYPE_USER_IMG_SEND_STARTED = 203;
    public static final int MSG_TYPE_USER_IMG_SEND_STOPPED = 204;
    public static final int MSG_TYPE_USER_VIDEO_SEND_STARTED = 205;
    public static final int MSG_TYPE_USER_VIDEO_SEND_STOPPED = 206;
    public static final int MSG_TYPE_USER_FILE_SEND_STARTED = 207;
    public static final int MSG_TYPE_USER_FILE_SEND_STOPPED = 208;
    public static final int MSG_TYPE_STATUS_RECALL_REQ_SENT = 39;
    public static final int MSG_TYPE_STATUS_RECALL_REQ = 40;
    public static final int MSG_TYPE_STATUS_RECALL_SUCCESS = 41;
    public static final int MSG_TYPE_STATUS_RECALL_SUCCESS_RECD = 42;
    public static final int MSG_TYPE_STATUS_RECALL_FAILED = 43;
    public static final int MSG_TYPE_STATUS_RECALL_FAILED_RECD = 44;
    public static final int MSG_TYPE_STATUS_REMINDER_CANCELLED = 45;

    public static final int MSG_TYPE_STICKER_SHOW = 47;
    public static final int MSG_TYPE_STICKER_REMOVE = 48;
    public static final int MSG_TYPE_GRP_CREATED = 51;
    public static final int MSG_TYPE_USR_ADDED = 52;
    public static final int MSG_TYPE_USR_REMOVED = 53;
    public static final int MSG_TYPE_PRIVACY_CHANGED = 55;
    public static final int MSG_TYPE_PRIVACY_CHANGED_RECD = 56;
    public static final int MSG_TYPE_FBTOKEN_CHANGED = 57;
    public static final int MSG_TYPE_FBTOKEN_CHANGED_RECD = 58;
    public static final int MSG_TYPE_IS_PHONE_CONTACT = 60;
    public static final int MSG_TYPE_IS_PHONE_CONTACT_RECD = 61;

    public static final int MSG_TYPE_IMAGE_REPLY = 88;
    public static final int MSG_TYPE_TEXT_REPLY = 87;
    public static final int MSG_TYPE_VIDEO_REPLY = 89;
    public static final int MSG_TYPE_FILE_REPLY = 90;

    public static final int MSG_TYPE_IMP_HIGH = 100;
    public static final int MSG_TYPE_IMP_NORMAL = 101;

    public static final int MSG_TYPE_PHARMA_PRESCP = 105;
    public static final int MSG_TYPE_PHARMA_OFFER = 107;
    public static final int MSG_TYPE_PHARMA_ORD_CANCEL = 109;
    public static final int MSG_TYPE_PHARMA_OFFER_ACCEPT = 111;
    public static final int MSG_TYPE_PHARMA_ORD_LOCKED = 112;
    public static final int MSG_TYPE_PHARMA_ORD_CLOSE_INIT = 113;
    public static final int MSG_TYPE_PHARMA_ORD_CLOSE_CONFIRM = 115;
    public static final int MSG_TYPE_PHARMA_ORD_CLOSE_UNFULFILLED = 116;
    public static final int MSG_TYPE_PHARMA_ORD_RATING = 117;

    public static final int MSG_TYPE_CONF_INVITE = 125;


    public static final int MSG_TYPE_STICKER = 93;
    public static final int MSG_TYPE_REMINDER = 80;
    public static final int MSG_TYPE_SVC_ENQ_REQ = 81;
    public static final int MSG_TYPE_SVC_ENQ_RESP = 83;
    public static final int MSG_TYPE_PRICE_DROP_ALERT = 85;
    public static final int MSG_TYPE_ROUTE = 95;
    public static final int MSG_TYPE_ROUTE_CUSTOM = 96;
    public static final int MSG_TYPE_ADMIN_ADDED = 97;
    public static final int MSG_TYPE_ADMIN_REMOVED = 98;
    /**
     * Uses the value 101, the same as MSG_TYPE_IMP_NORMAL. A comparison on msgType cannot tell
     * these two apart, and a switch cannot list both as case labels.
     */
    public static final int MSG_TYPE_PYMT_FEES_UPDATED = 101;

    public static final int MSG_TYPE_POLL_NEW = 71;
    public static final int MSG_TYPE_POLL_UPDATE = 73;

    /**
     * 62914560 is 60 × 1024 × 1024, so the megabyte here means 1024 × 1024 bytes.
     */
    public static final long ATTACH_SIZE_LIMIT = 62914560;              // In bytes, value is 60 MB
    /**
     * 41943040 is 40 × 1024 × 1024, two thirds of the attachment limit above.
     */
    public static final long VIDEO_UNCOMPRESSED_SIZE_LIMIT = 41943040;      // In bytes, value is 40 MB
    /**
     * Evaluates to 604800, which is seven times 86400, so one week when read as seconds. Both
     * operands are int literals, and the product fits easily without overflow.
     */
    public static final long MISSED_MSGS_TIME_LAPSE_LIMIT = 86400 * 7;

    //message recall keywords
    public static final String RECALL_PREFIX = "rc";
    public static final String MSG_RECALL_REQ = "RECREQ";
    public static final String MSG_RECALL_SUCCESS = "RECSUCCESS";
    public static final String RECALL_DELIMITER = ":#:";

    //keys for the reply metadata of a message
    public static final String REPLIEDBY = "rby";
    public static final String POSTEDBY = "by";
    public static final String REPLYTOMSGOF = "rwho";
    public static final String REPLIEDAT = "rat";
    public static final String POSTEDAT = "at";
    public static final String MSGREPLIEDTO = "rmsg";
    public static final String TYPEOFMSGREPLIEDTO = "rtyp";

    /**
     * The left and removed texts start with a space, so they can be appended directly after a
     * name. The two added suffixes start with no space.
     */
    public static final String USER_LEFT_GRP_MSG = " has left";
    public static final String USER_REMOVED_SINGLE_GRP_MSG = " is removed from group";
    public static final String USR_ADDED_SINGLE_MSG_SUFFIX = "is added to this group";
    public static final String USER_REMOVED_MULTI_GRP_MSG = " are removed from group";
    public static final String USR_ADDED_MULTI_MSG_SUFFIX = "are added to this group";
    public static final String USER_REMOVED_MYSELF_GRP_MSG = "You are removed from this group";
    /**
     * Declared as a long sentinel next to messageID, which is also a long. Nothing in this class
     * assigns it.
     */
    public static final long MSG_ID_DATE_SEP = -1;

    /**
     * Together with messageBody and messageUserName, this is one of the few identity fields that
     * writeToParcel carries.
     */
    public long messageID;
    public String messageUserName;
    public String full_id;
    public int profilePicID;
    public String messageBody;
    /**
     * Marked transient, which keeps it out of Java serialization. writeToParcel does not write it
     * either, so a parcelled message always arrives with a null image.
     */
    public transient Drawable image;
    /**
     * The default of 0 equals MSG_TYPE_TEXT. The Parcel path does not carry this field, so a
     * rebuilt message always reads as a text message.
     */
    public int msgType = 0; //Default is Normal Message // this is the msg type
    public String msgRepliedBy;
    public Date msgRepliedAt;
    public String msgRepliedTo;
    public Date messageDateTime;
    public Date msgPostedAt;
    public long msgIdFromOrigin;
    public long msgIdOrigPost;
    public int pingStatus;

    //implement Creator
    public static final Creator<MyMessage> CREATOR = new Creator<MyMessage>() {
        @Override
        public MyMessage createFromParcel(Parcel src) {
            // Delegates to the Parcel constructor, which reads the seven fields in writeToParcel's
            // order.
            return new MyMessage(src);
        }

        @Override
        public MyMessage[] newArray(int size) {
            // Java fills the new array with nulls; the platform then fills in the entries.
            return new MyMessage[size];
        }
    };

    /**
     * Leaves every field at its initializer or at the Java default. For example, msgdirection is
     * -1, msgType is 0, and isFromNewUser and isFirstMsgOfDay are false.
     */
    public MyMessage() {
    }

    /* Constructor with all attributes */
    public MyMessage(long messageID, String messageUserName, String full_id, int profilePicID, String messageBody, Drawable image,
                     int msgType, String grpPingSenderUserName, String grpPingSenderName, String msgPostedBy, Date msgPostedAt,
                     long msgIdFromOrigin, long msgIdOrigPost, String replyToMsgOf,
                     String msgRepliedBy, Date msgRepliedAt, int msgTypeOfMsgRepliedTo,
                     String msgRepliedTo, int msgDirection, Date MessageDateTime, boolean isImportant, int pingStatus,
                     Boolean newUser, Boolean isFirstMsgOfDay) {
        // Assigns the parameters one to one, with no checks or copying. The Date and Drawable
        // objects passed in are shared, not cloned. Several adjacent parameters are Strings or
        // ints, so swapping two arguments compiles silently. replyByName, replyToName and the
        // group-admin, phone-contact and lastChanged fields are not set here.
        this.messageID = messageID;
        this.messageUserName = messageUserName;
        this.full_id = full_id;
        this.profilePicID = profilePicID;
        this.messageBody = messageBody;
        this.image = image;
        this.msgType = msgType;
        this.grpPingSenderUserName = grpPingSenderUserName;
        this.grpPingSenderName = grpPingSenderName;
        this.msgPostedBy = msgPostedBy;
        this.msgPostedAt = msgPostedAt;
        this.msgIdFromOrigin = msgIdFromOrigin;
        this.msgIdOrigPost = msgIdOrigPost;
        this.replyToMsgOf = replyToMsgOf;
        this.msgRepliedBy = msgRepliedBy;
        this.msgRepliedAt = msgRepliedAt;
        this.msgTypeOfMsgRepliedTo = msgTypeOfMsgRepliedTo;
        this.msgRepliedTo = msgRepliedTo;
        // The parameter is named msgDirection but stored in msgdirection. The next line stores the
        // capitalised MessageDateTime parameter in messageDateTime.
        this.msgdirection = msgDirection;
        this.messageDateTime = MessageDateTime;
        this.isImportant = isImportant;
        this.pingStatus = pingStatus;
        this.isFromNewUser = newUser;
        this.isFirstMsgOfDay = isFirstMsgOfDay;
    }

    /**
     * Field initializers run before this body, so every field that readFromParcel skips keeps its
     * initializer value.
     */
    public MyMessage(Parcel in) {
        this.readFromParcel(in);
    }

    public long getMessageID() {
        return messageID;
    }

    public void setMessageID(long messageID) {
        this.messageID = messageID;
    }

    public String getMessageUserName() {
        return messageUserName;
    }

    public void setMessageUserName(String messageUserName) {
        this.messageUserName = messageUserName;
    }

    /**
     * The getter and setter are named FullID, but they read and write the full_id field.
     */
    public String getFullID() {
        return full_id;
    }

    public void setFullID(String full_id) {
        this.full_id = full_id;
    }

    public int getProfilePicID() {
        return profilePicID;
    }

    public void setProfilePicID(int profilePicID) {
        this.profilePicID = profilePicID;
    }

    public String getMessageBody() {
        return messageBody;
    }

    public void setMessageBody(String messageBody) {
        this.messageBody = messageBody;
    }

    /**
     * Converts the bytes to a Drawable through ImageHelper at once and keeps only the Drawable. No
     * byte array is retained.
     */
    public void setImage(byte[] image) {
        this.image = ImageHelper.byteToDrawable(image);
    }

    /**
     * Builds a new byte array from the stored Drawable on every call, through ImageHelper, instead
     * of returning cached bytes.
     */
    public byte[] getImage() {
        return ImageHelper.drawableToByteArray(image);
    }

    /**
     * Stores the caller's Drawable reference directly, with no conversion.
     */
    public void setImageDrawable(Drawable image) {
        this.image = image;
    }

    public Drawable getImageDrawable() {
        return image;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public String getGrpPingSenderUserName() {
        return grpPingSenderUserName;
    }

    public void setGrpPingSenderUserName(String grpPingSenderUserName) {
        this.grpPingSenderUserName = grpPingSenderUserName;
    }

    public String getGrpPingSenderName() {
        return grpPingSenderName;
    }

    public void setGrpPingSenderName(String grpPingSenderName) {
        this.grpPingSenderName = grpPingSenderName;
    }

    public String getMsgPostedBy() {
        return msgPostedBy;
    }

    public void setMsgPostedBy(String msgPostedBy) {
        this.msgPostedBy = msgPostedBy;
    }

    public Date getMsgPostedAt() {
        return msgPostedAt;
    }

    public void setMsgPostedAt(Date msgPostedAt) {
        this.msgPostedAt = msgPostedAt;
    }

    public long getMsgIdFromOrigin() {
        return msgIdFromOrigin;
    }

    public void setMsgIdFromOrigin(long msgIdFromOrigin) {
        this.msgIdFromOrigin = msgIdFromOrigin;
    }

    /**
     * The accessor names say MsgIdOfOrigPost, but they read and write msgIdOrigPost.
     */
    public long getMsgIdOfOrigPost() {
        return msgIdOrigPost;
    }

    public void setMsgIdOfOrigPost(long msgIdOrigPost) {
        this.msgIdOrigPost = msgIdOrigPost;
    }

    public String getReplyToMsgOf() {
        return replyToMsgOf;
    }

    public void setReplyToMsgOf(String replyToMsgOf) {
        this.replyToMsgOf = replyToMsgOf;
    }

    public String getMsgRepliedBy() {
        return msgRepliedBy;
    }

    public void setMsgRepliedBy(String msgRepliedBy) {
        this.msgRepliedBy = msgRepliedBy;
    }

    public Date getMsgRepliedAt() {
        return msgRepliedAt;
    }

    public void setMsgRepliedAt(Date msgRepliedAt) {
        this.msgRepliedAt = msgRepliedAt;
    }

    public int getMsgTypeOfMsgRepliedTo() {
        return msgTypeOfMsgRepliedTo;
    }

    public void setMsgTypeOfMsgRepliedTo(int msgTypeOfMsgRepliedTo) {
        this.msgTypeOfMsgRepliedTo = msgTypeOfMsgRepliedTo;
    }

    public String getMsgRepliedTo() {
        return msgRepliedTo;
    }

    public void setMsgRepliedTo(String msgRepliedTo) {
        this.msgRepliedTo = msgRepliedTo;
    }

    /**
     * This pair and the RepliedToName pair below are the only way to set replyByName and
     * replyToName. For that reason copy calls both setters after construction.
     */
    public String getRepliedByName() {
        return replyByName;
    }

    public void setRepliedByName(String replyByName) {
        this.replyByName = replyByName;
    }

    public String getRepliedToName() {
        return replyToName;
    }

    public void setRepliedToName(String replyToName) {
        this.replyToName = replyToName;
    }

    public Date getMessageDateTime() {
        return messageDateTime;
    }

    public void setMessageDateTime(Date MessageDateTime) {
        this.messageDateTime = MessageDateTime;
    }

    public int getMsgDirection() {
        return msgdirection;
    }

    public void setMsgDirection(int msgdirection) {
        this.msgdirection = msgdirection;
    }

    public boolean getIsImportant() {
        return this.isImportant;
    }

    public void setIsImportant(boolean isImportant) {
        this.isImportant = isImportant;
    }

    public int getPingStatus() {
        return pingStatus;
    }

    public void setPingStatus(int pingStatus) {
        this.pingStatus = pingStatus;
    }

    /**
     * Returns the boxed field as stored, which can be null if a setter or the constructor was
     * given null.
     */
    public Boolean getIsFromNewUser() { return this.isFromNewUser; }

    public void setIsFromNewUser(Boolean newUser) { this.isFromNewUser = newUser;}

    public Boolean getIsFirstMsgOfDay() { return this.isFirstMsgOfDay; }

    public void setIsFirstMsgOfDay(Boolean first) { this.isFirstMsgOfDay = first;}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // always written, even when null, so readFromParcel stays aligned
        dest.writeString(this.messageBody);
        dest.writeString(this.messageUserName);
        // With isImportant true, the byte written is 0. readFromParcel turns any byte other than 1
        // back into true, so the value round-trips.
        dest.writeByte((byte) (this.isImportant ? 0 : 1));
        // The ternary unboxes isFirstMsgOfDay. A null value throws NullPointerException here,
        // before pingStatus and the fields after it are written.
        dest.writeByte((byte) (this.isFirstMsgOfDay ? 0 : 1));
        // The order of the seven writes, String, String, byte, byte, int, long, int, must match
        // readFromParcel exactly. Parcel has no field names, so a reordering would misread every
        // value after it.
        dest.writeInt(this.pingStatus);
        dest.writeLong(this.messageID);
        dest.writeInt(this.msgdirection);
    }

    public void readFromParcel(Parcel parcel) {
        this.messageBody = parcel.readString();
        this.messageUserName = parcel.readString();
        // Only byte 1 gives false; every other value gives true. Each flag written by
        // writeToParcel is 0 or 1, so the inversion is undone exactly.
        this.isImportant = parcel.readByte() == 1 ? false : true;
        this.isFirstMsgOfDay = parcel.readByte() == 1 ? false : true;
        this.pingStatus = parcel.readInt();
        // Read as a long to match writeLong. Reading it as an int would shift the final
        // msgdirection read.
        this.messageID = parcel.readLong();
        // The last read mirrors the last write. Any field added to writeToParcel must be read here
        // at the same position.
        this.msgdirection = parcel.readInt();
    }

    /**
     * Makes a shallow copy: the Date fields and the Drawable are shared with the original, so
     * mutating a Date through one message changes the other. Fields outside the constructor's
     * parameter list stay at their defaults, apart from the two reply names set below.
     */
    public MyMessage copy(){
        MyMessage msg = new MyMessage(this.messageID, this.messageUserName, this.full_id, this.profilePicID, this.messageBody,
                this.image, this.msgType, this.grpPingSenderUserName, this.grpPingSenderName, this.msgPostedBy,
                this.msgPostedAt, this.msgIdFromOrigin, this.msgIdOrigPost, this.replyToMsgOf,
                this.msgRepliedBy, this.msgRepliedAt, this.msgTypeOfMsgRepliedTo, this.msgRepliedTo,
                this.msgdirection, this.messageDateTime, this.isImportant,
                this.pingStatus, this.isFromNewUser, this.isFirstMsgOfDay);
        // These names must be set after construction, because the all-attributes constructor has
        // no parameters for them.
        msg.setRepliedByName(this.getRepliedByName());
        msg.setRepliedToName(this.getRepliedToName());
        return msg;
    }

    @Override
    public int describeContents() {
        // Returning 0 declares that the parcelled data holds no file descriptors, which fits the
        // strings and primitives that writeToParcel writes.
        return 0;
    }



}
