/*
 * Runs a how-to help screen with four collapsible sections: recharge, messages, calls and
 * settings. onCreate applies a theme from a stored preference, lays out the screen and wires the
 * section toggles. It then fills toolTipMapping, a table of rows keyed by TextView ID, and walks
 * the whole view tree so that each TextView with a matching row opens ShowToolTip with that row's
 * header, text and images. The table must be filled before findLabels runs, because every lookup
 * scans it, and setContentView must come before any findViewById. Eight further labels open video
 * links through this activity's own onClick.
 */
package com.obvavio.cclib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obvavio.cclib.aggservices.UpiBank;

import java.util.ArrayList;
import java.util.List;

public class HowTo extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Rows laid out as in the comment above loadToolTipMapping. IDs and heights are stored as
	 * decimal strings and turned back into ints with Integer.valueOf by the getters below, so
	 * index 0 must always hold a parseable ID.
	 */
	private List<String[]> toolTipMapping;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The preference value, or "none" when it was never set, is passed to Utils.setThemeMm
		// before setContentView, so anything it sets on the activity is in place when the layout
		// is inflated.
		SharedPreferences settingsPrefs = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
		String bgImgPref = settingsPrefs.getString("howtoscreenbgimagepref", "none");
		Utils.setThemeMm(this, bgImgPref, "NoActionBar");

		setContentView(R.layout.activity_how_to);

		CustomToolbar myToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);
		myToolbar.setTitle(getString(R.string.howtodoatask));
		myToolbar.setOnBackPressed(this);

		setSectionEvents();

		// The list is created and filled here, before findLabels, because findLabels reads it
		// through the lookup getters. Starting from the decor view means the toolbar's labels are
		// visited as well.
		toolTipMapping = new ArrayList<>();
		loadToolTipMapping();
		findLabels((ViewGroup) getWindow().getDecorView());

		attachOnlineVideoLinks();
	}

	//This method stores the actual text to be displayed in the tool tip.
	//Here 5 or 6 strings relate to one thought.
	//First is the ID of the TextView that will display the tip.
	//Second is the Header text.
	//Third is the Resource ID for the tool tip text.
	//Fourth is a free form text that will be shown as tool tip.
	//Fifth is a comma separated list of image resource IDs.
	//Sixth (optional) is the image height.
	private void loadToolTipMapping() {
		String[] toolTips;
		// A five-entry row with empty free text and no images. getHintImageHeight returns 0 for it
		// because the length is not 6.
		toolTips = new String[]{String.valueOf(R.id.subhd_recharge_howrecharge), String.valueOf(R.string.subhd_recharge_howrecharge), String.valueOf(R.string.subhd_recharge_howrecharge_text), "", ""};
		toolTipMapping.add(toolTips);
		toolTips = new String[]{String.valueOf(R.id.subhd_recharge_fastestrecharge), String.valueOf(R.string.subhd_recharge_fastestrecharge), String.valueOf(R.string.subhd_recharge_fastestrecharge_text), "", ""};
		toolTipMapping.add(toolTips);
		// Image rows join drawable IDs with commas, two here, and give a sixth entry of "250" for
		// the height. ShowToolTip receives both values.
		toolTips = new String[]{String.valueOf(R.id.subhd_recharge_multirecharge), String.valueOf(R.string.subhd_recharge_multirecharge), String.valueOf(R.string.subhd_recharge_multirecharge_text), "",
				R.drawable.howto_multi_recharge_1 + "," + R.drawable.howto_multi_recharge_2, "250"};
		toolTipMapping.add(toolTips);
		toolTips = new String[]{String.valueOf(R.id.subhd_recharge_rechargeways), String.valueOf(R.string.subhd_recharge_rechargeways), String.valueOf(R.string.subhd_recharge_rechargeways_text), "", ""};
		toolTipMapping.add(toolTips);
		toolTips = new String[]{String.valueOf(R.id.subhd_recharge_whatisvpa), String.valueOf(R.string.subhd_recharge_whatisvpa), String.valueOf(R.string.subhd_recharge_whatisvpa_text), "", ""};
		toolTipMapping.add(toolTips);
		toolTips = new String[]{String.valueOf(R.id.subhd_recharge_createvpa), String.valueOf(R.string.subhd_recharge_createvpa), String.valueOf(R.string.subhd_recharge_createvpa_text), "",
				R.drawable.howto_create_vpa_1 + "," + R.drawable.howto_create_vpa_2 + "," + R.drawable.howto_create_vpa_3, "250"};
		toolTipMapping.add(toolTips);
		// The bank list is read from the database during onCreate and becomes the free text at
		// index 3.
		String bankList = getBanksList();
		// Index 2 is empty, so getHintTextFromRes returns 0 for this label. The tap listener is
		// attached only because the free text is non-empty.
		toolTips = new String[]{String.valueOf(R.id.subhd_recharge_upibankslist), String.valueOf(R.string.subhd_recharge_upibankslist), "", bankList, ""};
		toolTipMapping.add(toolTips);
		toolTips = new String[]{String.valueOf(R.id.subhd_recharge_showsummaryopt), String.valueOf(R.string.subhd_recharge_showsummaryopt), String.valueOf(R.string.subhd_recharge_showsummaryopt_text), "", String.valueOf(R.drawable.recharge_multi_1), "250"};
		toolTipMapping.add(toolTips);
		toolTips = new String[]{String.valueOf(R.id.subhd_recharge_makepayment), String.valueOf(R.string.subhd_recharge_makepayment), String.valueOf(R.string.subhd_recharge_makepayment_text), "", ""};
		toolTipMapping.add(toolTips);
		toolTips = new String[]{String.valueOf(R.id.subhd_msg_number_privacy), String.valueOf(R.string.subhd_msg_number_privacy), String.valueOf(R.string.subhd_msg_number_privacy_text), "", ""};
		toolTipMapping.add(toolTips);
		toolTips = new String[]{String.valueOf(R.id.subhd_msg_search_globally), String.valueOf(R.string.subhd_msg_search_globally), String.valueOf(R.string.subhd_msg_search_globally_text), "",
				R.drawable.howto_search_globally_1 + "," + R.drawable.howto_search_globally_2 + "," + R.drawable.howto_search_globally_3 + "," + R.drawable.howto_search_globally_4, "350"};
		toolTipMapping.add(toolTips);
		toolTips = new String[]{String.valueOf(R.id.subhd_msg_recall), String.valueOf(R.string.subhd_msg_recall), String.valueOf(R.string.subhd_msg_recall_text), "",
				R.drawable.howto_recall_1 + "," + R.drawable.howto_recall_2, "350"};
		toolTipMapping.add(toolTips);
		toolTips = new String[]{String.valueOf(R.id.subhd_msg_send_imp), String.valueOf(R.string.subhd_msg_send_imp), String.valueOf(R.string.subhd_msg_send_imp_text), "", String.valueOf(R.drawable.msg_imp_ping_1), "350"};
		toolTipMapping.add(toolTips);
		toolTips = new String[]{String.valueOf(R.id.subhd_msg_share_location), String.valueOf(R.string.subhd_msg_share_location), String.valueOf(R.string.subhd_msg_share_location_text), "", R.drawable.howto_share_location_1 + "," + R.drawable.howto_share_location_2, "250"};
		toolTipMapping.add(toolTips);
		toolTips = new String[]{String.valueOf(R.id.subhd_msg_create_a_poll), String.valueOf(R.string.subhd_msg_create_a_poll), String.valueOf(R.string.subhd_msg_create_a_poll_text), "", R.drawable.howto_create_poll_1 + "," + R.drawable.howto_create_poll_2, "300"};
		toolTipMapping.add(toolTips);
		toolTips = new String[]{String.valueOf(R.id.subhd_msg_set_a_reminder), String.valueOf(R.string.subhd_msg_set_a_reminder), String.valueOf(R.string.subhd_msg_set_a_reminder_text), "", String.valueOf(R.drawable.msg_reminder), "250"};
		toolTipMapping.add(toolTips);
		toolTips = new String[]{String.valueOf(R.id.subhd_msg_send_to_multiple), String.valueOf(R.string.subhd_msg_send_to_multiple), String.valueOf(R.string.subhd_msg_send_to_multiple_text), "", ""};
		toolTipMapping.add(toolTips);
		toolTips = new String[]{String.valueOf(R.id.subhd_msg_img_slideshow), String.valueOf(R.string.subhd_msg_img_slideshow), String.valueOf(R.string.subhd_msg_img_slideshow_text), "", ""};
		toolTipMapping.add(toolTips);
		toolTips = new String[]{String.valueOf(R.id.subhd_msg_backup_restore), String.valueOf(R.string.subhd_msg_backup_restore), String.valueOf(R.string.subhd_msg_backup_restore_text), "", ""};
		toolTipMapping.add(toolTips);
		toolTips = new String[]{String.valueOf(R.id.subhd_call_transfer), String.valueOf(R.string.subhd_call_transfer), String.valueOf(R.string.subhd_call_transfer_text), "", String.valueOf(R.drawable.call_transfer_1), "250"};
		toolTipMapping.add(toolTips);
		toolTips = new String[]{String.valueOf(R.id.subhd_call_threeway), String.valueOf(R.string.subhd_call_threeway), String.valueOf(R.string.subhd_call_threeway_text), "", String.valueOf(R.drawable.call_3wayconf_1), "250"};
		toolTipMapping.add(toolTips);
		toolTips = new String[]{String.valueOf(R.id.subhd_call_groupcall), String.valueOf(R.string.subhd_call_groupcall), String.valueOf(R.string.subhd_call_groupcall_text), "", ""};
		toolTipMapping.add(toolTips);
		toolTips = new String[]{String.valueOf(R.id.subhd_call_blockcaller), String.valueOf(R.string.subhd_call_blockcaller), String.valueOf(R.string.subhd_call_blockcaller_text), "", ""};
		toolTipMapping.add(toolTips);
		toolTips = new String[]{String.valueOf(R.id.subhd_settings_autostart), String.valueOf(R.string.subhd_settings_autostart), String.valueOf(R.string.ht_fix_issue_msgs_not_recd_details), "", ""};
		toolTipMapping.add(toolTips);
		toolTips = new String[]{String.valueOf(R.id.subhd_settings_userpref), String.valueOf(R.string.subhd_settings_userpref), String.valueOf(R.string.subhd_settings_userpref_text), "", ""};
		toolTipMapping.add(toolTips);
		toolTips = new String[]{String.valueOf(R.id.subhd_settings_synccontacts), String.valueOf(R.string.subhd_settings_synccontacts), String.valueOf(R.string.subhd_settings_synccontacts_text), "", ""};
		toolTipMapping.add(toolTips);
	}
	/**
	 * Scans the rows in order and takes the first whose index 0 equals id. It returns the header
	 * string resolved from the resource ID at index 1. It returns null when no row matches or
	 * index 1 is empty, as for section headers and other plain labels.
	 */
	private String getHdrText(int id) {
		int i = 0;
		for(String[] toolTips: toolTipMapping) {
			if(Integer.valueOf(toolTips[0]) == id) {
				//Index 1 in the array has the Header Text ID.
				i = toolTips[1].isEmpty() ? 0 : Integer.valueOf(toolTips[1]);
				break;
			}
		}
		return i > 0 ? getResources().getString(i) : null;
	}
	/**
	 * Returns the text resource ID at index 2. It returns 0 when no row matches or the entry is
	 * empty, and findLabels treats 0 as "no resource text".
	 */
	private int getHintTextFromRes(int id) {
		int i = 0;
		for(String[] toolTips: toolTipMapping) {
			if(Integer.valueOf(toolTips[0]) == id) {
				//Index 2 in the array has the text resID.
				i = toolTips[2].isEmpty() ? 0 : Integer.valueOf(toolTips[2]);
				break;
			}
		}
		return i;
	}
	/**
	 * Returns null when no row matches, and "" when the row has no free text. Callers must check
	 * for both.
	 */
	private String getHintFreeText(int id) {
		String s = null;
		for(String[] toolTips: toolTipMapping) {
			int i = Integer.valueOf(toolTips[0]);
			if(i == id) {
				//Index 3 in the array has the text.
				s = toolTips[3];
				break;
			}
		}
		return s;
	}
	/**
	 * Returns the comma-separated drawable ID list at index 4. As with the free text, it is null
	 * for no row and "" for a row without images.
	 */
	private String getHintImageIDList(int id) {
		String s = null;
		for(String[] toolTips: toolTipMapping) {
			int i = Integer.valueOf(toolTips[0]);
			if(i == id) {
				//Index 4 in the array has the image ID list.
				s = toolTips[4];
				break;
			}
		}
		return s;
	}
	/**
	 * Only six-entry rows carry a height. For example, the subhd_msg_recall row gives 350. A
	 * five-entry row, an empty sixth entry or no matching row gives 0.
	 */
	private int getHintImageHeight(int id) {
		int i = 0;
		for(String[] toolTips: toolTipMapping) {
			if(Integer.valueOf(toolTips[0]) == id) {
				//Index 5 in the array (if it exists) has the image height.
				try {
					if (toolTips.length == 6) {
						i = toolTips[5].isEmpty() ? 0 : Integer.valueOf(toolTips[5]);
					}
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
				break;
			}
		}
		return i;
	}

	/**
	 * Visits the view tree depth first. ViewGroups are only descended into and never treated as
	 * labels. Every other TextView, including subclasses, is looked up by its ID. Each label costs
	 * five linear scans of toolTipMapping.
	 */
	private void findLabels(ViewGroup viewParent) {
		View v;
		int childCount = viewParent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			v = viewParent.getChildAt(i);
			if (v instanceof ViewGroup) {
				findLabels((ViewGroup) v);
			} else if ((v instanceof TextView)) {
				final TextView tv = (TextView) v;
				// The values are read once at setup and captured by the listener, so changes to
				// the list after onCreate do not reach labels that are already wired.
				final String hdrTxt = getHdrText(tv.getId());
				final String sImgResList = getHintImageIDList(tv.getId());
				final int hintID = getHintTextFromRes(tv.getId());
				final String freeText = getHintFreeText(tv.getId());
				final int hintImgHeight = getHintImageHeight(tv.getId());
				// A label gets a listener only if it has resource text or non-empty free text.
				// Labels with only a header or only images stay inert.
				if(hintID > 0 || (freeText != null && !freeText.isEmpty())) {
					tv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The intent is built with the application context taken from
							// XMPPConnHelper but started from this activity.
							Intent showHelp = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowToolTip.class);
							// TOOL_TIP is always sent, even when it is 0, as for the bank list
							// row.
							showHelp.putExtra("TOOL_TIP", hintID);
							if(hdrTxt != null && !hdrTxt.isEmpty()) showHelp.putExtra("hdr", hdrTxt);
							// The height is sent only together with an image list. Every image row
							// in loadToolTipMapping has a sixth entry, so imght is not 0 for them.
							if(sImgResList != null && !sImgResList.isEmpty()) {
								showHelp.putExtra("RES_ID_LIST", sImgResList);
								showHelp.putExtra("imght", hintImgHeight);
							}
							if(freeText != null && !freeText.isEmpty()) showHelp.putExtra("freetext", freeText);
							startActivity(showHelp);
						}
					});
				}
			}
		}
	}
	/**
	 * Each section has two triggers, its expand icon and its header text, and both run the same
	 * toggle. GONE becomes VISIBLE with the collapse icon, and any other state becomes GONE with
	 * the expand icon. The layout is looked up again on each click. The icons are final so the
	 * header listeners can update them too, which keeps the icon in step whichever trigger is
	 * used.
	 */
	private void setSectionEvents() {
		final ImageView imgExpandSectionRecharge = (ImageView) findViewById(R.id.imgExpandSectionRecharge);
		imgExpandSectionRecharge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RelativeLayout lytRecharge = (RelativeLayout) findViewById(R.id.lytRecharge);
				if(lytRecharge.getVisibility() == View.GONE) {
					lytRecharge.setVisibility(View.VISIBLE);
					imgExpandSectionRecharge.setImageResource(R.drawable.collapse_section_v2);
				} else {
					lytRecharge.setVisibility(View.GONE);
					imgExpandSectionRecharge.setImageResource(R.drawable.expand_section_v2);
				}
			}
		});
		// This is the header text trigger for the recharge section, mirroring the icon listener
		// above.
		TextView hdRecharge = (TextView) findViewById(R.id.hd_recharge);
		hdRecharge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RelativeLayout lytRecharge = (RelativeLayout) findViewById(R.id.lytRecharge);
				if(lytRecharge.getVisibility() == View.GONE) {
					lytRecharge.setVisibility(View.VISIBLE);
					imgExpandSectionRecharge.setImageResource(R.drawable.collapse_section_v2);
				} else {
					lytRecharge.setVisibility(View.GONE);
					imgExpandSectionRecharge.setImageResource(R.drawable.expand_section_v2);
				}
			}
		});
		// This is the messages section, with the same two-trigger toggle over lytMessages.
		final ImageView imgExpandSectionMessages = (ImageView) findViewById(R.id.imgExpandSectionMessages);
		imgExpandSectionMessages.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RelativeLayout lytMessages = (RelativeLayout) findViewById(R.id.lytMessages);
				if(lytMessages.getVisibility() == View.GONE) {
					lytMessages.setVisibility(View.VISIBLE);
					imgExpandSectionMessages.setImageResource(R.drawable.collapse_section_v2);
				} else {
					lytMessages.setVisibility(View.GONE);
					imgExpandSectionMessages.setImageResource(R.drawable.expand_section_v2);
				}
			}
		});
		TextView hdMessages = (TextView) findViewById(R.id.hd_msgs);
		hdMessages.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RelativeLayout lytMessages = (RelativeLayout) findViewById(R.id.lytMessages);
				if(lytMessages.getVisibility() == View.GONE) {
					lytMessages.setVisibility(View.VISIBLE);
					imgExpandSectionMessages.setImageResource(R.drawable.collapse_section_v2);
				} else {
					lytMessages.setVisibility(View.GONE);
					imgExpandSectionMessages.setImageResource(R.drawable.expand_section_v2);
				}
			}
		});
		// This is the calls section, with the same toggle over lytCalls.
		final ImageView imgExpandSectionCalls = (ImageView) findViewById(R.id.imgExpandSectionCalls);
		imgExpandSectionCalls.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RelativeLayout lytCalls = (RelativeLayout) findViewById(R.id.lytCalls);
				if(lytCalls.getVisibility() == View.GONE) {
					lytCalls.setVisibility(View.VISIBLE);
					imgExpandSectionCalls.setImageResource(R.drawable.collapse_section_v2);
				} else {
					lytCalls.setVisibility(View.GONE);
					imgExpandSectionCalls.setImageResource(R.drawable.expand_section_v2);
				}
			}
		});
		TextView hdCalls = (TextView) findViewById(R.id.hd_calls);
		hdCalls.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RelativeLayout lytCalls = (RelativeLayout) findViewById(R.id.lytCalls);
				if(lytCalls.getVisibility() == View.GONE) {
					lytCalls.setVisibility(View.VISIBLE);
					imgExpandSectionCalls.setImageResource(R.drawable.collapse_section_v2);
				} else {
					lytCalls.setVisibility(View.GONE);
					imgExpandSectionCalls.setImageResource(R.drawable.expand_section_v2);
				}
			}
		});
		// This is the settings section, with the same toggle over lytSettings.
		final ImageView imgExpandSectionSettings = (ImageView) findViewById(R.id.imgExpandSectionSettings);
		imgExpandSectionSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RelativeLayout lytSettings = (RelativeLayout) findViewById(R.id.lytSettings);
				if(lytSettings.getVisibility() == View.GONE) {
					lytSettings.setVisibility(View.VISIBLE);
					imgExpandSectionSettings.setImageResource(R.drawable.collapse_section_v2);
				} else {
					lytSettings.setVisibility(View.GONE);
					imgExpandSectionSettings.setImageResource(R.drawable.expand_section_v2);
				}
			}
		});
		TextView hdSettings = (TextView) findViewById(R.id.hd_settings);
		hdSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RelativeLayout lytSettings = (RelativeLayout) findViewById(R.id.lytSettings);
				if(lytSettings.getVisibility() == View.GONE) {
					lytSettings.setVisibility(View.VISIBLE);
					imgExpandSectionSettings.setImageResource(R.drawable.collapse_section_v2);
				} else {
					lytSettings.setVisibility(View.GONE);
					imgExpandSectionSettings.setImageResource(R.drawable.expand_section_v2);
				}
			}
		});
	}
	/**
	 * Builds a heading line, a blank line and one numbered line per UPI bank from DbHelper,
	 * counting from 1. For two banks the result ends "1. <name>\n2. <name>\n". An empty list still
	 * yields the heading, so the label keeps its tooltip.
	 */
	private String getBanksList() {
		StringBuilder sb = new StringBuilder();
		List<UpiBank> bankList = DbHelper.getDbHelperInstance().getUpiBanksList();
		sb.append("These banks support UPI payments -\n\n");
		for(int i=0; i<bankList.size(); i++) {
			sb.append(String.valueOf(i + 1) + ". " + bankList.get(i).name + "\n");
		}
		return sb.toString();
	}
	/**
	 * The activity itself is the listener for these eight labels, and onClick tells them apart by
	 * view ID.
	 */
	private void attachOnlineVideoLinks() {
		((TextView)findViewById(R.id.hlpSeeFriendLoc)).setOnClickListener(this);
		((TextView)findViewById(R.id.hlpChatWithPrivacy)).setOnClickListener(this);
		((TextView)findViewById(R.id.hlpDoRecharge)).setOnClickListener(this);
		((TextView)findViewById(R.id.hlpRechargeShortcuts)).setOnClickListener(this);
		((TextView)findViewById(R.id.hlpCreateVPA)).setOnClickListener(this);
		((TextView)findViewById(R.id.hlpSendImpPing)).setOnClickListener(this);
		((TextView)findViewById(R.id.hlpServices)).setOnClickListener(this);
		((TextView)findViewById(R.id.hlpSetReminder)).setOnClickListener(this);
	}
	/**
	 * Maps each video label's ID to a string resource holding its link and opens it with
	 * ACTION_VIEW. IDs not listed do nothing. No handler check is made, and Android throws
	 * ActivityNotFoundException when no app can open the URI.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.hlpSeeFriendLoc: {
				String videoLink = getResources().getString(R.string.ytseefriendloc);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(videoLink)));
				break;
			}
			case R.id.hlpChatWithPrivacy: {
				String videoLink = getResources().getString(R.string.ytchatwithprivacy);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(videoLink)));
				break;
			}
			case R.id.hlpDoRecharge: {
				String videoLink = getResources().getString(R.string.ytdorecharge);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(videoLink)));
				break;
			}
			case R.id.hlpRechargeShortcuts: {
				String videoLink = getResources().getString(R.string.ytrechargeshort);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(videoLink)));
				break;
			}
			case R.id.hlpCreateVPA: {
				String videoLink = getResources().getString(R.string.ytcreatevpa);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(videoLink)));
				break;
			}
			case R.id.hlpSendImpPing: {
				String videoLink = getResources().getString(R.string.ytrecall);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(videoLink)));
				break;
			}
			case R.id.hlpServices: {
				String videoLink = getResources().getString(R.string.ytservices);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(videoLink)));
				break;
			}
			case R.id.hlpSetReminder: {
				String videoLink = getResources().getString(R.string.ytsetreminder);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(videoLink)));
				break;
			}
		}
	}
}
