/*
 * Prepares Jitsi Meet conference calls. initiateConf registers process-wide default options
 * pointing at the public server. getConfPermisssions asks for storage, network, microphone and
 * camera permissions. getConfOptions ties the two together: it applies the defaults on first use,
 * checks the permissions, and builds per-room options carrying the user's display name. The static
 * isInitiated flag is the shared state that lets later calls skip re-registering the defaults.
 */
package com.obvavio.cclib;

import android.Manifest;
import android.app.Activity;
import android.os.Build;

import java.net.MalformedURLException;
import java.net.URL;

import org.jitsi.meet.sdk.JitsiMeet;
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions;
import org.jitsi.meet.sdk.JitsiMeetUserInfo;

public class ConfCallUtils {

    public static final String URL = "https://meet.jit.si";
    /**
     * Set to true only after setDefaultConferenceOptions returns, and never reset in this class,
     * so later getConfOptions calls go straight to building room options.
     */
    public static boolean isInitiated = false;

    public static void initiateConf(Activity theActivityParam) {
        URL serverURL;
        try {
            serverURL = new URL(URL);
            // Per-room options built later inherit this server URL and the disabled welcome page,
            // which is why getConfOptions only sets the room, media flags and user info.
            JitsiMeetConferenceOptions defaultOptions
                    = new JitsiMeetConferenceOptions.Builder()
                    .setServerURL(serverURL)
                    .setWelcomePageEnabled(false)
                    .build();
            JitsiMeet.setDefaultConferenceOptions(defaultOptions);
            isInitiated = true;
            return;
        }
        catch (MalformedURLException e) {
            throw new RuntimeException("Invalid server URL!");
        }
        catch (Exception e) {
            throw new RuntimeException("Unable to Initiate Default Conf!");
        }
    }

    public static void getConfPermisssions(Activity theActivityParam) {
        // Runtime permission requests exist only from API 23 (M); on older releases this method
        // does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.INTERNET, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
            boolean havePermissions = Utils.hasPermissions(theActivityParam.getApplicationContext(), permissions);
            if (!havePermissions) {
                // Request code handed to Utils.askForPermissions together with the localised
                // explanation text.
                int permissionRequestCode = 1251;
                String message = theActivityParam.getApplicationContext().getResources().getString(R.string.lbl_join_conf_permissions);
                Utils.askForPermissions(theActivityParam, permissions, permissionRequestCode, message);
            }
        }
    }
		
	/**
	 * Returns options for room theURLParam, or null when permissions are missing or any step
	 * throws. When permissions are missing, a permission request is started instead. A null
	 * profile or a failed initiateConf also ends in null, so callers must check for it before
	 * joining.
	 */
	public static JitsiMeetConferenceOptions getConfOptions(Activity theActivityParam, String theURLParam) {
		
		String clientName = null;
		JitsiMeetUserInfo jitsiMeetUserInfo = null;
		JitsiMeetConferenceOptions options = null;

		try {
            // Lazy registration of the defaults, so callers need not call initiateConf first.
            if (!isInitiated) {
                initiateConf(theActivityParam);
            }
            String[] permission = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.INTERNET, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
            boolean havePermissions = Utils.hasPermissions(theActivityParam.getApplicationContext(), permission);
            if (havePermissions) {

                jitsiMeetUserInfo = new JitsiMeetUserInfo();
                MyProfile theMyProfile = MessagesHelper.getMessageInstance().getMyProfile();
                clientName = theMyProfile.memberName;
                jitsiMeetUserInfo.setDisplayName(clientName);

                // The participant joins with camera and microphone both muted, while audio-only
                // mode stays off.
                options = new JitsiMeetConferenceOptions.Builder()
                        .setRoom(theURLParam)
                        .setVideoMuted(true)
                        .setAudioMuted(true)
                        .setAudioOnly(false)
                        .setUserInfo(jitsiMeetUserInfo)
                        .build();

            } else {
                getConfPermisssions(theActivityParam);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return options;
	}
}
