/*
 * Sends free-text feedback to a fixed receiver account. onCreate starts a thread that looks the
 * account up in local contacts and, failing that, on the server, then adds the server record to
 * local contacts. The Send button starts a second thread that sends the text as a ping prefixed
 * with "User feedback:". That thread posts its toasts and finish() to the main thread.
 * contactToSendSuggestion is shared between the two threads; if Send is pressed before the lookup
 * sets it, the offline toast is shown.
 */
package com.obvavio.cclib;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class SendSuggestion extends AppCompatActivity
{
    /**
     * User name of the feedback receiver, used for the local lookup, the server search by
     * "Username" and as the ping target.
     */
    public final static String FEEDBACK_RECEIVER = "5550100000";

    /**
     * volatile so that the value written by the lookup thread is visible to the send thread.
     */
    private volatile MyContact contactToSendSuggestion;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            setContentView(R.layout.activity_send_suggestion);

            Thread searcher = new Thread()
            {
                public void run()
                {
                    try
                    {
                        // Look up contact record...
                        contactToSendSuggestion = MessagesHelper.getMessageInstance().getContact(FEEDBACK_RECEIVER);
                        if (contactToSendSuggestion == null)
                        {
                            // Try to fetch details from server...
                            ArrayList<MyContact> serverSearchResultsList = Utils.searchGlobalContacts("Username", FEEDBACK_RECEIVER, "", false);
                            // Only the first server result is used. A null list throws, the catch
                            // swallows it, and the field stays null.
                            if (serverSearchResultsList.size() > 0)
                            {
                                contactToSendSuggestion = serverSearchResultsList.get(0);
                                MessagesHelper.getMessageInstance().addContact(contactToSendSuggestion);
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                    }
                }
            };
            searcher.start();

            Button btnSendFeedback = (Button) findViewById(R.id.btnSend);
            btnSendFeedback.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        EditText txtSendFeedback = (EditText) findViewById(R.id.txtSendFeedback);
                        final String message = txtSendFeedback.getText().toString();
                        // Blank text returns without any toast.
                        if (message.trim().isEmpty())
                        {
                            return;
                        }

                        Thread sendFeedbackThread = new Thread()
                        {
                            public void run()
                            {
                                try
                                {
                                    // A Handler on the main looper lets the toasts and finish()
                                    // run on the UI thread.
                                    Handler handler = new Handler(Looper.getMainLooper());

                                    if (contactToSendSuggestion == null)
                                    {
                                        handler.post(new Runnable()
                                        {
                                            public void run()
                                            {
                                                Utils.ShowToast("Could not send, please check if you are offline", Toast.LENGTH_SHORT);
                                            }
                                        });

                                        return;
                                    }

                                    // An exception from sendPing is swallowed, so no toast appears
                                    // and the screen stays open.
                                    MessagesHelper.getMessageInstance().sendPing(contactToSendSuggestion, FEEDBACK_RECEIVER, "User feedback:\n" + message, 0, false, null, null, -1L, -1L, null, null, null, -1);

                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            Utils.ShowToast("Thank you for your feedback", Toast.LENGTH_SHORT);

                                            // The screen closes only after the ping call returns
                                            // without throwing.
                                            finish();
                                        }
                                    });
                                }
                                catch (Exception ex)
                                {
                                }
                            }
                        };
                        sendFeedbackThread.start();
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            });
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
