/*
 * Activity that shows a date picker, seeded from a "#"-separated year, month and day string, and
 * on Set writes the chosen date into the static datePicker of the screen that opened it. The
 * caller is identified by the class simple name passed under CALLING_ACTIVITY_TAG and matched
 * case-insensitively. The picker's change listener writes the three selection fields and the Set
 * handler reads them, so both depend on the same instance state. Cancel closes the activity
 * without touching the caller.
 */
package com.obvavio.cclib;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import androidx.appcompat.app.AppCompatActivity;

import com.obvavio.cclib.heathcare.PlaceMedOrder;

public class CustomDatePicker extends AppCompatActivity
{
    public static final String CALLING_ACTIVITY_TAG = "caller";
    public static final String DATE_TAG = "date";

    /**
     * Month is kept zero-based, as DatePicker.init and updateDate expect, and is passed through
     * unparsed from the string. A middle part of 11 therefore selects December.
     */
    private int selectedYear = 0;
    private int selectedMonth = 0;
    private int selectedDay = 0;

    private String callerActivity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_custom_date_picker);

        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            callerActivity = extras.getString(CALLING_ACTIVITY_TAG);
            final String datePrefValue = extras.getString(DATE_TAG);

            if(datePrefValue != null)
            {
                // Parts are read in year, month, day order. A string with fewer than three parts,
                // or a part that is not numeric, throws here before the picker is initialised.
                final String[] dateParts = datePrefValue.split("#");
                selectedYear = Integer.valueOf(dateParts[0]);
                selectedMonth = Integer.valueOf(dateParts[1]);
                selectedDay = Integer.valueOf(dateParts[2]);

                // The picker is initialised and the listener attached only when a date string is
                // supplied. Without one, the three fields keep their initial zeros.
                DatePicker datePicker = (DatePicker) findViewById(R.id.reminderDatePicker);
                datePicker.init(selectedYear, selectedMonth, selectedDay, new DatePicker.OnDateChangedListener()
                {
                    @Override
                    public void onDateChanged(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth)
                    {
                        selectedYear = year;
                        selectedMonth = monthOfYear;
                        selectedDay = dayOfMonth;
                    }
                });
            }
        }

        Button btnSet = (Button) findViewById(R.id.btnSet);
        btnSet.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each branch compares the caller name against a class simple name, ignoring case,
                // so the caller must pass its own getSimpleName(). The matching screen's static
                // datePicker must already exist when Set is pressed.
                if (callerActivity.equalsIgnoreCase(AddReminder.class.getSimpleName()))
                {
                    AddReminder.datePicker.updateDate(selectedYear, selectedMonth, selectedDay);
                }
                else if (callerActivity.equalsIgnoreCase(FindMyFriend.class.getSimpleName()))
                {
                    FindMyFriend.datePicker.updateDate(selectedYear, selectedMonth, selectedDay);
                }
                else if ((callerActivity.equalsIgnoreCase(FlightSearch.class.getSimpleName())) )
                {
                    FlightSearch.datePicker.updateDate(selectedYear, selectedMonth, selectedDay);
                }
                else if ((callerActivity.equalsIgnoreCase(PlaceMedOrder.class.getSimpleName())) )
                {
                    PlaceMedOrder.datePicker.updateDate(selectedYear, selectedMonth, selectedDay);
                }
                else if ((callerActivity.equalsIgnoreCase(ChatMainScreen.class.getSimpleName())) )
                {
                    ChatMainScreen.datePicker.updateDate(selectedYear, selectedMonth, selectedDay);
                }
                else if ((callerActivity.equalsIgnoreCase(JoinConf.class.getSimpleName())) )
                {
                    JoinConf.datePicker.updateDate(selectedYear, selectedMonth, selectedDay);
                }
                // finish runs after every branch, including when no caller name matches.
                finish();
            }
        });

        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }
}
