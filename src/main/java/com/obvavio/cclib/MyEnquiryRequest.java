/*
 * Shows a screen where the user picks categories and cities, then types or dictates a question and
 * sends it as an enquiry message. Category and city rows load on a background HandlerThread into a
 * single adapter, and UI work from that thread goes through runOnUiThread. A text watcher switches
 * the send button between a microphone mode and a send mode. An empty field starts speech
 * recognition, and the recognized text is put back into the field. A filled field is packed as
 * question, category IDs and city IDs joined by ":::", then sent on a MyThread. Registered enquiry
 * events later move the user to another screen or disable sending.
 */
package com.obvavio.cclib;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.obvavio.cclib.adapter.CustomMyEnqPrefAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that receives the "enqsent" and "quescountupdated" events through the IEventsEnquiry
 * callbacks at the end of the class.
 */
public class MyEnquiryRequest extends AppCompatActivity implements IEventsEnquiry
{
    /**
     * Request code for the speech recognizer activity, checked again in onActivityResult to tell
     * its result apart from others.
     */
    protected static final int RESULT_SPEECH = 3948;
    /**
     * Request code passed to Utils.askForPermissions and matched in onRequestPermissionsResult.
     */
    protected final int SPEECH_PERM = 5494;
    /**
     * One adapter serves both the category and the city lists, switched with changeDataSource. It
     * is built on the loader thread and stays null until loadData reaches that point, which is why
     * every click handler checks it first.
     */
    private CustomMyEnqPrefAdapter catAdapter;
    private List<IMyEnqListRowItem> rowItems = null;
    private boolean hasSpeechPermissions = false;
    /**
     * True while the question field is empty, so a click on the send button starts dictation
     * instead of sending.
     */
    private boolean inAudioMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            // A preference value of "default" is mapped to "defaultconvscr" before it goes to the
            // theme helper. Any other value is passed unchanged.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
            String showConvBgPref = prefs.getString("convbgimagepref", "defaultconvscr");

            Utils.setThemeMm(this, (showConvBgPref.equalsIgnoreCase("default") ? "defaultconvscr" : showConvBgPref), "NoActionBar");
            setContentView(R.layout.activity_my_enquiry_request);

            CustomToolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            toolbar.setOnBackPressed(this);

            toolbar.setTitle(R.string.title_activity_make_enq);

            // These four background choices get white tab labels. All other backgrounds keep the
            // layout's colour.
            if (showConvBgPref.equalsIgnoreCase("bluebokeh") || showConvBgPref.equalsIgnoreCase("dropletsleaf") || showConvBgPref.equalsIgnoreCase("feather") || showConvBgPref.equalsIgnoreCase("dropletsgrass"))
            {
                TextView t1 = findViewById(R.id.lblMyEnqCatSel);
                t1.setTextColor(ContextCompat.getColor(XMPPConnHelper.getXmppConnInstance().appContext, R.color.colorWhite));

                TextView t2 = findViewById(R.id.lblMyEnqCitySel);
                t2.setTextColor(ContextCompat.getColor(XMPPConnHelper.getXmppConnInstance().appContext, R.color.colorWhite));
            }

            // Loading runs off the UI thread. The thread quits itself after loadData, so each
            // screen creation starts and ends exactly one loader thread.
            final HandlerThread hndT = new HandlerThread("hndTNewQryOnLoad", android.os.Process.THREAD_PRIORITY_BACKGROUND);
            hndT.start();
            Handler hndThread = new Handler(hndT.getLooper());
            hndThread.post(new Runnable()
            {
                public void run()
                {
                    loadData();
                    hndT.quit();
                }
            });

            // Runs right away, while loadData may still be running, so attachEvents can be called
            // before the adapter exists.
            checkSpeechPermissions();

            // The field starts empty, so the first button press means dictation. This matches the
            // microphone icon the watcher sets for empty text.
            inAudioMode = true;

