/*
 * Shows a due reminder over the lock screen and, when asked, plays the alarm sound for a limited
 * time. It takes the request code, text and play flag from the launching intent, and re-reads them
 * when a new intent arrives. Dismiss stops the timer, tells Utils to dismiss the reminder and
 * clears the shared text. Snooze stops the sound and re-arms the same request code five minutes
 * ahead. While reminder text is set, leaving the screen by pause or Back posts a reminder
 * notification.
 */
package com.obvavio.cclib;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.Timer;

public class ShowReminder extends AppCompatActivity {
    public static final int REMINDER_REQ_CODE = 85783052;
    /**
     * Shared by every instance, so a second launch reuses or resets the player already ringing.
     */
    public static MediaPlayer reminderMediaPlayer = null;
    public static String txtReminder;
    /**
     * Holds the five-minute auto-dismiss task. It is cancelled and nulled by both Dismiss and
     * Snooze.
     */
    private static Timer tmrReminderDuration;
    /**
     * Stays -1 when the intent carries no REQCODE extra.
     */
    private int alarmReqCode = -1;
    private boolean snooze = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The two window flags are distinct bits, so adding them gives the same value as
            // OR-ing them.
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED + WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            Utils.setThemeMm(this, "default", "Transparent");
            setContentView(R.layout.activity_show_reminder);
            getSupportActionBar().hide();
        } catch (Exception ignore) {
        }
        // Runs even if the window and layout setup above failed.
        onActivityLaunch();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed so that onActivityLaunch reads the new reminder's extras rather than
        // the first intent's.
        setIntent(intent);
        onActivityLaunch();
    }

    @Override
    protected void onPause() {
        showNotification();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        showNotification();
        super.onBackPressed();
    }

    private void onActivityLaunch() {
        try {
            // Extract data included in the Intent
            Bundle extras = getIntent().getExtras();
            int playSound;
            String msgToShow = null;
            if (extras != null) {
                alarmReqCode = extras.getInt("REQCODE", -1);
                msgToShow = extras.getString("TEXT");
                playSound = extras.getInt("PLAY", 0);
                if (msgToShow != null) {
                    TextView tvReminder = (TextView) findViewById(R.id.txtReminder);
                    tvReminder.setText(msgToShow);
                    txtReminder = msgToShow;
                    // Sound plays only when PLAY is exactly 1. The default of 0, or any other
                    // value, shows the text silently.
                    if (playSound == 1) {
                        if (reminderMediaPlayer == null) {
                            reminderMediaPlayer = new MediaPlayer();
                        }
                        try {
                            // reset puts a reused player back into its idle state so it can accept
                            // a new data source.
                            reminderMediaPlayer.reset();
                            reminderMediaPlayer.setDataSource(XMPPConnHelper.getXmppConnInstance().appContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                            reminderMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                            reminderMediaPlayer.prepare();
                            reminderMediaPlayer.start();
                            tmrReminderDuration = new Timer();
                            // Schedules the task from Utils for 300000 ms after the sound starts,
                            // passing this reminder's request code.
                            tmrReminderDuration.schedule(Utils.getTimerTaskForDismiss(alarmReqCode), 300000); // Play for 5 minutes
                        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException ignore) {
                        }
                    }
                }
            }
            // Both buttons are wired even when the intent had no extras.
            findViewById(R.id.btnDismiss).setOnClickListener(new View.OnClickListener() {
                                                                 @Override
                                                                 public void onClick(View view) {
                                                                     try {
                                                                         if (tmrReminderDuration != null) {
                                                                             tmrReminderDuration.cancel();
                                                                         }
                                                                         tmrReminderDuration = null;
                                                                         Utils.dismissReminder(alarmReqCode);
                                                                         // Clearing the shared text stops the notification
                                                                         // that onPause would otherwise post as this activity
                                                                         // finishes.
                                                                         txtReminder = null;
                                                                         finish();
                                                                     } catch (Exception ignore) {
                                                                     }
                                                                 }
                                                             }
            );
            findViewById(R.id.btnSnooze).setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View view) {
                                                                    try {
                                                                        if (!snooze) {
                                                                            snooze = true;
                                                                            if (reminderMediaPlayer != null) {
                                                                                reminderMediaPlayer.stop();
                                                                                reminderMediaPlayer.release();
                                                                            }
                                                                            // The player is nulled after release so the next
                                                                            // sounding reminder builds a fresh one.
                                                                            reminderMediaPlayer = null;
                                                                            if (tmrReminderDuration != null) {
                                                                                tmrReminderDuration.cancel();
                                                                            }
                                                                            tmrReminderDuration = null;
                                                                            // Re-arms the alarm under the same request code with
                                                                            // the shared reminder text, then posts the
                                                                            // notification before closing.
                                                                            setupSnooze(txtReminder);
                                                                            showNotification();
                                                                            snooze = false;
                                                                            finish();
                                                                        }
                                                                    } catch (IllegalStateException ignore) {
                                                                    }
                                                                }
                                                            }
            );
        } catch (Exception ignore) {
        }
    } // End onActivityLaunch

    private void setupSnooze(String msgToShow) {
        try {
            // The new trigger time is now plus 300000 ms, five minutes later. An alarm snoozed at
            // 10:00:00 fires again at 10:05:00.
            Utils.setupReminderAlarm(alarmReqCode, msgToShow, System.currentTimeMillis() + 300000);
        } catch (Exception ignore) {
        }
    }

    // Show notification
    private void showNotification() {
        try {
            // txtReminder is static. It stays set once any reminder text was shown, even across
            // instances, until Dismiss clears it.
            if (txtReminder != null) {
                Utils.showReminderNotification(alarmReqCode);
            }
        } catch (Exception ignore) {
        }
    }
}
