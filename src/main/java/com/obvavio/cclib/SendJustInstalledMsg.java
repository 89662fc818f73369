/*
 * Asks whether to tell a contact who uses the app that the user has installed it. The contacts
 * arrive as a JSON list in the extras, and the contact's name appears in the heading. Either
 * button passes the list to Utils.checkAndUpdateContacts, with true only for Send, and closes the
 * screen.
 */
package com.obvavio.cclib;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SendJustInstalledMsg extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Extra keys: CONTACTSLIST holds a JSON array of MyContact, CONTACTNAME the name shown in the
     * heading.
     */
    public static final String CONTACTSLIST = "cntlst";
    public static final String CONTACTNAME = "name";

    private List<MyContact> contactList;
    private String contactName;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_just_installed_msg);

        Button btnSend = (Button) findViewById(R.id.btnSend);
        btnSend.setOnClickListener(this);

        Button btnDontSend = (Button) findViewById(R.id.btnDontSend);
        btnDontSend.setOnClickListener(this);

        Bundle extras = getIntent().getExtras();

        // Without extras, contactList stays null and either button passes null on.
        if (extras != null)
        {
            Type listOfMyClassObject = new TypeToken<ArrayList<MyContact>>() {}.getType();

            Gson g = new Gson();
            contactList = g.fromJson(extras.getString(CONTACTSLIST), listOfMyClassObject);
            contactName = extras.getString(CONTACTNAME);

            TextView lblHeading = (TextView)findViewById(R.id.lblHeading);
            lblHeading.setText(contactName + " is using NuWay.\n\nSend a message to let " + contactName + " know that you have installed NuWay ?");
        }
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        if (id == R.id.btnDontSend)
        {
            Utils.checkAndUpdateContacts(contactList, false);
        }
        else if (id == R.id.btnSend)
        {
            Utils.checkAndUpdateContacts(contactList, true);
        }

        // Any click, including one from a view other than the two buttons, closes the screen.
        finish();
    }
}
