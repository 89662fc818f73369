package com.obvavio.cclib.ops;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.view.KeyEvent;

import com.obvavio.cclib.XMPPConnHelper;

import org.sipdroid.media.RtpStreamReceiver;

/**
 * Observes content changes and forwards changes in voice-call volume to RtpStreamReceiver.
 */
public class VolChangeContentObserver extends ContentObserver {

    public VolChangeContentObserver(Handler handler, Context context) {
        super(handler);
        this.context = context;

        if (XMPPConnHelper.getXmppConnInstance().appContext == null) {
            XMPPConnHelper.getXmppConnInstance().appContext = context;
        }
    }

    @Override
    public boolean deliverSelfNotifications() {
        return true;
    }

    private  Context context;
    /**
     * Starts at 0, so the first change counts as a rise unless the volume is still 0.
     */
    private int oldVol;

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);

        if (!selfChange) {
            try {
                AudioManager audio = (AudioManager) XMPPConnHelper.getXmppConnInstance().appContext.
                        getSystemService(Context.AUDIO_SERVICE);
                    if (audio == null) return;
                    int newVol = audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                        // A rise passes 24, and a fall or no change passes 25. The second argument
                        // is true only on a fall.
                        RtpStreamReceiver.adjust(newVol > oldVol ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN,
                                newVol < oldVol, false);

                    // Kept so the next change is compared with this volume.
                    oldVol = newVol;
            } catch (Exception ex) {
            }
        }
    }
}
