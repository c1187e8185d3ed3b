package com.tornelix.gw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.GetRideFinalActionsActivity;
import com.tornelix.gw.activity.MyPastRidesActivity;
import com.tornelix.gw.activity.RideDetailsActivity;
import com.tornelix.gw.activity.RideReviewActivity;
import com.tornelix.mylimo.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** After a ride: gratuity and rating, then the review survey. */
public class RideFinalActionsTest extends AppTestBase {

    private static <T extends View> List<T> views(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views(((ViewGroup) root).getChildAt(i), type, found);
        }
        return found;
    }

    private static TextView textStartingWith(View root, String prefix) {
        return views(root, TextView.class, new ArrayList<>()).stream()
                .filter(t -> t.getText().toString().startsWith(prefix)).findFirst().orElse(null);
    }

    private static String money(double amount) {
        return String.format(Locale.US, "$%.2f", amount);
    }

    @Test
    public void gratuityRatingAndReviewAreSubmitted() {
        String resNo = server.backend().addRide("demo@example.com", -1, 8, "Empire State Building", "LaGuardia Airport", "Sedan");
        MyPastRidesActivity past = fromMenu(signIn("demo@example.com", "Demo1234", BookRideActivity.class), 2, MyPastRidesActivity.class);
        RideDetailsActivity details = openRide(past, resNo);
        double fare = Double.parseDouble(((TextView) details.findViewById(R.id.tvRateView)).getText().toString().replace("USD $", ""));

        click(details, R.id.btnReviewRide);
        GetRideFinalActionsActivity actions = nextActivity(GetRideFinalActionsActivity.class);
        View screen = actions.findViewById(R.id.flRoot);
        waitUntil("the gratuity options", () -> textStartingWith(screen, " 15%") != null);
        double tip = Math.round(fare * 15) / 100.0;
        assertTrue(textStartingWith(screen, money(fare + Math.round(fare * 20) / 100.0)) != null);
        textStartingWith(screen, " 15%").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(textStartingWith(screen, money(fare + tip)) != null);
        ((RatingBar) actions.findViewById(R.id.rbRatingBar)).setRating(4);
        ((TextView) actions.findViewById(R.id.etComments)).setText("Smooth ride");
        click(actions, R.id.btnSubmit);
        waitUntil("the final actions sent", actions::isFinishing);

        details = openRide(past, resNo);
        assertEquals("Executive Sedan, gratuity " + money(tip), ((TextView) details.findViewById(R.id.tvAdditionalInformation2View)).getText().toString());
        assertEquals("USD " + money(fare + tip), ((TextView) details.findViewById(R.id.tvRateView)).getText().toString());

        click(details, R.id.btnReviewRide);
        RideReviewActivity review = nextActivity(RideReviewActivity.class);
        List<RatingBar> stars = views(review.findViewById(R.id.flRoot), RatingBar.class, new ArrayList<>());
        for (int i = 0; i < stars.size(); i++) stars.get(i).setRating(5 - i);
        shadowOf(review).clickMenuItem(R.id.menu_save);
        waitUntil("the review sent", review::isFinishing);
        assertEquals("Ride Review successfully submitted", ShadowToast.getTextOfLatestToast());
        assertEquals(Map.of("Driver/1", 5, "Driver/2", 4, "Vehicle/3", 3, "Vehicle/4", 2), server.backend().ratings(resNo));
    }
}
