package com.obvavio.cclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void showsTheEulaWithItsTermsLinkAndStartOpensTheIntro() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        TextView eula = splash.findViewById(R.id.splasheula);
        Spanned text = (Spanned) eula.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        assertEquals("Terms of Service and Privacy Policy",
                text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());

        splash.findViewById(R.id.checkout).performClick();

        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(IntroScreensContainer.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
