package com.tornelix.gw;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.LoginActivity;
import com.tornelix.gw.activity.SplashScreenAlphaAnimActivity;
import com.tornelix.gw.activity.StartActivity;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.mylimo.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

    @Test
    public void withoutSessionLandsOnSignIn() {
        Robolectric.buildActivity(StartActivity.class).setup();
        nextActivity(SplashScreenAlphaAnimActivity.class);
        nextActivity(LoginActivity.class);
    }

    @Test
    public void savedSessionSignsInAndOpensBooking() {
        prefs().edit().putBoolean("USER_ASKED_BIOMETRY_QUESTION", true).apply();
        signIn("demo@example.com", "Demo1234", BookRideActivity.class);
        Robolectric.buildActivity(StartActivity.class).setup();
        nextActivity(SplashScreenAlphaAnimActivity.class);
        BookRideActivity booking = nextActivity(BookRideActivity.class);
        assertTrue(AppUtils.navMenuItems.size() > 0);
        assertTrue(((ListView) booking.findViewById(R.id.lst_menu_items)).getAdapter().getCount() > 0);
    }
}
