/*
 * Lists the app's key features as tappable texts, each of which opens ShowToolTip with the detail
 * string for that feature. setTextClickEvents wires the same click handler to the eight feature
 * texts and skips any view the layout lacks. onClick picks the extras from the tapped view's id
 * and starts the tooltip screen.
 */
package com.obvavio.cclib;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class KeyFeatures extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_key_features);
        setTextClickEvents();
    }

    /**
     * The null checks let one method serve layouts that omit some of these views; a missing view
     * is simply left without a listener.
     */
    private void setTextClickEvents() {
        TextView txtRecallMsg = (TextView) findViewById(R.id.txtIntroTextRecall);
        if (txtRecallMsg != null) {
            txtRecallMsg.setOnClickListener(this);
        }

        TextView txtFmImage = (TextView) findViewById(R.id.txtIntroTextFindMe);
        if (txtFmImage != null) {
            txtFmImage.setOnClickListener(this);
        }

        TextView txtSearch = (TextView) findViewById(R.id.txtIntroTextSearch);
        if (txtSearch != null) {
            txtSearch.setOnClickListener(this);
        }

        TextView txtImpTone = (TextView) findViewById(R.id.txtIntroTextImpTone);
        if (txtImpTone != null) {
            txtImpTone.setOnClickListener(this);
        }

        TextView txtImpPing = (TextView) findViewById(R.id.txtIntroTextImpPing);
        if (txtImpPing != null) {
            txtImpPing.setOnClickListener(this);
        }

        TextView txtPrivacy = (TextView) findViewById(R.id.txtIntroTextPrivacy);
        if (txtPrivacy != null) {
            txtPrivacy.setOnClickListener(this);
        }

        TextView txtMultiPing = (TextView) findViewById(R.id.txtIntroTextPingMultiplePeople);
        if (txtMultiPing != null) {
            txtMultiPing.setOnClickListener(this);
        }

        TextView txtTwoCircles = (TextView) findViewById(R.id.txtIntroTextTwoCircles);
        if (txtTwoCircles != null) {
            txtTwoCircles.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // One intent is built per tap. Each case adds its extras, and the activity is started
        // after the switch.
        Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowToolTip.class);

        switch (v.getId()) {
            case R.id.txtIntroTextRecall:
                // TOOL_TIP carries a string resource id, an int, and not the text itself.
                intent.putExtra("TOOL_TIP", R.string.intro_text_recall_details);
                break;

            case R.id.txtIntroTextFindMe:
                // Find Me is the only case with a header and an image list. RES_ID_LIST joins two
                // drawable ids with a comma, the same comma-separated form that IntroScrViewPager
                // splits to count its pages.
                intent.putExtra("hdr", "Find Me");
                intent.putExtra("TOOL_TIP", R.string.intro_text_findme_details);
                intent.putExtra("RES_ID_LIST", String.valueOf(R.drawable.msg_findme_1) + "," +
                        String.valueOf(R.drawable.msg_findme_2));
                break;

            case R.id.txtIntroTextSearch:
                intent.putExtra("TOOL_TIP", R.string.intro_text_searchanyone_details);
                break;

            case R.id.txtIntroTextImpTone:
                intent.putExtra("TOOL_TIP", R.string.intro_text_imptone_details);
                break;

            case R.id.txtIntroTextImpPing:
                intent.putExtra("TOOL_TIP", R.string.intro_text_notifimp_details);
                break;

            case R.id.txtIntroTextPrivacy:
                intent.putExtra("TOOL_TIP", R.string.intro_text_privacy_details);
                break;

            case R.id.txtIntroTextPingMultiplePeople:
                intent.putExtra("TOOL_TIP", R.string.intro_text_ping_multiple_people_details);
                break;

            case R.id.txtIntroTextTwoCircles:
                intent.putExtra("TOOL_TIP", R.string.intro_text_circles_details);
                break;

            default:
                // Any other view id falls back to the search-anyone details, so a newly wired view
                // without its own case still opens a tooltip.
                intent.putExtra("TOOL_TIP", R.string.intro_text_searchanyone_details);
                break;
        }

        startActivity(intent);
    }
}
