package com.obvavio.cclib;

public class MediaDisplayAttributes {
    public String path;
    public String sender;
    public String dateTime;
    public boolean loadedInView;
    public String senderName=null;

    /**
     * loadedInView always starts false for a new instance. senderName may be passed as null.
     */
    public MediaDisplayAttributes(String path, String sender, String senderName, String dateTime) {
        this.path = path;
        this.sender = sender;
        this.senderName = senderName;
        this.dateTime = dateTime;
        loadedInView = false;
    }
}
