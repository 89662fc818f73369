/*
 * Activity that lets the user pick a time and hands it back to the screen that opened it by
 * writing into that screen's static TimePicker. onCreate reads the caller's class simple name and
 * an optional "#"-separated hour and minute string from the extras, and seeds the picker with
 * them. Set copies the hour and minute into AddReminder, FindMyFriend, PlaceMedOrder or JoinConf,
 * according to the caller name. Every read and write branches on API level: from Android M upward
 * it uses getHour/setHour, and below M it uses getCurrentHour/setCurrentHour. No selection is
 * cached in fields; values are read from the view when Set is pressed.
 */
package com.obvavio.cclib;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import com.obvavio.cclib.heathcare.PlaceMedOrder;

public class CustomTimePicker extends AppCompatActivity
{
    public static final String CALLING_ACTIVITY_TAG = "caller";
    public static final String TIME_TAG = "time";

    private String callerActivity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Makes the window background transparent before the content view is set, so the layout
        // shows without the theme's opaque background.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_custom_time_picker);

        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            callerActivity = extras.getString(CALLING_ACTIVITY_TAG);

            final String timePrefValue = extras.getString(TIME_TAG);
            if(timePrefValue != null)
            {
                // Only the first two parts are read: index 0 is the hour and index 1 the minute.
                // For example, "14#30" seeds the picker at 14:30.
                final String[] timeValues = timePrefValue.split("#");
                TimePicker timePicker = (TimePicker) findViewById(R.id.reminderTimePicker);
                // setHour and setMinute exist only from API 23 (M). Older devices fall back to the
                // current-hour and current-minute setters.
                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    timePicker.setHour(Integer.valueOf(timeValues[0]));
                    timePicker.setMinute(Integer.valueOf(timeValues[1]));;
                }
                else
                {
                    timePicker.setCurrentHour(Integer.valueOf(timeValues[0]));
                    timePicker.setCurrentMinute(Integer.valueOf(timeValues[1]));
                }
            }
        }

        Button btnSet = (Button) findViewById(R.id.btnSet);
        btnSet.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The picker is looked up again here because the variable from onCreate exists
                // only inside that block.
                final TimePicker timePicker = (TimePicker) findViewById(R.id.reminderTimePicker);
                // Clearing focus makes the picker commit a value still being typed into its fields
                // before the getters below read it.
                timePicker.clearFocus();

                // The caller name is matched case-insensitively against each class's simple name.
                // FlightSearch and ChatMainScreen, which the date picker accepts, have no branch
                // here, so nothing is written back for those callers.
                if (callerActivity.equalsIgnoreCase(AddReminder.class.getSimpleName()))
                {
                    if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        AddReminder.time.setHour(timePicker.getHour());
                        AddReminder.time.setMinute(timePicker.getMinute());
                    }
                    else
                    {
                        AddReminder.time.setCurrentHour(timePicker.getCurrentHour());
                        AddReminder.time.setCurrentMinute(timePicker.getCurrentMinute());
                    }
                }
                else if (callerActivity.equalsIgnoreCase(FindMyFriend.class.getSimpleName()))
                {
                    if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        FindMyFriend.time.setHour(timePicker.getHour());
                        FindMyFriend.time.setMinute(timePicker.getMinute());
                    }
                    else
                    {
                        FindMyFriend.time.setCurrentHour(timePicker.getCurrentHour());
                        FindMyFriend.time.setCurrentMinute(timePicker.getCurrentMinute());
                    }
                }
                else if ((callerActivity.equalsIgnoreCase(PlaceMedOrder.class.getSimpleName())) )
                {
                    if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        PlaceMedOrder.time.setHour(timePicker.getHour());
                        PlaceMedOrder.time.setMinute(timePicker.getMinute());
                    }
                    else
                    {
                        PlaceMedOrder.time.setCurrentHour(timePicker.getCurrentHour());
                        PlaceMedOrder.time.setCurrentMinute(timePicker.getCurrentMinute());
                    }
                }
                else if ((callerActivity.equalsIgnoreCase(JoinConf.class.getSimpleName())) )
                {
                    if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        JoinConf.time.setHour(timePicker.getHour());
                        JoinConf.time.setMinute(timePicker.getMinute());
                    }
                    else
                    {
                        JoinConf.time.setCurrentHour(timePicker.getCurrentHour());
                        JoinConf.time.setCurrentMinute(timePicker.getCurrentMinute());
                    }
                }
                // finish runs whether or not a branch matched.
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
