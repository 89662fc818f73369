/* Stand-in for the Jitsi Meet SDK (not served by any registry): what a conference is opened with. */
package org.jitsi.meet.sdk;

import java.net.URL;

public class JitsiMeetConferenceOptions {

    URL serverURL;
    String room;
    JitsiMeetUserInfo userInfo;
    Boolean audioMuted;
    Boolean videoMuted;
    Boolean audioOnly;
    Boolean welcomePageEnabled;

    JitsiMeetConferenceOptions() {
    }

    public static class Builder {

        private final JitsiMeetConferenceOptions options = new JitsiMeetConferenceOptions();

        public Builder setServerURL(URL serverURL) {
            options.serverURL = serverURL;
            return this;
        }

        public Builder setRoom(String room) {
            options.room = room;
            return this;
        }

        public Builder setUserInfo(JitsiMeetUserInfo userInfo) {
            options.userInfo = userInfo;
            return this;
        }

        public Builder setAudioMuted(boolean muted) {
            options.audioMuted = muted;
            return this;
        }

        public Builder setVideoMuted(boolean muted) {
            options.videoMuted = muted;
            return this;
        }

        public Builder setAudioOnly(boolean audioOnly) {
            options.audioOnly = audioOnly;
            return this;
        }

        public Builder setWelcomePageEnabled(boolean enabled) {
            options.welcomePageEnabled = enabled;
            return this;
        }

        public JitsiMeetConferenceOptions build() {
            JitsiMeetConferenceOptions built = new JitsiMeetConferenceOptions();
            built.serverURL = options.serverURL;
            built.room = options.room;
            built.userInfo = options.userInfo;
            built.audioMuted = options.audioMuted;
            built.videoMuted = options.videoMuted;
            built.audioOnly = options.audioOnly;
            built.welcomePageEnabled = options.welcomePageEnabled;
            return built;
        }
    }
}
