/* Stand-in for the Jitsi Meet SDK (not served by any registry): there is no conference engine here; the screen
 * opens for the room it was given, shows it and who joins, and can be left. */
package org.jitsi.meet.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class JitsiMeetActivity extends Activity {

    static final String EXTRA_ROOM = "org.jitsi.meet.sdk.ROOM";
    static final String EXTRA_SERVER_URL = "org.jitsi.meet.sdk.SERVER_URL";
    static final String EXTRA_DISPLAY_NAME = "org.jitsi.meet.sdk.DISPLAY_NAME";
    static final String EXTRA_AUDIO_MUTED = "org.jitsi.meet.sdk.AUDIO_MUTED";
    static final String EXTRA_VIDEO_MUTED = "org.jitsi.meet.sdk.VIDEO_MUTED";
    static final String EXTRA_AUDIO_ONLY = "org.jitsi.meet.sdk.AUDIO_ONLY";

    /** Options left unset are taken from the defaults given to JitsiMeet. */
    public static void launch(Context context, JitsiMeetConferenceOptions options) {
        JitsiMeetConferenceOptions defaults = JitsiMeet.getDefaultConferenceOptions();
        String room = options.room;
        String server = options.serverURL != null ? options.serverURL.toString()
                : defaults != null && defaults.serverURL != null ? defaults.serverURL.toString() : null;
        // A room given as a full address carries its own server.
        if (room != null && room.contains("://")) {
            String address = room;
            while (address.endsWith("/")) address = address.substring(0, address.length() - 1);
            int cut = address.lastIndexOf('/');
            if (cut > address.indexOf("://") + 2) {
                server = address.substring(0, cut);
                room = address.substring(cut + 1);
            }
        }
        JitsiMeetUserInfo user = options.userInfo != null ? options.userInfo
                : defaults != null ? defaults.userInfo : null;

        Intent intent = new Intent(context, JitsiMeetActivity.class);
        intent.putExtra(EXTRA_ROOM, room);
        intent.putExtra(EXTRA_SERVER_URL, server);
        intent.putExtra(EXTRA_DISPLAY_NAME, user != null ? user.getDisplayName() : null);
        intent.putExtra(EXTRA_AUDIO_MUTED, flag(options.audioMuted, defaults != null ? defaults.audioMuted : null));
        intent.putExtra(EXTRA_VIDEO_MUTED, flag(options.videoMuted, defaults != null ? defaults.videoMuted : null));
        intent.putExtra(EXTRA_AUDIO_ONLY, flag(options.audioOnly, defaults != null ? defaults.audioOnly : null));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static boolean flag(Boolean value, Boolean fallback) {
        if (value != null) return value;
        return fallback != null && fallback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String room = intent.getStringExtra(EXTRA_ROOM);
        String server = intent.getStringExtra(EXTRA_SERVER_URL);
        String name = intent.getStringExtra(EXTRA_DISPLAY_NAME);
        boolean audioOnly = intent.getBooleanExtra(EXTRA_AUDIO_ONLY, false);

        StringBuilder text = new StringBuilder();
        text.append("Room: ").append(room != null ? room : "");
        if (server != null) text.append("\nServer: ").append(server);
        text.append("\nYou: ").append(name != null ? name : "");
        text.append("\nAudio: ").append(intent.getBooleanExtra(EXTRA_AUDIO_MUTED, false) ? "muted" : "on");
        text.append("\nVideo: ").append(audioOnly ? "audio only"
                : intent.getBooleanExtra(EXTRA_VIDEO_MUTED, false) ? "muted" : "on");

        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        TextView info = new TextView(this);
        info.setText(text);
        info.setTextSize(18);
        layout.addView(info, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        Button leave = new Button(this);
        leave.setText("Leave");
        leave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(leave, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(layout);
        if (room != null) setTitle(room);
    }
}
