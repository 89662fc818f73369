/*
 * Wires the call screen's buttons to call operations and sets which buttons are visible for a
 * given call state. attachCallActionEvents finds each control in the activity's layout and gives
 * it a click handler. Each handler calls the shared MessagesHelper instance or the call event
 * handler, then swaps the button's icon to match the new state. setActionButtons shows or hides
 * button groups by state, and for the in-progress state it passes on to setInCallActions to match
 * the mute and speaker icons. Both call screens call setActionButtons and then
 * attachCallActionEvents from onCreate. Exceptions in these steps are caught and dropped, so a
 * missing view or a failing call leaves the screen as it was.
 */
package com.obvavio.cclib;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class IPCallActions {
 /**
  * Each control is looked up once and gets a handler only if it is present, so a layout without a
  * given button gets no handler for it. Each handler has its own try block, so one failing click
  * does not affect the other buttons.
  */
 public static void attachCallActionEvents(final Activity activity, final String username)
 {
     try
     {
         // Looked up here but given its click handler further down, after the transfer button.
         final ImageView imgConferenceCall = activity.findViewById(R.id.imgConfCall);
         final ImageView imgExpandSection = activity.findViewById(R.id.imgIpCallExpandSection);
         final View lytProfilePic = activity.findViewById(R.id.lytProfilePic);

         if (imgExpandSection != null) {
             imgExpandSection.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View view) {
                     try {
                         // The section toggles on its current visibility. Anything other than
                         // VISIBLE, whether INVISIBLE or GONE, counts as collapsed, so the section
                         // expands and the icon changes to the collapse image.
                         if (lytProfilePic.getVisibility() != View.VISIBLE) {
                             UiActions.expand(lytProfilePic);

                             imgExpandSection.setImageResource(R.drawable.collapse_section_v3);
                         } else {
                             UiActions.collapse(lytProfilePic);

                             imgExpandSection.setImageResource(R.drawable.expand_section_v3);
                         }
                     } catch (Exception ex) {  }
                 }
             });
         }

         final ImageView imgAnswerCall = activity.findViewById(R.id.imgAnswerCall);
         if (imgAnswerCall != null) {
             imgAnswerCall.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View view) {
                     try {
                         // One answer button serves both call screens. The static isDisplayed flag
                         // of the call-over-existing screen chooses the target code, and each
                         // registered screen acts only when the target equals its own code,
                         // NEWCALLOE or IPCALL.
                         if (IPCallOverExistingScreen.isDisplayed)
                             IEventsHandlerCall.getEventHandlerInstance().IpCallAnswer("NEWCALLOE");
                         else
                             IEventsHandlerCall.getEventHandlerInstance().IpCallAnswer("IPCALL");
                     } catch (Exception ex) {  }
                 }
             });
         }

         final ImageView imgDeclineCall = activity.findViewById(R.id.imgDeclineCall);
         if (imgDeclineCall != null) {
             imgDeclineCall.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View view) {
                     try {
                         // The target is chosen the same way as for answer. On the
                         // call-over-existing screen, reject then hangs up or rejects depending on
                         // the state that screen last recorded.
                         if (IPCallOverExistingScreen.isDisplayed)
                             IEventsHandlerCall.getEventHandlerInstance().IpCallReject("NEWCALLOE");
                         else
                            IEventsHandlerCall.getEventHandlerInstance().IpCallReject("IPCALL");
                     } catch (Exception ex) {  }
                 }
             });
         }

         final ImageView imgMuteCall = activity.findViewById(R.id.imgMuteCall);
         if (imgMuteCall != null) {
             imgMuteCall.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View view) {
                     try {
                         // The toggle runs first and isMuted is read afterwards, so the icon shows
                         // the state after the toggle: the unmuted icon when not muted, the muted
                         // icon otherwise.
                         MessagesHelper.getMessageInstance().toggleMute();
                         if (!MessagesHelper.getMessageInstance().isMuted)
                         {
                             imgMuteCall.setImageResource(R.drawable.ic_call_unmuted);
                         }
                         else
                         {
                             imgMuteCall.setImageResource(R.drawable.ic_call_muted);
                         }
                     } catch (Exception ex) { }
                 }
             });
         }

         final ImageView imgSpeakerCall = activity.findViewById(R.id.imgSpeakerCall);
         if (imgSpeakerCall != null) {
             imgSpeakerCall.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View view) {
                     try {
                         MessagesHelper.getMessageInstance().toggleSpeaker();
                         // After the toggle, speaker mode on shows the handset icon and speaker
                         // mode off shows the speaker icon. setInCallActions uses the same
                         // mapping.
                         if (MessagesHelper.getMessageInstance().speakerMode) {
                             imgSpeakerCall.setImageResource(R.drawable.ic_call_handset);
                         }
                         else
                         {
                             imgSpeakerCall.setImageResource(R.drawable.ic_call_speaker);
                         }
                     } catch (Exception ex) {  }
                 }
             });
         }

         final ImageView imgTransferCall = activity.findViewById(R.id.imgTransferCall);
         if (imgTransferCall != null) {
             imgTransferCall.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View view) {
                     try {
                         // Transfer opens the contact picker in transfer mode only while the
                         // conference status is 0. Any other status makes the click do nothing.
                         if (MessagesHelper.getMessageInstance().getConfCallStatus() == 0) {
                             Intent intent = new Intent(activity, SelectContactsGridView.class);
                             intent.putExtra("src", SelectContactsGridView.INVOKE_CALLTRANSFER);
                             activity.startActivity(intent);
                         }
                     } catch (Exception ex) {  }
                 }
             });
         }

         if (imgConferenceCall != null) {
             imgConferenceCall.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View view) {
                     try {
                         // Conference takes two clicks. While the status is not 9, a click shows
                         // the ready-to-start icon and opens the contact picker in conference
                         // mode. At status 9 the click completes the three-way conference and
                         // shows the in-progress icon.
                         if (MessagesHelper.getMessageInstance().getConfCallStatus() != 9) {
                             imgConferenceCall.setImageResource(R.drawable.ic_call_conf_ready_to_start);
                             Intent intent = new Intent(activity, SelectContactsGridView.class);
                             intent.putExtra("src", SelectContactsGridView.INVOKE_CALLCONF);
                             activity.startActivity(intent);
                         }
                         else
                         {
                             MessagesHelper.getMessageInstance().completeThreeWayConf();
                             imgConferenceCall.setImageResource(R.drawable.ic_call_conf_in_progress);
                         }
                     } catch (Exception ex) {  }
                 }
             });
         }

         final ImageView imgRecordCall = activity.findViewById(R.id.imgRecordCall);
         if (imgRecordCall != null) {
             imgRecordCall.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View view) {
                     try {
                         // Recording toggles on the callBeingRecorded flag. The icon changes only
                         // when start or stop reports success, so a failed attempt keeps the old
                         // icon.
                         if (!MessagesHelper.getMessageInstance().callBeingRecorded)
                         {
                             if (MessagesHelper.getMessageInstance().startCallRecording())
                                imgRecordCall.setImageResource(R.drawable.ic_call_rec_stop);
                         }
                         else
                         {
                             if (MessagesHelper.getMessageInstance().stopCallRecording())
                                imgRecordCall.setImageResource(R.drawable.ic_call_record);
                         }
                     } catch (Exception ex) {  }
                 }
             });
         }
     } catch (Exception ex) {  }
 }

    /**
     * Maps ipCallState to button visibility. Values other than 1, 3 and 5 match no case and leave
     * every view as it was. Hidden buttons use INVISIBLE, so they keep their layout space, while
     * the two caller prefixes use GONE. The views are looked up without null checks, so a view
     * missing from the layout ends the update at that point and the exception is dropped.
     */
    public static void setActionButtons(Activity activity, int ipCallState)
    {
        try {
            final View cvAnswerCall = activity.findViewById(R.id.cvAnswerCall);
            final View cvCallHangup = activity.findViewById(R.id.cvCallHangup);

            final ImageView imgMuteCall = activity.findViewById(R.id.imgMuteCall);
            final ImageView imgSpeakerCall = activity.findViewById(R.id.imgSpeakerCall);

            final View cvCallTransfer = activity.findViewById(R.id.cvCallTransfer);
            final View cvCallConf = activity.findViewById(R.id.cvCallConf);
            final View cvCallRecord = activity.findViewById(R.id.cvCallRecord);
            final View cvCallMute = activity.findViewById(R.id.cvCallMute);
            final View cvCallSpeaker = activity.findViewById(R.id.cvCallSpeaker);
            final TextView outgoingCallPrefix = activity.findViewById(R.id.outgoingCallPrefix);
            final TextView incomingCallPrefix = activity.findViewById(R.id.incomingCallPrefix);

            switch (ipCallState) {
                // call button displays to initiate the call
                case 1:
                    // Before the call connects, only speaker and hang-up are shown, with the
                    // outgoing prefix in place of the incoming one.
                    cvCallTransfer.setVisibility(View.INVISIBLE);
                    cvCallConf.setVisibility(View.INVISIBLE);
                    cvCallRecord.setVisibility(View.INVISIBLE);
                    cvAnswerCall.setVisibility(View.INVISIBLE);

                    cvCallMute.setVisibility(View.INVISIBLE);
                    imgMuteCall.setVisibility(View.INVISIBLE);
                    cvCallSpeaker.setVisibility(View.VISIBLE);
                    imgSpeakerCall.setVisibility(View.VISIBLE);

                    cvCallHangup.setVisibility(View.VISIBLE);
                    incomingCallPrefix.setVisibility(View.GONE);
                    outgoingCallPrefix.setVisibility(View.VISIBLE);

                    break;

                case 3:
                    // Answer and hang-up are shown with the incoming prefix, and every in-call
                    // control is hidden, including mute and speaker.
                    cvCallTransfer.setVisibility(View.INVISIBLE);
                    cvCallConf.setVisibility(View.INVISIBLE);
                    cvCallRecord.setVisibility(View.INVISIBLE);
                    cvCallMute.setVisibility(View.INVISIBLE);
                    imgMuteCall.setVisibility(View.INVISIBLE);
                    cvCallSpeaker.setVisibility(View.INVISIBLE);
                    imgSpeakerCall.setVisibility(View.INVISIBLE);
                    cvAnswerCall.setVisibility(View.VISIBLE);
                    cvCallHangup.setVisibility(View.VISIBLE);
                    incomingCallPrefix.setVisibility(View.VISIBLE);
                    outgoingCallPrefix.setVisibility(View.GONE);

                    break;

                // call is in progress - need to display all the options now
                case 5:

                    // Transfer and conference are hidden when this side placed the call. Otherwise
                    // they are shown only when the other party's contact record has contactType 1.
                    // When neither applies, they keep the visibility set by the earlier state.
                    if (MessagesHelper.getMessageInstance().isInitiatedByMe) {
                        // this should appear only for 1-to-1 and not for group-chat
                        cvCallTransfer.setVisibility(View.INVISIBLE);
                        cvCallConf.setVisibility(View.INVISIBLE);
                    } else {
                        MyContact mContact = MessagesHelper.getMessageInstance().getContact(MessagesHelper.getMessageInstance().currCallInfo.userName);
                        if (mContact != null && mContact.contactType == 1) {
                            cvCallTransfer.setVisibility(View.VISIBLE);
                            cvCallConf.setVisibility(View.VISIBLE);
                        }
                    }

                    cvCallRecord.setVisibility(View.VISIBLE);

                    cvAnswerCall.setVisibility(View.INVISIBLE);
                    cvCallHangup.setVisibility(View.VISIBLE);

                    cvCallSpeaker.setVisibility(View.VISIBLE);
                    incomingCallPrefix.setVisibility(View.GONE);
                    outgoingCallPrefix.setVisibility(View.GONE);

                    // Mute and speaker are shown here with icons that match the current isMuted
                    // and speakerMode flags, not whatever the icons showed before.
                    setInCallActions(activity);

                    break;
            }
        } catch (Exception ex) { }
    }

    /**
     * Shows the mute and speaker buttons and chooses their icons from the shared isMuted and
     * speakerMode flags. It uses the same icon mapping as the click handlers, so the icons agree
     * however the state was reached.
     */
    public static void setInCallActions(Activity activity)
    {
        final View cvCallMute = activity.findViewById(R.id.cvCallMute);
        final View cvCallSpeaker = activity.findViewById(R.id.cvCallSpeaker);

        final ImageView imgMuteCall = activity.findViewById(R.id.imgMuteCall);
        final ImageView imgSpeakerCall = activity.findViewById(R.id.imgSpeakerCall);

        try
        {
            cvCallMute.setVisibility(View.VISIBLE);
            cvCallSpeaker.setVisibility(View.VISIBLE);

            if (MessagesHelper.getMessageInstance().isMuted)
            {
                imgMuteCall.setImageResource(R.drawable.ic_call_muted);
                imgMuteCall.setVisibility(View.VISIBLE);
            }
            else
            {
                imgMuteCall.setImageResource(R.drawable.ic_call_unmuted);
                imgMuteCall.setVisibility(View.VISIBLE);
            }

            if (MessagesHelper.getMessageInstance().speakerMode)
            {
                imgSpeakerCall.setImageResource(R.drawable.ic_call_handset);
                imgSpeakerCall.setVisibility(View.VISIBLE);
            }
            else
            {
                imgSpeakerCall.setImageResource(R.drawable.ic_call_speaker);
                imgSpeakerCall.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) { }
    }
}
