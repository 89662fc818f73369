package com.obvavio.cclib;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * First step of group creation: asks the group name and an optional picture, then hands on to
 * SelectContactsGridView, which picks the members and creates the group. The picture travels
 * through the static Utils.profilePicByteArray, which SelectContactsGridView reads and clears.
 */
public class Group_Creation_Scr_One extends AppCompatActivity {

	private static final int GRP_PIC_REQUEST = 1000;
	private Drawable grpPicDrawable = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.setThemeMm(this, "smokywhite", "NoActionBar");
		setContentView(R.layout.activity_group_creation_scr_one);
		CustomToolbar grp_toolBar = findViewById(R.id.toolbar);
		setSupportActionBar(grp_toolBar);
		grp_toolBar.setTitle(getString(R.string.grp_creation_title));
		grp_toolBar.setOnBackPressed(this);

		ImageView grpPic = findViewById(R.id.grpProfilePic);
		grpPic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(Intent.createChooser(intent, "Select Picture"), GRP_PIC_REQUEST);
			}
		});

		findViewById(R.id.grpNext).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String groupName = ((EditText) findViewById(R.id.grpName)).getText().toString().trim();
				if (groupName.isEmpty()) {
					Toast.makeText(Group_Creation_Scr_One.this, getString(R.string.grp_creation_name_missing), Toast.LENGTH_SHORT).show();
					return;
				}
				// Null when no picture was chosen; SelectContactsGridView then creates the group
				// without one.
				Utils.profilePicByteArray = ImageHelper.drawableToByteArray(grpPicDrawable);

				Intent selectContacts = new Intent(Group_Creation_Scr_One.this, SelectContactsGridView.class);
				selectContacts.putExtra(SelectContactsGridView.INVOKE_SRC_TAG, SelectContactsGridView.INVOKE_CREATEGRP);
				selectContacts.putExtra("groupname", groupName);
				selectContacts.putExtra("invokemode", SelectContactsGridView.INVOKE_CREATE_GRP);
				startActivity(selectContacts);
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		// A picture that cannot be read leaves the current one unchanged.
		if (resultCode == RESULT_OK && requestCode == GRP_PIC_REQUEST && imageReturnedIntent != null) {
			try {
				String[] mediaFileInfoArray = Utils.getMediaFilePathFromUri(imageReturnedIntent.getData());
				if (mediaFileInfoArray != null) {
					ImageCompressed imgCmpObj = Utils.CompressImageApi29(Uri.parse(mediaFileInfoArray[0]), Long.valueOf(mediaFileInfoArray[2]), true, 2, 100);
					grpPicDrawable = new BitmapDrawable(getResources(), imgCmpObj.img);
					((ImageView) findViewById(R.id.grpProfilePic)).setImageDrawable(grpPicDrawable);
				}
			} catch (Exception e) {
			}
		}
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
	}
}
