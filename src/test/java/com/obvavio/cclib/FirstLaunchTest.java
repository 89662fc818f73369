package com.obvavio.cclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1: the launcher finds no profile and shows the EULA; the intro's nine pages lead to registration. */
@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

    @Test
    public void launcherWithoutProfileShowsSplashAndTheIntroLeadsToRegistration() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SecondScreen.class.getName(), launch.getComponent().getClassName());
        SecondScreen launcher = Robolectric.buildActivity(SecondScreen.class, launch).setup().get();
        assertTrue(launcher.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.checkout).performClick();
        Intent intro = shadowOf(app).getNextStartedActivity();
        IntroScreensContainer tour = Robolectric.buildActivity(IntroScreensContainer.class, intro).setup().get();
        ViewPager pages = tour.findViewById(R.id.view_pager);
        assertEquals(9, pages.getAdapter().getCount());
        for (int page = 1; page < 9; page++) {
            tour.findViewById(R.id.btn_next).performClick();
            assertEquals(page, pages.getCurrentItem());
        }
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        tour.findViewById(R.id.btn_next).performClick();
        assertEquals(RegScreenViewPager.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tour.isFinishing());
    }
}
