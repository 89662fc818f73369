/*
 * Shows the contact screen with its theme and toolbar. It wires three text views: tapping the
 * sales or support address opens a mail app addressed to it, and tapping the website text opens
 * that address in a viewer app.
 */
package com.obvavio.cclib;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ContactUs extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.setThemeMm(this, "smokywhite", "NoActionBar");
		setContentView(R.layout.activity_contact_us);
		CustomToolbar contactUs_toolBar = findViewById(R.id.toolbar);
		setSupportActionBar(contactUs_toolBar);
		contactUs_toolBar.setTitle(getString(R.string.action_contactus));
		contactUs_toolBar.setOnBackPressed(this);

		TextView mailid = findViewById(R.id.companycontactmailidsales);
		// Each listener is attached only if the layout contains that view, so a layout lacking one
		// of them still loads.
		if (mailid != null) {
			mailid.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String mail_str = getResources().getString(R.string.contactmailidsales);
					sendEmail(mail_str);
				}
			});
		}
		TextView support_mailid = findViewById(R.id.companycontactmailidsupport);
		if (support_mailid != null) {
			support_mailid.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String mail_str = getResources().getString(R.string.contactmailidsupport);
					sendEmail(mail_str);
				}
			});
		}
		TextView website_url = findViewById(R.id.companywebsite);
		if (website_url != null) {
			website_url.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = getResources().getString(R.string.companywebsite);
					// The website string resource is parsed as-is, so it must be a full URI for an
					// app to handle the view intent.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * Builds a mailto: URI with ACTION_VIEW, so any app registered for mailto links opens a draft
	 * to the given address.
	 */
	private void sendEmail(String mail_str) {
		Intent intent_mail_id = new Intent(Intent.ACTION_VIEW);
		Uri data = Uri.parse("mailto:" + mail_str);
		intent_mail_id.setData(data);
		startActivity(intent_mail_id);

	}
}
