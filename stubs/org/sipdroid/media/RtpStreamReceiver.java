/* Stand-in for the SIP phone library (not served by any registry): speaker mode and volume keys of the call audio. */
package org.sipdroid.media;

import android.content.Context;
import android.media.AudioManager;

import org.sipdroid.sipua.ui.Receiver;

public class RtpStreamReceiver {

    /** AudioManager.MODE_NORMAL is the loudspeaker, MODE_IN_CALL the earpiece. */
    public static int speakermode = AudioManager.MODE_IN_CALL;

    /**
     * 24 (volume up) raises; 25 with down set lowers; 25 without it is no change. On the loudspeaker the call
     * plays on the music stream, so the step is passed on to it; on the earpiece the voice-call stream the key
     * already changed is the call's own, so nothing more is done (changing it again would feed back).
     */
    public static void adjust(int keyCode, boolean down, boolean x) {
        Context context = Receiver.mContext;
        if (context == null) return;
        if (Receiver.call_state != 3 && Receiver.call_state != 4) return;
        if (speakermode != AudioManager.MODE_NORMAL) return;
        int direction;
        if (keyCode == 24) direction = AudioManager.ADJUST_RAISE;
        else if (keyCode == 25 && down) direction = AudioManager.ADJUST_LOWER;
        else return;
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio != null) audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, 0);
    }
}
