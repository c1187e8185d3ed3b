package com.tornelix.gw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.tornelix.gw.activity.AutoLoginActivity;
import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.CompanyInfoActivity;
import com.tornelix.gw.activity.FindACarActivity;
import com.tornelix.gw.activity.LocateMyDriverOnMapActivity;
import com.tornelix.gw.activity.MyActiveRidesActivity;
import com.tornelix.gw.activity.MyPastRidesActivity;
import com.tornelix.gw.activity.MyRateActivity;
import com.tornelix.gw.activity.SettingsActivity;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.mylimo.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

public class DrawerTest extends AppTestBase {

    private static List<Integer> menuIds() {
        return AppUtils.navMenuItems.stream().map(i -> i.menuId).collect(Collectors.toList());
    }

    @Test
    public void eachItemOpensItsScreen() {
        Activity screen = signIn("demo@example.com", "Demo1234", BookRideActivity.class);
        assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), menuIds());
        int[] items = {0, 1, 2, 3, 6, 8};
        Class<?>[] screens = {BookRideActivity.class, MyActiveRidesActivity.class, MyPastRidesActivity.class, MyRateActivity.class,
                SettingsActivity.class, CompanyInfoActivity.class};
        for (int i = 0; i < items.length; i++) {
            openDrawerItem(screen, items[i]);
            screen = nextActivity((Class<? extends Activity>) screens[i]);
        }
        openDrawerItem(screen, 9);
        nextActivity(AutoLoginActivity.class);
        // The map screens are started, not run: their map is not rendered here
        openDrawerItem(screen, 4);
        assertEquals(LocateMyDriverOnMapActivity.class.getName(), startedScreen());
        openDrawerItem(screen, 5);
        assertEquals(FindACarActivity.class.getName(), startedScreen());
    }

    private static String startedScreen() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void itemsThePlanDoesNotOfferStayHidden() {
        BookRideActivity booking = signIn("basic@example.com", "Demo1234", BookRideActivity.class);
        assertEquals(List.of(0, 1, 2, 6, 7, 8, 9), menuIds());
        openDrawerItem(booking, 6);
        SettingsActivity settings = nextActivity(SettingsActivity.class);
        assertEquals(7, ((ListView) settings.findViewById(R.id.lst_menu_items)).getAdapter().getCount());
        Menu menu = ((NavigationView) settings.findViewById(R.id.nav_view)).getMenu();
        for (int id : new int[]{R.id.nav_find_a_car, R.id.nav_locate_my_driver, R.id.nav_get_rate}) assertFalse(menu.findItem(id).isVisible());
    }

    @Test
    public void aboutShowsTheCompany() {
        BookRideActivity booking = signIn("demo@example.com", "Demo1234", BookRideActivity.class);
        openDrawerItem(booking, 8);
        CompanyInfoActivity about = nextActivity(CompanyInfoActivity.class);
        assertEquals("Demo Limousine Service drives sedans, SUVs, vans and limousines in the New York area around the clock.",
                ((TextView) about.findViewById(R.id.tvAboutText)).getText().toString());
        assertEquals("(212) 555-0142", ((TextView) about.findViewById(R.id.tvContactPhone)).getText().toString());
        assertEquals(R.drawable.imgbglogo, shadowOf(((ImageView) about.findViewById(R.id.ivCompanyLogo)).getDrawable()).getCreatedFromResId());
        click(booking, R.id.llMenuLogo);
        nextActivity(CompanyInfoActivity.class);
    }

    @Test
    public void contactUsCallsTheCompany() {
        BookRideActivity booking = signIn("demo@example.com", "Demo1234", BookRideActivity.class);
        openDrawerItem(booking, 7);
        assertEquals("Do you want to call Demo Limousine Service at (212) 555-0142?", dialogMessage());
        clickDialogButton("Yes");
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:(212) 555-0142"), call.getData());
    }
}
