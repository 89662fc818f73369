/*
 * First screen. It shows the EULA text with its "Terms of Service and Privacy Policy" phrase made
 * clickable, and a start button that opens IntroScreensContainer and finishes this activity so
 * Back does not return here.
 */
package com.obvavio.cclib;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);


        String termsofSevice = getResources().getString(R.string.splash_eula);

        // Create span
        Spannable stringSpan = new SpannableString(termsofSevice);

        // A tap launches ACTION_VIEW for the URI in the termsofservice string; a failure, such as
        // no app to handle it, is caught and ignored.
        ClickableSpan clicker = new ClickableSpan() {
            @Override
            public void onClick(View v) {
                //custom click code
                try{
                    String termsofservice = getResources().getString(R.string.termsofservice);
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(termsofservice));
                    startActivity(webIntent);
                }
                catch (Exception e)
                {; }
            }
            public void updateDrawState(TextPaint ds) {// override updateDrawState
                ds.setUnderlineText(false); // set to false to remove underline
            }
        };

        String termsServ = "Terms of Service and Privacy Policy";

        // The phrase must appear verbatim in splash_eula. Its first occurrence plus its length of
        // 35 gives the span, e.g. idx 10 covers characters 10 to 45.
        int idx = termsofSevice.indexOf(termsServ);
        int len = termsServ.length();
        int start = idx;
        int end = idx + len;

        stringSpan.setSpan(clicker, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        TextView text = (TextView)findViewById(R.id.splasheula);
        text.setText(stringSpan);
        text.setClickable(true);
        // LinkMovementMethod routes taps on the text to the ClickableSpan; without it the span
        // would not react.
        text.setMovementMethod(LinkMovementMethod.getInstance());

        View startButton = findViewById(R.id.checkout);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SplashActivity.this, IntroScreensContainer.class);
                startActivity(i);
                finish();
            }
        });
    }

}
