package com.tornelix.gw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.EditPaymentMethodActivity;
import com.tornelix.gw.activity.MyPaymentMethodsActivity;
import com.tornelix.gw.activity.SettingsActivity;
import com.tornelix.mylimo.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PaymentMethodsTest extends AppTestBase {

    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR), MONTH = Calendar.getInstance().get(Calendar.MONTH) + 1;

    private MyPaymentMethodsActivity openPaymentMethods() {
        BookRideActivity booking = signIn("demo@example.com", "Demo1234", BookRideActivity.class);
        openDrawerItem(booking, 6);
        MyPaymentMethodsActivity methods = openSetting(nextActivity(SettingsActivity.class), 3, MyPaymentMethodsActivity.class);
        waitUntil("the payment methods", () -> !shown(methods).isEmpty());
        return methods;
    }

    /** The rows as "Visa ***1111 (12/2028)", with " default" on the checked one. */
    private static List<String> shown(Activity methods) {
        ListView list = methods.findViewById(R.id.lvPaymentMethods);
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            boolean checked = shadowOf(((ImageView) row.findViewById(R.id.ivRadio)).getDrawable()).getCreatedFromResId() == R.drawable.radio_active;
            rows.add(((TextView) row.findViewById(R.id.tvPaymentTypeDetails)).getText() + " " + ((TextView) row.findViewById(R.id.tvExpDate)).getText() + (checked ? " default" : ""));
        }
        return rows;
    }

    private static int row(Activity methods, String start) {
        List<String> rows = shown(methods);
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).startsWith(start)) return i;
        throw new AssertionError("no row " + start + " in " + rows);
    }

    /** Opens the expiry date dialog, steps its month or year picker ("+" is 0, "-" is 2) and presses OK. */
    private static void stepExpiry(Activity edit, int picker, int button) {
        click(edit, R.id.llExpDate);
        ViewGroup numberPicker = ShadowAlertDialog.getLatestAlertDialog().findViewById(picker);
        numberPicker.getChildAt(button).performClick();
        clickDialogButton("OK");
    }

    private static void save(EditPaymentMethodActivity edit, MyPaymentMethodsActivity methods) {
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        waitUntil("the payment method to be saved", edit::isFinishing);
        returnResult(edit, methods);
    }

    @Test
    public void addEditMakeDefaultDelete() {
        MyPaymentMethodsActivity methods = openPaymentMethods();
        assertEquals(List.of("Visa ***1111 (12/" + (YEAR + 3) + ") default"), shown(methods));

        shadowOf(methods).clickMenuItem(R.id.menu_add_payment_method);
        EditPaymentMethodActivity add = nextActivity(EditPaymentMethodActivity.class);
        click(add, R.id.btnCardTypeMC);
        type(add, R.id.etCardData, "5555555555554444");
        type(add, R.id.etHolderName, "Dana Demo");
        stepExpiry(add, R.id.year, 0);
        assertEquals(String.format("%02d / %d", MONTH, YEAR + 1), ((TextView) add.findViewById(R.id.tvExpDateData)).getText().toString());
        save(add, methods);
        waitUntil("the new card", () -> shown(methods).contains("MasterCard ***4444 (" + MONTH + "/" + (YEAR + 1) + ")"));

        ListView list = methods.findViewById(R.id.lvPaymentMethods);
        list.performItemClick(null, row(methods, "MasterCard"), 0);
        EditPaymentMethodActivity edit = nextActivity(EditPaymentMethodActivity.class);
        assertEquals("Dana Demo", ((TextView) edit.findViewById(R.id.etHolderName)).getText().toString());
        stepExpiry(edit, R.id.year, 0);
        save(edit, methods);
        waitUntil("the changed card", () -> shown(methods).contains("MasterCard ***4444 (" + MONTH + "/" + (YEAR + 2) + ")"));

        ListView reloaded = methods.findViewById(R.id.lvPaymentMethods);
        reloaded.getOnItemLongClickListener().onItemLongClick(reloaded, null, row(methods, "MasterCard"), 0);
        waitUntil("the new default", () -> shown(methods).equals(List.of("Visa ***1111 (12/" + (YEAR + 3) + ")",
                "MasterCard ***4444 (" + MONTH + "/" + (YEAR + 2) + ") default")));

        shadowOf(methods).clickMenuItem(R.id.menu_delete_payment_method);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row(methods, "MasterCard"));
        clickDialogButton("OK");
        waitUntil("the card to go", () -> shown(methods).equals(List.of("Visa ***1111 (12/" + (YEAR + 3) + ") default")));
    }

    @Test
    public void cardRules() {
        MyPaymentMethodsActivity methods = openPaymentMethods();
        shadowOf(methods).clickMenuItem(R.id.menu_add_payment_method);
        EditPaymentMethodActivity add = nextActivity(EditPaymentMethodActivity.class);
        click(add, R.id.btnCardTypeMC);
        type(add, R.id.etCardData, "4012888888881881");
        type(add, R.id.etHolderName, "Dana Demo");
        shadowOf(add).clickMenuItem(R.id.menu_save);
        assertEquals("MasterCard numbers must begin with 5.", dialogMessage());
        click(add, R.id.btnCardTypeVisa);
        type(add, R.id.etCardData, "4012888888881882");
        shadowOf(add).clickMenuItem(R.id.menu_save);
        assertEquals("The Visa number is not valid.", dialogMessage());
        type(add, R.id.etCardData, "4012888888881881");
        shadowOf(add).clickMenuItem(R.id.menu_save);
        assertEquals("Please enter the expiration date.", dialogMessage());
        if (MONTH > 1) {
            // the month before this one has passed: an expired card (January has none before it)
            stepExpiry(add, R.id.month, 2);
            assertEquals("The expiration date is not valid.", dialogMessage());
            assertEquals("", ((TextView) add.findViewById(R.id.tvExpDateData)).getText().toString());
        }
        assertFalse(add.isFinishing());
    }
}
