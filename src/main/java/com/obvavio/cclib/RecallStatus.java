/*
 * Lists the recall status of each member of a group for one message. It is opened with extras
 * giving the group user name, the message ID and the message text. onCreate shows the text and,
 * when the group name is present and the ID is positive, onLoad starts a background thread. That
 * thread fetches the room's current participants from the XMPP connection helper and strips each
 * JID to its user name, dropping the user's own name. It then asks the database for the remaining
 * members' recall status and binds the result to the list through CustomRecallStatusAdapter on the
 * UI thread. Errors are logged and shown as a toast, and the progress circle is hidden on the UI
 * thread whatever the outcome.
 */
package com.obvavio.cclib;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.obvavio.cclib.adapter.CustomRecallStatusAdapter;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RecallStatus extends AppCompatActivity
{
    public static final String GROUPUSERNAME_TAG = "grpun";
    public static final String MSGID_TAG = "msgid";
    public static final String MSGTXT_TAG = "msgtxt";
    /**
     * Kept in a field so that the worker thread's finally block can hide it.
     */
    private ProgressBar progressBar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // requestFeature must be called before setContentView, or the framework throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        Utils.setThemeMm(RecallStatus.this, "smokywhite", "Dialog");
        setContentView(R.layout.activity_recall_status);
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            String groupUserName = extras.getString(GROUPUSERNAME_TAG);
            // getLong returns 0 when the extra is absent, and the positive-ID check below treats
            // that as nothing to load.
            Long messageID = extras.getLong(MSGID_TAG);
            String msgText = extras.getString(MSGTXT_TAG);
            if (groupUserName != null && messageID > 0)
            {
                onLoad(groupUserName, messageID);
            }
            TextView lbl = (TextView) findViewById(R.id.lblRecallMsg);
            lbl.setText(msgText);
        }
    }

    private void onLoad(final String grpUserName, final Long messageID)
    {
       progressBar = (ProgressBar) findViewById(R.id.progresscircle);
        progressBar.setVisibility(View.VISIBLE);
        Thread t = new Thread()
        {
            public void run()
            {
                try
                {
                    Document doc = null;
                    List<String> allUserName = new ArrayList();
                    String usersToBroadCast[] = null;
                    //obtaining the members in realtime from the group, as a comma separated list of JIDs
                    doc = XMPPConnHelper.getXmppConnInstance().getRoomParticipants(grpUserName);
                    if (doc != null)
                    {
                        NodeList nodes1stLevel = null;
                        // Only the first members element is read; any others are ignored.
                        nodes1stLevel = doc.getElementsByTagName("members");

                        if (nodes1stLevel != null && nodes1stLevel.getLength() > 0)
                        {
                            {
                                Node el1stLevel = nodes1stLevel.item(0);
                                String txt = el1stLevel.getTextContent();
                                usersToBroadCast = txt.split(",");
                            }
                        }
                    }
                    // If the room query returned no document or no members element, the list is
                    // left unset and only the finally block does any work.
                    if (usersToBroadCast != null && usersToBroadCast.length > 0)
                    {
                        String userName = null;
                        for (String us : usersToBroadCast)
                        {
                            // Keeps the part before the first '@', so alice@host/res becomes
                            // alice. The comparison with the user's own name ignores case, so that
                            // name is never added.
                            userName = us.split("@")[0];
                            if (!userName.equalsIgnoreCase(MessagesHelper.getMessageInstance().getMyUserName()))
                            {
                                allUserName.add(userName);
                            }
                        }
                        // The database lookup and the adapter construction happen on this worker
                        // thread; only setAdapter is posted to the UI thread.
                        final List<RecallStatusRowItem> membersList = DbHelper.getDbHelperInstance().getRecallStatus(allUserName, grpUserName, messageID);
                        final CustomRecallStatusAdapter adapter = new CustomRecallStatusAdapter(RecallStatus.this, membersList);
                        RecallStatus.this.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {

                                try
                                {
                                    ListView lstMembers = (ListView) findViewById(R.id.lstRecallStatus);
                                    lstMembers.setAdapter(adapter);
                                }
                                catch (Exception e)
                                {

                                }
                            }
                        });
                    }
                }
                catch (Exception e)
                {
                    Log.e("RecallStatus", "Could not load recall status", e);
                    RecallStatus.this.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            Toast.makeText(RecallStatus.this, "Could not load recall status", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                finally
                {
                    // Posted in every case, so the circle is hidden whether loading succeeded,
                    // found no members or threw.
                    RecallStatus.this.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                progressBar.setVisibility(View.GONE);
                            }
                            catch (Exception e)
                            {

                            }
                        }
                    });
                }
            }
        };
        t.start();
    }
}