            attachEvents();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            // Removes the two registrations made in attachEvents. Any exception is swallowed so
            // that super.onDestroy still runs.
            IEventsHandlerEnquiry.getEventHandlerInstance().UnregisterEvent(this, "enqsent");
            IEventsHandlerEnquiry.getEventHandlerInstance().UnregisterEvent(this, "quescountupdated");
        }
        catch (Exception ex)
        {
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        try
        {
            // onDestroy removes the same registrations again later. Each failure here is
            // swallowed, which also skips the navigation below.
            IEventsHandlerEnquiry.getEventHandlerInstance().UnregisterEvent(this, "enqsent");
            IEventsHandlerEnquiry.getEventHandlerInstance().UnregisterEvent(this, "quescountupdated");

            // Back opens the chat main screen first, then performs the normal back action that
            // closes this one.
            Intent nextScreen = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ChatMainScreen.class);
            startActivity(nextScreen);

            super.onBackPressed();
        }
        catch (Exception exe)
        {
        }
    }

    private void loadData()
    {
        try
        {
            List<IMyEnqListRowItem> rowsList = null;
            // A fresh list is made on each load, and it only ever holds category rows. City rows
            // go straight to the adapter later.
            rowItems = new ArrayList<IMyEnqListRowItem>();

            rowsList = MessagesHelper.getMessageInstance().getEnqCat(true, false);
            // An empty cached category list triggers VerifyMasterInfoVersion. If that returns
            // true, the query is run again and its rows are appended. The toolbar spinner is shown
            // around the wait from this background thread.
            if (rowsList.size() == 0)
            {
                ProgressBarShow();
                if (com.obvavio.cclib.aggservices.Utils.VerifyMasterInfoVersion(true))
                    rowsList.addAll(MessagesHelper.getMessageInstance().getEnqCat(true, false));
                ProgressBarHide();
            }

            rowItems.addAll(rowsList);

            // The adapter is built here on the loader thread. Only the ListView attachment below
            // is posted to the UI thread.
            catAdapter = new CustomMyEnqPrefAdapter(this, CustomMyEnqPrefAdapter.SCR_MAKE_ENQ, rowItems, CustomMyEnqPrefAdapter.LISTTYPE_CAT);
            final ListView lstEnqCat = findViewById(R.id.lstMyEnqCat);
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        lstEnqCat.setAdapter(catAdapter);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            });

            // Cities follow the same empty-then-verify-then-retry rule as categories. Any
            // exception before this point leaves the city list unset.
            rowsList = MessagesHelper.getMessageInstance().getEnqCities(true, false);
            if (rowsList.size() == 0)
            {
                ProgressBarShow();
                if (com.obvavio.cclib.aggservices.Utils.VerifyMasterInfoVersion(true))
                    rowsList.addAll(MessagesHelper.getMessageInstance().getEnqCities(true, false));
                ProgressBarHide();
            }

            // Hands the city rows to the same adapter under LISTTYPE_CITIES, so the city tab has
            // data once the user switches to it.
            catAdapter.setDataSource(rowsList, CustomMyEnqPrefAdapter.LISTTYPE_CITIES);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void checkSpeechPermissions()
    {
        // When Utils.isMMOrLater is false, speech is allowed without asking. Otherwise both
        // permissions must already be held, or a request is made and its answer arrives in
        // onRequestPermissionsResult.
        if (Utils.isMMOrLater)
        {
            String[] permissionsNeeded = new String[]{Manifest.permission.INTERNET, Manifest.permission.RECORD_AUDIO};

            if (Utils.hasPermissions(XMPPConnHelper.getXmppConnInstance().appContext, permissionsNeeded))
            {
                hasSpeechPermissions = true;
            }
            else
                Utils.askForPermissions(this, permissionsNeeded, SPEECH_PERM, getResources().getString(R.string.lbl_audio_permissions));
        }
        else
        {
            hasSpeechPermissions = true;
        }
    }

    private void attachEvents()
    {
        // Each registration here is removed in onBackPressed and onDestroy.
        IEventsHandlerEnquiry.getEventHandlerInstance().RegisterForEvent(this, "enqsent");
        // Both events arrive through the EnquirySent and QuestionCountUpdated callbacks of this
        // class.
        IEventsHandlerEnquiry.getEventHandlerInstance().RegisterForEvent(this, "quescountupdated");

        TextView lbl = findViewById(R.id.lblMyEnqCatSel);
        lbl.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    if (catAdapter == null)
                        return;

                    // The underline views act as tab markers. Only the chosen tab's line is
                    // visible, and the adapter shows the matching list.
                    findViewById(R.id.lineMyEnqCatTab).setVisibility(View.VISIBLE);
                    findViewById(R.id.lineMyEnqCitiesTab).setVisibility(View.INVISIBLE);

                    catAdapter.changeDataSource(CustomMyEnqPrefAdapter.LISTTYPE_CAT);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });

        TextView lblCitySel = findViewById(R.id.lblMyEnqCitySel);
        lblCitySel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    if (catAdapter == null)
                        return;

                    findViewById(R.id.lineMyEnqCatTab).setVisibility(View.INVISIBLE);
                    findViewById(R.id.lineMyEnqCitiesTab).setVisibility(View.VISIBLE);

                    catAdapter.changeDataSource(CustomMyEnqPrefAdapter.LISTTYPE_CITIES);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });


        final TextView txtMyEnq = findViewById(R.id.txtMyEnq);
        txtMyEnq.addTextChangedListener(getTextWatcher());

        final ImageView imgSendQue = findViewById(R.id.imgSendMyEnq);
        imgSendQue.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    if (catAdapter == null)
                        return;

                    // Both lists need at least one selection before anything is sent or dictated.
                    // For example, 2 categories and 0 cities shows the toast and stops here.
                    int rowCount = catAdapter.getSelectedItems(CustomMyEnqPrefAdapter.LISTTYPE_CAT).size();
                    int cityCount = catAdapter.getSelectedItems(CustomMyEnqPrefAdapter.LISTTYPE_CITIES).size();
                    if ((rowCount < 1) || (cityCount < 1))
                    {
                        ShowToast("Please select a category and a city");
                        return;
                    }

                    String question = txtMyEnq.getText().toString();
                    // Whitespace-only text counts as empty, so the click goes to the dictation
                    // branch.
                    if (question.trim().length() == 0)
                    {
                        try
                        {
                            // If the field holds only spaces, the watcher has already set
                            // inAudioMode false. The click then returns here without recording or
                            // sending.
                            if (!inAudioMode)
                                return;

                            if (!hasSpeechPermissions)
                            {
                                ShowToast("Please turn on Audio permissions");
                                return;
                            }

                            // Asks for free-form recognition in US English. The result comes back
                            // in onActivityResult under RESULT_SPEECH.
                            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");

                            try
                            {
                                // Devices with no activity for this intent throw
                                // ActivityNotFoundException. That is turned into a toast instead
                                // of a crash.
                                startActivityForResult(intent, RESULT_SPEECH);
                            }
                            catch (ActivityNotFoundException a)
                            {
                                ShowToast("Sorry, your device does not seem to support this feature");
                            }
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                    else
                    {
                        //Send Question Clicked
                        txtMyEnq.setText("");

                        // For example, "Need a plumber" with category IDs 3 and 7 and city 12
                        // becomes "Need a plumber:::3,7:::12".
                        String outputObj = question + ":::" + getSelCats() + ":::" + getSelCities();

                        // Sending runs on its own thread, so the click handler returns at once.
                        MyThread thread = new MyThread();
                        thread.callType = MyThread.SENDPING;
                        thread.inputObj = outputObj;
                        thread.start();
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });
    }

    private TextWatcher getTextWatcher()
    {
        return new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                try
                {
                    final ImageView imgSendQue = findViewById(R.id.imgSendMyEnq);

                    // Any character, including a space, puts the button into send mode. Only a
                    // fully empty field brings back the microphone.
                    if (s.toString().length() > 0)
                    {
                        inAudioMode = false;
                        imgSendQue.setImageResource(R.drawable.sendping_9);
                    }
                    else
                    {
                        inAudioMode = true;
                        imgSendQue.setImageResource(R.drawable.ic_mic_v3);
                    }
                }
                catch (Exception ex)
                {
                }
            }
        };
    }

    /**
     * Joins the IDs of the selected categories with commas. For example, IDs 3 and 7 build "3,7,"
     * and the last comma is cut off, giving "3,7". No selection gives "". The city list fetched
     * here is not used in the result.
     */
    private String getSelCats()
    {
        StringBuilder sb = new StringBuilder();

        List<IMyEnqListRowItem> selItems = catAdapter.getSelectedItems(CustomMyEnqPrefAdapter.LISTTYPE_CAT);
        List<IMyEnqListRowItem> selCities = catAdapter.getSelectedItems(CustomMyEnqPrefAdapter.LISTTYPE_CITIES);

        if (selItems.size() > 0)
        {
            for (IMyEnqListRowItem selRow : selItems)
            {
                sb.append(selRow.getID() + ",");
            }

            return (sb.substring(0, sb.length() - 1));
        }

        return sb.toString();
    }

    /**
     * Builds the same comma-joined ID string as getSelCats, but for selected cities. For example,
     * one city with ID 12 gives "12".
     */
    private String getSelCities()
    {
        StringBuilder sb = new StringBuilder();

        List<IMyEnqListRowItem> selItems = catAdapter.getSelectedItems(CustomMyEnqPrefAdapter.LISTTYPE_CITIES);

        if (selItems.size() > 0)
        {
            for (IMyEnqListRowItem selRow : selItems)
            {
                sb.append(selRow.getID() + ",");
            }

            return (sb.substring(0, sb.length() - 1));
        }

        return sb.toString();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        try
        {
            if (requestCode == SPEECH_PERM)
            {
                // The loop stops at the shorter of the two arrays, so arrays of different lengths
                // cannot index past either one.
                for (int i = 0; i < permissions.length && i < grantResults.length; i++)
                {
                    // Only RECORD_AUDIO decides the flag. INTERNET's result is ignored, and a
                    // denial never resets a flag that was set earlier.
                    if (Manifest.permission.RECORD_AUDIO.equals(permissions[i]) && grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    {
                        hasSpeechPermissions = true;
                    }
                }
            }
            else
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        catch (Exception ex)
        {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled recognitions, other request codes and a missing intent all leave the field
        // unchanged.
        if ((requestCode == RESULT_SPEECH) && (resultCode == RESULT_OK) && (null != data))
        {
            try
            {
                ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                if ((text == null) || (text.size() < 1))
                    return;

                TextView txtMyEnq = findViewById(R.id.txtMyEnq);
                // Only the first, most likely result is used, sentence-cased. Setting it fires the
                // watcher, so the button switches to send and a second click sends it.
                txtMyEnq.setText(Utils.toSentenceCase(text.get(0)));
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * A static nested thread holds no reference to the activity. Its two fields must be set before
     * start, because run reads them only once.
     */
    private static class MyThread extends Thread
    {
        private static final int SENDPING = 4;
        private int callType;
        private Object inputObj;

        @Override
        public void run()
        {
            String savedThreadName = Thread.currentThread().getName();
            // For its run only, the thread is named after the call type, for example "NewQry:4"
            // for SENDPING. The original name is restored at the end.
            Thread.currentThread().setName("NewQry:" + String.valueOf(callType));

            if (callType == SENDPING)
            {
                // The contact is looked up locally first. If it is missing, the group contact from
                // the XMPP helper is fetched and cached through addContact, so later sends find it
                // locally.
                MyContact myAlfiContact = MessagesHelper.getMessageInstance().getContact("180068929");

                if (myAlfiContact == null)
                {
                    myAlfiContact = XMPPConnHelper.getXmppConnInstance().getGroupContact("180068929");
                    if (myAlfiContact != null)
                        MessagesHelper.getMessageInstance().addContact(myAlfiContact);
                }

                // If neither lookup finds the contact, nothing is sent and no error is shown. The
                // packed question string goes out as an enquiry-request message.
                if (myAlfiContact != null)
                    MessagesHelper.getMessageInstance().sendPing(myAlfiContact, myAlfiContact.userName, (String) inputObj, MyMessage.MSG_TYPE_SVC_ENQ_REQ, false, null, null, -1L, -1L, null, null, null, -1);
            }

            Thread.currentThread().setName(savedThreadName);
        }
    }

    /**
     * Posts to the UI thread, so the loader thread and event callbacks can call it directly.
     */
    public void ShowToast(final String toastMsg)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                Utils.ShowToast(toastMsg, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Called from the loader thread in loadData, so the toolbar change is posted to the UI thread.
     */
    public void ProgressBarShow()
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    CustomToolbar menuToolbar = findViewById(R.id.toolbar);
                    menuToolbar.showProgressBar();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });
    }

    public void ProgressBarHide()
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    CustomToolbar menuToolbar = findViewById(R.id.toolbar);
                    menuToolbar.hideProgressBar();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public void EnquirySent(String enquiryId, boolean placed)
    {
        // A placed enquiry opens MyEnquiries. Otherwise a different message is shown and the user
        // goes back to the chat main screen. Both paths finish this activity.
        if (placed)
        {
            ShowToast(getResources().getString(R.string.lbl_enquiry_placed));

            try
            {
                Intent nextScreen = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, MyEnquiries.class);
                startActivity(nextScreen);

                this.finish();
            }
            catch (Exception e)
            {
            }
        }
        else
        {
            // This message goes through the progress-indicator event handler, not through this
            // activity's ShowToast.
            IEventsHandlerProgressInd.getEventHandlerInstance().showToast(getResources().getString(R.string.lbl_enquiry_to_be_placed));

            try
            {
                Intent nextScreen = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ChatMainScreen.class);
                startActivity(nextScreen);

                this.finish();
            }
            catch (Exception e)
            {
            }
        }
    }

    @Override
    public void QuestionCountUpdated(String contactAdd, String countInfo)
    {
        if (countInfo != null)
        {
            // The first ":::" field is read as a boolean. For example, "true:::5" disables the
            // send button, while "false:::5", "" or any non-"true" text leaves it alone.
            // Boolean.valueOf ignores case, so "TRUE" also disables it.
            String[] strs = countInfo.split(":::");
            Boolean limitReached = Boolean.valueOf(strs[0]);

            // Nothing here ever re-enables the button. Once it is disabled, it stays that way for
            // the life of this screen.
            if (limitReached)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            ImageView imgSendQue = findViewById(R.id.imgSendMyEnq);
                            imgSendQue.setEnabled(false);
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Part of the event interface. Response counts do not affect this screen.
     */
    @Override
    public void ResponseCountUpdated(String contactAdd, String countInfo)
    {
    }
}
