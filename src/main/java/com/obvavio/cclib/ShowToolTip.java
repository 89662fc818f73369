package com.obvavio.cclib;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;

/**
 * Shows a tool-tip pop-up built from optional intent extras: a header, a body taken from a string
 * resource, a strip of images, a footer, free text and reply and forward icons. With justtxt set
 * to "y", a text-only layout is used and only the free text is filled in. The reply and forward
 * icons appear only when reply attributes arrive as JSON, and clicking one parses them to open or
 * forward the conversation. Every layout path wires the close button.
 */
public class ShowToolTip extends FragmentActivity {
    public static final String TOOLTIP_TAG = "TOOL_TIP";
    public static final String TOOLTIP_HDRTEXT_TAG = "hdr";
    public static final String TOOLTIP_FTRTEXT_TAG = "ftr";
    public static final String TOOLTIP_FREETEXT_TAG = "freetext";
    public static final String TOOLTIP_REPLY_ATTR = "replyattr";
    public static final String TOOLTIP_SHOW_JUST_TEXT = "justtxt";
    public static final String TOOLTIP_IMG_HT_TAG = "imght";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays true unless the footer text is missing. It is used later to hide the whole footer
        // bar when there is neither footer text nor a reply icon.
        boolean ftr = true;
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                String justTxt = extras.getString(ShowToolTip.TOOLTIP_SHOW_JUST_TEXT, "n");
                // The comparison is case-insensitive and defaults to "n", so only an explicit "y"
                // picks the text-only layout.
                if (justTxt.equalsIgnoreCase("y")) {
                    setContentView(R.layout.activity_show_tooltip_just_text);
                } else {
                    Utils.setThemeMm(this, "smokywhite", "Dialog");
                    setContentView(R.layout.activity_show_tool_tip);
                    TextView lblHdr = (TextView) findViewById(R.id.toolTipHdrText);
                    String toolTipTxt = extras.getString(ShowToolTip.TOOLTIP_HDRTEXT_TAG);
                    if (toolTipTxt != null) {
                        lblHdr.setText(toolTipTxt);
                    } else {
                        lblHdr.setVisibility(View.GONE);
                    }
                    TextView lblMsg = (TextView) findViewById(R.id.toolTipText);
                    int resId = extras.getInt(ShowToolTip.TOOLTIP_TAG, -1);
                    // The body comes from a string resource id. The default of -1, or any id of 0
                    // or below, hides the body view.
                    if (resId > 0) {
                        toolTipTxt = getString(resId);
                        if (toolTipTxt != null) {
                            lblMsg.setText(toolTipTxt);
                        } else {
                            lblMsg.setVisibility(View.GONE);
                        }
                    } else {
                        lblMsg.setVisibility(View.GONE);
                    }
                    String resIDList = extras.getString("RES_ID_LIST", "");
                    CustomViewPager toolTipImages = (CustomViewPager) findViewById(R.id.toolTipImage);
                    // An empty string, which is also the default, hides the image pager.
                    if (resIDList.length() > 0) {
                        toolTipImages.LoadPageAdapter(this, resIDList);
                        int imgHt = extras.getInt(ShowToolTip.TOOLTIP_IMG_HT_TAG, 0);
                        if (imgHt > 0) {
                            // imght is treated as a density value and converted by
                            // Utils.DensityToPixels. A value of 0 keeps the layout's height.
                            toolTipImages.getLayoutParams().height = Utils.DensityToPixels(imgHt);
                        }

                    } else {
                        toolTipImages.setVisibility(View.GONE);
                    }
                    TextView lblFtr = (TextView) findViewById(R.id.toolTipFtrText);
                    toolTipTxt = extras.getString(ShowToolTip.TOOLTIP_FTRTEXT_TAG);
                    if (toolTipTxt != null) {
                        lblFtr.setText(toolTipTxt);
                    } else {
                        lblFtr.setVisibility(View.GONE);
                        ftr = false;
                    }
                    LinearLayout lytReplyIcon = (LinearLayout) findViewById(R.id.lytReplyIcon);
                    LinearLayout lytFwdIcon = (LinearLayout) findViewById(R.id.lytFwdIcon);
                    final String jsonReplyAttributes = extras.getString(ShowToolTip.TOOLTIP_REPLY_ATTR);
                    if (jsonReplyAttributes != null) {
                        lytReplyIcon.setVisibility(View.VISIBLE);
                        lytReplyIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The JSON is parsed again on each click instead of once in
                                // onCreate.
                                ReplyToMsgAttributes replyMsgAttrs = new Gson().fromJson(jsonReplyAttributes, ReplyToMsgAttributes.class);
                                Utils.openConversationScreen(replyMsgAttrs);
                            }
                        });
                        lytFwdIcon.setVisibility(View.VISIBLE);
                        lytFwdIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ReplyToMsgAttributes replyMsgAttrs = new Gson().fromJson(jsonReplyAttributes, ReplyToMsgAttributes.class);
                                forwardMsg(replyMsgAttrs);
                            }
                        });
                    } else {
                        lytReplyIcon.setVisibility(View.GONE);
                        lytFwdIcon.setVisibility(View.GONE);
                        if (!ftr) {
                            // The footer container is hidden only when both the footer text and
                            // the reply attributes are absent.
                            findViewById(R.id.ft_show_tooltip).setVisibility(View.GONE);
                        }
                    }
                }
                // Runs for both layouts, so each must contain toolTipFreeText.
                TextView lblFreeText = (TextView) findViewById(R.id.toolTipFreeText);
                String freeText = extras.getString(ShowToolTip.TOOLTIP_FREETEXT_TAG);
                if (freeText != null) {
                    lblFreeText.setText(freeText);
                } else {
                    lblFreeText.setVisibility(View.GONE);
                }
            } else {
                // Without extras, the standard layout is shown with its default contents and the
                // dialog theme is not applied.
                setContentView(R.layout.activity_show_tool_tip);
            }
            findViewById(R.id.imgCloseView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    } // End onCreate

    private void forwardMsg(ReplyToMsgAttributes replyMsgAttrs) {
        // When no contact matches sendReplyTo, the method returns silently and nothing is opened.
        MyContact contactProfile = MessagesHelper.getMessageInstance().getContact(replyMsgAttrs.sendReplyTo);
        if (contactProfile == null) {
            return;
        }
        MessagesHelper.getMessageInstance().setCurrentContactProfile(contactProfile);
        // The current profile and conversation are set before SecondScreen starts, so the new
        // screen can read them.
        MessagesHelper.getMessageInstance().getCurrentConversation(contactProfile.userName);
        Utils.storeLastScreenName(SecondScreen.class.getName());
        Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, SecondScreen.class);
        // NEW_TASK together with CLEAR_TASK clears the existing task, so SecondScreen becomes its
        // only activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("msgbyuser", replyMsgAttrs.userWhoSentMsg);
        // The time of the replied-to message is passed already formatted, for example "05-Mar-24
        // 14:30".
        intent.putExtra("msgat", Utils.DateTimeToString(replyMsgAttrs.replyTextAt, "dd-MMM-yy HH:mm"));
        intent.putExtra("msgtext", replyMsgAttrs.txtOfMsgRepliedTo);
        intent.putExtra("msgtype", replyMsgAttrs.typeofMsgRepliedTo);
        intent.putExtra("msgdir", replyMsgAttrs.msgDirection);
        startActivity(intent);
    }
}
