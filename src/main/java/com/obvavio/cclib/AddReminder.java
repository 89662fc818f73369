/*
 * Lets the user write a reminder for themselves or for a contact, with a date and time held in one
 * Calendar. onCreate resolves the recipient from the "username" extra and, when that works,
 * attachEvents creates the public static date and time pickers. Their change listeners update the
 * calendar and the two labels, and tapping a label opens CustomDatePicker or CustomTimePicker with
 * the current value. The set button calls createReminder, which stores the reminder through
 * setReminderDetails. Another user's reminder also updates the chat row and is queued and sent as
 * a pending message; the user may keep a copy for themselves. onDestroy detaches the listeners
 * only while the static pickers still belong to this instance.
 */
package com.obvavio.cclib;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class AddReminder extends AppCompatActivity implements View.OnClickListener {

    /**
     * Public static pickers replaced by each attachEvents call; their listeners write into this
     * instance's calendar and labels.
     */
    public static TimePicker time;
    public static DatePicker datePicker;
    private Calendar calendar;
    /**
     * This instance's own pickers, kept so onDestroy can tell whether the static fields still
     * point at them.
     */
    private DatePicker ownDatePicker;
    private TimePicker ownTime;

    /**
     * Target of the reminder; contactType stays 0 and jid and displayName stay null when the
     * contact lookup fails.
     */
    private class Recipient {
        public String userName;
        public String jid;
        public String displayName;
        public int contactType;
    }

    private Recipient recipient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        Utils.setThemeMm(this, "smokywhite", "Dialog");

        setContentView(R.layout.activity_add_reminder);
        try {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                recipient = new Recipient();
                // A missing username throws at the equalsIgnoreCase call below; the catch prints
                // it and attachEvents is never reached.
                String recipUname = bundle.getString("username");
                CheckBox chkAddReminderForMe = (CheckBox) findViewById(R.id.chkAddReminderForMe);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    chkAddReminderForMe.setTextColor(ContextCompat.getColor(this, R.color.black));
                    chkAddReminderForMe.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
                }
                // The comparison ignores case, so a username that differs from the user's own only
                // in case counts as a self reminder.
                if (recipUname.equalsIgnoreCase(MessagesHelper.getMessageInstance().getMyUserName())) {
                    // adding reminder for self
                    recipient.userName = recipUname;
                    recipient.displayName = MessagesHelper.getMessageInstance().getMyProfile().getDisplayName();
                    recipient.jid = MessagesHelper.getMessageInstance().getMyProfile().full_ID;
                    recipient.contactType = MyContactServerVer.CONTACT_INDIVIDUAL;
                    // hide the check box
                    try {
                        chkAddReminderForMe.setVisibility(View.GONE);
                    } catch (Exception ex) {}
                }
                else {
                    recipient.userName = recipUname;
                    // For another user the details come from the contact list; userName is set
                    // even if the lookup returns null.
                    MyContact contact = MessagesHelper.getMessageInstance().getContact(recipUname);
                    if (contact != null) {
                        recipient.displayName = contact.displayName;
                        recipient.jid = contact.jFullID;
                        recipient.contactType = contact.contactType;
                    }
                }
                if (recipient.userName != null) {
                    attachEvents();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Another AddReminder may have replaced the static pickers. Listeners are cleared only on
        // pickers this instance created, so a newer screen keeps its own. Passing null to init
        // removes the date listener.
        if (ownDatePicker != null && datePicker == ownDatePicker) {
            datePicker.init(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), null);
        }
        if (ownTime != null && time == ownTime) {
            time.setOnTimeChangedListener(null);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        try {
            Intent intent;
            int id = v.getId();
            // The set button saves the reminder; the two labels open picker screens seeded from
            // the calendar.
            if (id == R.id.btnSet) {
                createReminder();
            }
            else if (id == R.id.lblReminderDate) {
                intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, CustomDatePicker.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("caller", this.getClass().getSimpleName());
                // Sent as year#month#day with Calendar's zero-based month, so March goes out as 2.
                intent.putExtra("date",
                        String.valueOf(calendar.get(Calendar.YEAR)) + "#" +
                                String.valueOf(calendar.get(Calendar.MONTH)) + "#" +
                                String.valueOf(calendar.get(Calendar.DAY_OF_MONTH))
                );
                startActivity(intent);
            }
            else if (id == R.id.lblReminderTime) {
                intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, CustomTimePicker.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("caller", this.getClass().getSimpleName());
                // Sent as hour#minute in 24-hour form without zero padding, so 2:05 PM becomes
                // "14#5".
                intent.putExtra("time",
                        String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)) + "#" +
                                String.valueOf(calendar.get(Calendar.MINUTE))
                );
                startActivity(intent);
            }
        } catch (Exception ex) {}
    }

    /**
     * Must run before any click, because onClick and createReminder use calendar and the labels it
     * sets up. Any exception is ignored, leaving the screen without handlers.
     */
    private void attachEvents() {
        try {
            TextView lbl = (TextView) findViewById(R.id.txtContactName);
            if (lbl != null) {
                lbl.setText(recipient.displayName);
            }

            // New pickers are created on the application context and stored in the static fields,
            // replacing any earlier ones.
            datePicker = new DatePicker(XMPPConnHelper.getXmppConnInstance().appContext);
            time = new TimePicker(XMPPConnHelper.getXmppConnInstance().appContext);
            ownDatePicker = datePicker;
            ownTime = time;

            // The calendar starts at the current date and time; later edits change only the fields
            // a picker reports.
            Date dt = Utils.getCurrentDateTime();
            calendar = new GregorianCalendar();
            calendar.setTime(dt);

            final TextView reminderDate = (TextView) findViewById(R.id.lblReminderDate);
            final TextView reminderTime = (TextView) findViewById(R.id.lblReminderTime);

            reminderDate.setOnClickListener(this);
            datePicker.init(
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH),
                    new DatePicker.OnDateChangedListener() {
                        @Override
                        public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth) {
                            // Only year, month and day change, so a time already chosen is kept.
                            calendar.set(Calendar.YEAR, year);
                            calendar.set(Calendar.MONTH, month);
                            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            reminderDate.setText(Utils.DateTimeToString(
                                    calendar.getTime(),
                                    "dd-MMM-yy"
                            ));
                        }
                    }
            );
            time.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                    // Seconds are not reset, so they stay at the value taken when the calendar was
                    // first set.
                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    calendar.set(Calendar.MINUTE, minute);

                    reminderTime.setText(Utils.DateTimeToAMPMString(calendar.getTime()));
                }
            });

            reminderTime.setOnClickListener(this);
            findViewById(R.id.btnSet).setOnClickListener(this);

            reminderDate.setText(Utils.DateTimeToString(
                    calendar.getTime(),
                    "dd-MMM-yy"
            ));
            reminderTime.setText(Utils.DateTimeToAMPMString(calendar.getTime()));
        } catch (Exception ignore) {}
    }

    /**
     * Rejects empty or whitespace-only text with a toast and keeps the screen open. Otherwise it
     * saves the reminder and then finishes.
     */
    private void createReminder() {
        EditText editText = (EditText) findViewById(R.id.txtReminder);
        String reminder = null;
        if (editText != null) {
            reminder = editText.getText().toString();
        }
        if (reminder != null && reminder.trim().length() != 0) {
            // forSelf is decided from the recipient set in onCreate, before the optional self copy
            // below changes it.
            boolean forSelf = recipient.userName.equalsIgnoreCase(MessagesHelper.getMessageInstance().getMyUserName());
            boolean created = setReminderDetails(reminder, forSelf);
            // The self copy is added only after the contact's reminder was stored, and only when
            // the box is ticked.
            if (!forSelf && created) {
                CheckBox chkAddReminderForMe = (CheckBox) findViewById(R.id.chkAddReminderForMe);
                if (chkAddReminderForMe.isChecked()) {
                    // adding reminder for self
                    recipient.userName = MessagesHelper.getMessageInstance().getMyUserName();
                    recipient.displayName = MessagesHelper.getMessageInstance().getMyProfile().getDisplayName();
                    recipient.jid = MessagesHelper.getMessageInstance().getMyProfile().full_ID;
                    recipient.contactType = MyContactServerVer.CONTACT_INDIVIDUAL;
                    setReminderDetails(reminder, true);
                }
            }
            finish();
        }
        else {
            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Missing : A title for the Reminder");
        }
    }

    /**
     * Inserts the reminder message into the database and returns true only when the insert yields
     * an id above 0. A failed insert does nothing more.
     */
    private boolean setReminderDetails(String forText, boolean forSelf) {
        boolean created = false;
        // message body: reminder text, "###" separator, then the reminder date-time
        String regMsg = forText + "###" + Utils.DateTimeToString(calendar.getTime(), "dd-MM-yyyy HH-mm-ss");
        MyMessage msg = new MyMessage(-1L, recipient.userName, recipient.jid,
                1, regMsg, null, MyMessage.MSG_TYPE_REMINDER,
                recipient.userName, null, null, null, -1L, -1L,
                null, null, null, -1, null,
                1, Utils.getCurrentDateTime(),
                false, MyMessage.MSG_TYPE_STATUS_OUTBOX, Boolean.valueOf(false), Boolean.valueOf(false));
        long messageId = DbHelper.getDbHelperInstance().insertDataInUserMessages(msg);
        if (messageId > 0) {
            // Both the message id and the origin id take the new database id before the message is
            // used below.
            msg.setMessageID(messageId);
            msg.setMsgIdFromOrigin(messageId);
            if (forSelf) {
                // A self reminder is only handed to addReminder; it is not added to a chat row or
                // sent.
                MessagesHelper.getMessageInstance().addReminder(messageId, msg.getMessageBody());
            }
            else {
                // For another user the chat list entry is created or brought up to date so the
                // reminder shows as the latest message.
                RowItem rItem = MessagesHelper.getMessageInstance().getChatRow(recipient.userName);
                // adding/updating ChatRow
                if (rItem == null) {
                    // new ChatRow
                    MessagesHelper.getMessageInstance().addChatRow(
                            recipient.userName,
                            msg.getMessageID(),
                            msg.getMsgType(),
                            msg.getMessageBody(),
                            msg.getMessageDateTime(),
                            msg.getMsgDirection(),
                            msg.getPingStatus()
                    );
                }
                else {
                    // existing ChatRow
                    String message = MessagesHelper.getMessageInstance().getLastMsgText(
                            msg.getMsgType(),
                            msg.getMessageBody(),
                            msg.msgdirection);
                    rItem.setMessageID(msg.getMessageID());
                    rItem.setMsgDirection(msg.getMsgDirection());
                    rItem.setLastMsg(message);
                    rItem.setLastMsgDate(msg.getMessageDateTime());
                    rItem.setPingStatus(msg.getPingStatus());
                    // The row is not shown in bold because the message is outgoing.
                    rItem.setBoldDisplay(false);
                }
                // Fires the message event so views listening for the recipient's messages pick up
                // the new message.
                EventsHandler.getEventHandlerInstance().invokeTextMessageIncomingEvent(msg, recipient.userName);
                PendingMessage pendingMessage = new PendingMessage();
                pendingMessage.setMessage(msg);
                pendingMessage.setContactType(recipient.contactType);
                pendingMessage.setPingStatus(msg.getPingStatus());
                // The new pending message starts with a skip counter of 0 and the recipient's
                // contact type.
                pendingMessage.setSkipCounter(0);

                MessagesHelper.getMessageInstance().addPendingMsg(pendingMessage);
                // send pending messages
                XMPPConnHelper.getXmppConnInstance().sendPendingMessages(
                        null,
                        MyMessage.PENDING_ALL_EXCEPT_RECEIPTS,
                        1);
            }
            created = true;
        }
        return created;
    }
}
