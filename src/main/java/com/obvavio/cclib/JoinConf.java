/*
 * Lets the user join a video conference by code, or share an invite for it that can carry a
 * meeting date and time. Continue builds Jitsi conference options from the code through
 * ConfCallUtils and launches the Jitsi meeting screen. Send Invite assembles a text invite and
 * opens the system share chooser. The date and time labels open separate picker activities. The
 * static DatePicker and TimePicker are never added to a layout here, and their listeners write
 * into the shared calendar and the labels only when their values change. onDestroy detaches those
 * listeners. The permission callback for request 1251 records in ConfCallUtils whether every
 * permission was granted.
 */
package com.obvavio.cclib;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.jitsi.meet.sdk.JitsiMeetActivity;
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions;

public class JoinConf extends AppCompatActivity implements View.OnClickListener {

    /**
     * Holds the chosen meeting date and time, starting at the current time. Both picker listeners
     * write into it, and the invite and the picker intents read from it.
     */
    private Calendar calendar = null;
    /**
     * Becomes true once either picker reports a change; only then is the time line added to the
     * invite.
     */
    private boolean isMeetingTimeSet = false;
    /**
     * Static, so these pickers outlive this activity; onDestroy removes their listeners so they
     * stop writing into this instance's calendar and views.
     */
    public static DatePicker datePicker = null;
    public static TimePicker time = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setThemeMm(this, "smokywhite", "NoActionBar");
        setContentView(R.layout.activity_join_conf);

        CustomToolbar toolbar = (CustomToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("Join a Video Conference");
        toolbar.setOnBackPressed(this);

        ConfCallUtils.initiateConf(this);

        attachEvents();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (time != null)
            time.setOnTimeChangedListener(null);
        if (datePicker != null)
            datePicker.init(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), null);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 1251 is the request code this handler owns; any other code is passed on to the
        // superclass.
        if (requestCode == 1251) {
            // isInitiated ends true only when at least one result came back and none was denied.
            // An empty result array leaves it unchanged, because neither branch runs.
            if (grantResults.length > 0) {
                ConfCallUtils.isInitiated = true;
            }

            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    ConfCallUtils.isInitiated = false;
                    break;
                }
            }
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void attachEvents() {
        try {
            findViewById(R.id.btnContinue).setOnClickListener(this);
            findViewById(R.id.btnSendInvite).setOnClickListener(this);

            datePicker = new DatePicker(XMPPConnHelper.getXmppConnInstance().appContext);
            time = new TimePicker(XMPPConnHelper.getXmppConnInstance().appContext);
            Date now = Utils.getCurrentDateTime();
            calendar = new GregorianCalendar();
            calendar.setTime(now);

            final TextView reminderDate = (TextView) findViewById(R.id.lblReminderDate);
            final TextView reminderTime = (TextView) findViewById(R.id.lblReminderTime);

            reminderDate.setOnClickListener(this);
            reminderTime.setOnClickListener(this);

            // The picker starts from the calendar's own date, and MONTH is zero-based, the same as
            // the listener's monthOfYear.
            datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE),
                    new DatePicker.OnDateChangedListener() {
                        @Override
                        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            calendar.set(Calendar.YEAR, year);
                            calendar.set(Calendar.MONTH, monthOfYear);
                            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            // A date change refreshes both labels, because the time label is
                            // formatted from the same calendar.
                            reminderDate.setText(Utils.DateTimeToString(calendar.getTime(), "dd-MMM-yyyy"));
                            reminderTime.setText(Utils.DateTimeToAMPMString(calendar.getTime()));
                            isMeetingTimeSet = true;
                        }
                    });

            time.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    calendar.set(Calendar.MINUTE, minute);
                    // On the first change, if it comes from the time picker, the date label is
                    // filled too, so both labels show a value once a time is picked.
                    if (!isMeetingTimeSet)
                        reminderDate.setText(Utils.DateTimeToString(calendar.getTime(), "dd-MMM-yyyy"));
                    reminderTime.setText(Utils.DateTimeToAMPMString(calendar.getTime()));
                    isMeetingTimeSet = true;
                }
            });
        } catch (Exception ex) {
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnContinue: {
                String confCode = ((EditText) findViewById(R.id.confCode)).getText().toString().trim();
                // Launch and finish happen only when ConfCallUtils returns options. A null result
                // leaves the screen open and shows no message.
                if (!confCode.isEmpty()) {
                    JitsiMeetConferenceOptions options = ConfCallUtils.getConfOptions(this, confCode);
                    if(options != null)
                    {
                        JitsiMeetActivity.launch(this, options);
                        finish();
                    }
                } else {
                    showToast("Enter a Conference code");
                }
            }
            break;
            case R.id.btnSendInvite: {
                String confCode = ((EditText) findViewById(R.id.confCode)).getText().toString().trim();
                // Without a code no invite is built, and return leaves onClick at once.
                if (confCode.isEmpty()) {
                    showToast("Enter a Conference code");
                    return;
                }

                String confName = ((EditText) findViewById(R.id.confName)).getText().toString().trim();

                StringBuilder strtoSend = new StringBuilder();
                // The invite is built in this order: an optional name line, the code line, the
                // time line if a picker was used, and then joining help with a browser link that
                // ends in the code.
                if (!confName.isEmpty()) {
                    strtoSend.append(getString(R.string.confinvite_confnameprefix)).append(" ").append(confName).append("\n");
                }

                strtoSend.append(getString(R.string.confinvite_confcodeprefix)).append(" ").append(confCode);

                if (isMeetingTimeSet) {
                    // The time is passed the pattern dd-MMM-yyyy HH:mm:ss.SSSZ, which has 24-hour
                    // time, milliseconds and a zone offset, unlike the AM/PM label.
                    strtoSend.append("\n").append(getString(R.string.confinvite_timeprefix)).append(" ").append(Utils.DateTimeToString(calendar.getTime(), "dd-MMM-yyyy HH:mm:ss.SSSZ"));
                }

                strtoSend.append("\n\n")
                        .append("If this invite is received in dsynPOST or NuWay, just touch to join").append("\n")
                        .append("If you wish to join via laptop, please use this link\n").append("https://meet.jit.si").append("/").append(confCode);

                // ACTION_SEND with text/plain through createChooser lets the user pick any app
                // that can share text.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_invite_subject));
                sendIntent.putExtra(Intent.EXTRA_TEXT, strtoSend.toString());
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_txt_using)));
            }

            break;

            case R.id.lblReminderDate: {
                Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, CustomDatePicker.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("caller", this.getClass().getSimpleName());
                // The date is sent as year#month#day, with Calendar's zero-based month, so a March
                // date carries month 2.
                intent.putExtra("date", String.valueOf(calendar.get(Calendar.YEAR)) +
                        "#" + String.valueOf(calendar.get(Calendar.MONTH)) +
                        "#" + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
                startActivity(intent);
            }
            break;

            case R.id.lblReminderTime: {
                Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, CustomTimePicker.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("caller", this.getClass().getSimpleName());
                // The time is sent as hour#minute in 24-hour form, for example 14#5 for five past
                // two in the afternoon.
                intent.putExtra("time", String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)) +
                        "#" + String.valueOf(calendar.get(Calendar.MINUTE)));
                startActivity(intent);
            }

            break;
        }
    }

    /**
     * Posts the toast to the main thread, so this method can be called from any thread.
     */
    public void showToast(final String toastMsg) {
        runOnUiThread(new Runnable() {
            public void run() {
                Utils.ShowToast(toastMsg, Toast.LENGTH_SHORT);
            }
        });
    }
}
