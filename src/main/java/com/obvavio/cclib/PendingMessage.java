/*
 * Holds one outgoing message with its recipient's contact type, contact status, ping status and a
 * skip counter, plus flags for FCM delivery, for a first message to a contact, and for whether it
 * has been processed.
 */
package com.obvavio.cclib;

public class PendingMessage {


    private MyMessage message;
    private int contactType;
    /**
     * Starts at -1, while the other int fields start at 0 until a setter runs.
     */
    private int contactStatus = -1;
    private int pingStatus;
    public boolean isSentByFCM;
    public boolean isFirstMessageToContact;
    /**
     * Only stored and returned here; how it is counted is left to the caller.
     */
    private int skipCounter = 0;
    private boolean isProcessed;

    public MyMessage getMessage() {
        return message;
    }

    public void setMessage(MyMessage message) {
        this.message = message;
    }

    public int getContactType() {
        return contactType;
    }

    public void setContactType(int contactType) {
        this.contactType = contactType;
    }

    public int getContactStatus() {
        return contactStatus;
    }

    public void setContactStatus(int contactStatus) {
        this.contactStatus = contactStatus;
    }

    public int getPingStatus() {
        return pingStatus;
    }

    public void setPingStatus(int pingStatus) {
        this.pingStatus = pingStatus;
    }

    public int getSkipCounter() {
        return skipCounter;
    }

    public void setSkipCounter(int skipCounter) {
        this.skipCounter = skipCounter;
    }

    public boolean isProcessed() {
        return isProcessed;
    }

    public void setProcessed(boolean processed) {
        isProcessed = processed;
    }
}
