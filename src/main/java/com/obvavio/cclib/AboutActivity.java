package com.obvavio.cclib;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * About screen: the app name and the version of this build.
 */
public class AboutActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.setThemeMm(this, "smokywhite", "NoActionBar");
		setContentView(R.layout.activity_about);
		CustomToolbar about_toolBar = findViewById(R.id.toolbar);
		setSupportActionBar(about_toolBar);
		about_toolBar.setTitle(getString(R.string.action_about));
		about_toolBar.setOnBackPressed(this);

		TextView version = findViewById(R.id.aboutVersion);
		version.setText(getString(R.string.about_version, BuildConfig.VERSION_NAME));
	}
}
