/* Stand-in for the Jitsi Meet SDK (not served by any registry): the user shown in a conference. */
package org.jitsi.meet.sdk;

public class JitsiMeetUserInfo {

    private String displayName;

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    String getDisplayName() {
        return displayName;
    }
}
