/*
 * Lets the user pick how a booking is paid and, for a credit card, enter or review the card type,
 * number, holder name, expiry and postal code, then returns the choice to the hosting
 * PaymentInfoActivity. onCreateView inflates the layout and binds the views and listeners, and
 * onActivityCreated then fills them, so it depends on that earlier binding. onActivityCreated
 * builds the method arrays from stored or profile options and seeds the shared m_PaymentMethod
 * from the launching intent's extras. The type picker, the saved-methods list (from the profile or
 * from RideServiceClient) and the expiry picker all write into m_PaymentMethod and the views. The
 * Done menu item, or an OK result the activity reports back, copies the fields, validates card
 * data and finishes the activity with result extras.
 */
package app.booking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.adapters.PaymentMethodAdapter;
import app.config.PaymentTypeLookup;
import app.ride.model.ApiResponse;
import app.ride.model.DisplayOption;
import app.ride.model.PageLayout;
import app.ride.model.RateComponent;
import app.ride.model.ContactDetails;

import com.tornelix.gw.activity.EditPaymentMethodActivity;
import com.tornelix.gw.activity.PaymentInfoActivity;
import com.tornelix.gw.components.DateTimePickerDialog;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideServiceClient;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.mylimo.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps one PageLayout, m_PaymentMethod, as the working copy of the selection: each listener and
 * dialog writes into it, and the Done handler reads it back to build the result.
 */
@SuppressLint("SimpleDateFormat")
public class PaymentInfoFragment2 extends Fragment {

    /**
     * Root view inflated in onCreateView; every view field below is looked up from it.
     */
    private View m_View = null;

    private TextView m_CurrentPaymentMethodText = null;
    private EditText m_CardNumberText = null, m_HolderNameText = null;
    private TextView m_ExpDateText = null;
    /**
     * Calendar whose month is 0-based; it sets the expiry picker's starting date and is formatted
     * into the expiry label.
     */
    private GregorianCalendar m_ExpDate = null;

    private RideServiceClient m_ApiClient = null;
    /**
     * Used only in onActivityCreated, to read the stored pay-with options.
     */
    private SessionManager m_PaymentMethodStore = null;
    /**
     * Read from the SESSION_TOKEN preference (empty string if absent) and passed to
     * fetchUserPaymentMethods.
     */
    private String m_SessionToken = null;

    private LinearLayout m_CreditCardLayout = null;
    private LinearLayout m_ExpDateLayout = null;
    private LinearLayout m_PaymentMethodLayout = null;
    /**
     * Hidden when exactly one payment method option is visible, since there is then nothing to
     * choose.
     */
    private ImageView m_TickView;

    /**
     * A new picker is built on each tap of the expiry row; the dialog listener reads the year and
     * month back from it.
     */
    private DateTimePickerDialog m_ExpDatePicker = null;

    private PageLayout m_PaymentMethod = null;
    /**
     * Mirrors the card panel's visibility; validateForm refuses the form whenever it is false.
     */
    private boolean m_CreditCardVisible = false;

    /**
     * Names are packed by visible count, while ids and defaults are indexed by option position, so
     * the same index can refer to different options in these arrays.
     */
    private String[] m_PaymentMethodNames = null;
    private int[] m_PaymentMethodIds = null;
    private boolean[] m_PaymentMethodDefaults = null;
    /**
     * Count of visible options; when it is 1 the type picker does nothing and that option is
     * fixed.
     */
    private int m_DefaultPaymentMethods = 0;
    private ArrayList<DisplayOption> m_PaymentMethods = null;

    /* Payment method list dialog */
    private List<String> m_MethodLabels = new ArrayList<>();
    private ArrayList<Integer> m_MethodIds = new ArrayList<>();
    /**
     * Entries for the saved-methods dialog, indexed the same way as the adapter rows, so a click
     * position maps straight into this list.
     */
    private List<PageLayout> m_MethodList = null;
    private PaymentMethodAdapter m_MethodAdapter = null;


    /* Credit card types */
    private Button m_Amex = null;
    /**
     * Each card type button carries its type id in its tag, which m_CardTypeListener parses.
     */
    private Button m_MC = null;
    private Button m_Diners = null;
    private Button m_Discover = null;
    private Button m_Visa = null;
    private Button m_MyPaymentMethodsButton = null;

    /**
     * Full card number sent on Done; it is kept apart from the edit text because the text can hold
     * the masked form.
     */
    private String m_CardNumber = "";

    /**
     * Captured when the menu is built so the activity result callback can replay the Done action.
     */
    private MenuItem m_DoneMenuItem = null;

    private EditText m_PostalCode = null;

    /**
     * Listeners
     */

    /* Selects the credit card type stored in the clicked button's tag */
    private View.OnClickListener m_CardTypeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag must be a numeric string; Integer.parseInt throws on anything else. The id
            // then picks the highlighted button in selectCardType.
            int ID = Integer.parseInt(v.getTag().toString());
            selectCardType(ID);
        }
    };

    /* Creates and shows the payment method picker dialog */
    private View.OnClickListener m_PaymentMethodListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With exactly one visible option the method is fixed in onActivityCreated, so tapping
            // the panel opens nothing.
            if (m_DefaultPaymentMethods != 1) {
                PaymentMethodDialog dialog = new PaymentMethodDialog(m_onPaymentMethodListener);
                Bundle bundle = new Bundle();
                int idx = 0;
                // Finds the current type among the option ids; if none matches, idx stays 0, e.g.
                // type 7 with ids {3, 5} opens at the first row.
                for (int i = 0, paymentId = m_PaymentMethod.getPaymentMethodType(); i < m_PaymentMethodIds.length; i++) {
                    if (paymentId == m_PaymentMethodIds[i]) {
                        idx = i;
                        break;
                    }
                }
                // The starting row goes to the dialog under the key "position".
                bundle.putInt("position", idx);
                dialog.setArguments(bundle);
                dialog.show(getActivity().getSupportFragmentManager(), "dialog_payment_method");
            }
        }
    };

    /* Handles the my payment methods button */
    private View.OnClickListener m_MyPaymentMethodsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // A fresh list and adapter on each tap, so entries from an earlier load do not
                // pile up.
                m_MethodList = new ArrayList<>();
                m_MethodAdapter = new PaymentMethodAdapter(getActivity(), R.layout.item_select_payment_method);

                if (AppUtils.currentTrip == null
                        || AppUtils.currentTrip == new ContactDetails()) {

                    // With no current trip the methods come from the server, and
                    // m_PaymentMethodsCallback opens the dialog when they arrive.
                    m_ApiClient.fetchUserPaymentMethods(getActivity(),
                            m_PaymentMethodsCallback,
                            "YOUR_API_KEY",
                            m_SessionToken,
                            true);
                } else if (AppUtils.currentProfile.getRates().size() > 0) {
                    // Profile rates are shown directly without a server call.
                    m_MethodList.addAll(AppUtils.currentProfile.getRates());
                    showPaymentMethodDialog();

                } else {
                    AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), "No Payment Methods", null);
                }

            }catch(NullPointerException e){
                // A null profile or rates list in the branches above lands here and falls back to
                // the server fetch.
                m_ApiClient.fetchUserPaymentMethods(getActivity(),
                        m_PaymentMethodsCallback,
                        "YOUR_API_KEY",
                        m_SessionToken,
                        true);

            }
        }
    };

    /**
     * <p>Creates the picker dialog so the user can select the credit card expiration date</p>
     */
    private DateTimePickerDialog createExpDatePicker(GregorianCalendar _initDate) {
        // Date-only picker using the card expiry layout, started at _initDate; both its buttons
        // report to m_ExpDateDialogListener.
        DateTimePickerDialog dlg = new DateTimePickerDialog(getActivity(), _initDate);
        dlg.setUpDateOnly(R.layout.card_expired_dialog,
                m_ExpDateDialogListener);
        return dlg;


    }

    /* Handles the event triggered by clicking on the expired date to show picker dialog */
    private View.OnClickListener m_ExpDateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Starts from the last accepted expiry, or from the current month when none was set.
            m_ExpDatePicker = createExpDatePicker(m_ExpDate);
            m_ExpDatePicker.show();
        }
    };

    /* Listener for expired credit card dialog */
    private DialogInterface.OnClickListener m_ExpDateDialogListener = new DialogInterface.OnClickListener() {


        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == AlertDialog.BUTTON_POSITIVE) {

                int year = m_ExpDatePicker.getYear();

                // The picker month is compared against Calendar.MONTH + 1, so it is treated as
                // 1-based.
                int month = m_ExpDatePicker.getMonth();
                // Calendar.MONTH is 0-based, hence the +1. In June MONTH is 5, so a picked month
                // of 6 or later in the current year passes this check, as does any later year.
                if ((year > Calendar.getInstance().get(Calendar.YEAR))
                        || (year == Calendar.getInstance().get(Calendar.YEAR)
                        && month >= (Calendar.getInstance().get(Calendar.MONTH) + 1))) {
                    // Converts back to Calendar's 0-based month, e.g. a picked 6 becomes MONTH 5,
                    // while the model keeps the 1-based value below.
                    m_ExpDate = makeCalendar(year, month - 1);

                    m_PaymentMethod.setCreditCardExpMonth(month);
                    m_PaymentMethod.setCreditCardExpYear(year);

                    setExpDateText(AppUtils.cardExpiryFormat.format(m_ExpDate.getTime()));
                } else {
                    // A past month leaves m_ExpDate, the model and the label unchanged.
                    AppUtils.showMessageDialog(getActivity(), "Payment Info", getString(R.string.invalid_date), null);
                }
            }

            if (which == AlertDialog.BUTTON_NEGATIVE) {
                // Exceptions from dismissing the picker are ignored so a cancel never crashes the
                // screen.
                if (m_ExpDatePicker != null) {
                    try {
                        m_ExpDatePicker.dismiss();
                    } catch (Exception ex) {
                    }
                }
            }

        }

    };


    /**
     * <p>Retrieves the information from the payment method dialog</p>
     */
    private PaymentMethodDialog.PaymentMethodListener m_onPaymentMethodListener = new PaymentMethodDialog.PaymentMethodListener() {

         @Override
        public void onPaymentMethodSelected(int _id, int _type, String _name, boolean bIsCreditCard) {
            // The picker hands back id, type and display name; the name goes straight into the
            // label, which Done later maps back to an id.
            m_PaymentMethod.setPaymentMethodId(_id);
             m_PaymentMethod.setPaymentMethodType(_type);
            m_CurrentPaymentMethodText.setText(_name);
            // Toggle panel visibility based on type
            setCreditCardVisible(bIsCreditCard);
        }
    };

    private RideServiceClient.ResultCallback m_PaymentMethodsCallback = new RideServiceClient.ResultCallback() {
        @Override
        public void onResult(ApiResponse response) {
            // The reply can arrive after the fragment is detached; without an activity there is no
            // context for dialogs, so it is dropped.
            if (getActivity() == null) {
                return;
            }

            // Only status code 999 is handled as a reply that may carry methods; every other
            // status ends at the confirm dialog below.
            if (response.getStatusCode() == 999) {
                if (!(response instanceof RateComponent)) {
                    // A reply of another type still opens the dialog, with one empty booking from
                    // createEmptyBooking as its only entry.
                    PageLayout defaultLayout = AppUtils.createEmptyBooking();
                    m_MethodList.add(defaultLayout);
                    showPaymentMethodDialog();
                    return;
                }

                // List and adapter are rebuilt so the reply's rates replace anything collected
                // before.
                m_MethodList = new ArrayList<>();
                m_MethodAdapter = new PaymentMethodAdapter(getActivity(), R.layout.item_select_payment_method);

                RateComponent componentDto = (RateComponent) response;
                // An empty rates list falls through to the add-method prompt.
                if (componentDto.getRates().size() > 0) {
                    m_MethodList.addAll(componentDto.getRates());
                    showPaymentMethodDialog();
                    return;
                }
            } else if (response.getMessage() != null) {
                if (response.getMessage().trim().length() > 0)
                    ;
            }
            // Reached for any other status, or for 999 with no rates; accepting opens the
            // add-method screen.
            AppUtils.showConfirmDialog(getActivity(), "No Payment Methods", null, m_OnAddPaymentMethodListener);
        }
    };

    private DialogInterface.OnClickListener m_OnAddPaymentMethodListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            Intent editPaymentMethod = new Intent(getActivity(), EditPaymentMethodActivity.class);
            editPaymentMethod.putExtra("is_new_payment_method", true);
            // Started from the activity with request code 1, so the result reaches
            // PaymentInfoActivity and then m_ActivityResultListener.
            getActivity().startActivityForResult(editPaymentMethod, 1);
        }
    };

    private PaymentInfoActivity.ResultCallback m_ActivityResultListener = new PaymentInfoActivity.ResultCallback() {
        @Override
        public void onResult(int _requestCode, int _resultCode, Intent _result) {
            // Any OK result replays the Done action as though the user tapped it; before the menu
            // exists nothing happens. The request code is not checked.
            if (_resultCode == Activity.RESULT_OK && m_DoneMenuItem != null) {
                onOptionsItemSelected(m_DoneMenuItem);
            }
        }
    };


    /**
     * Utility functions
     */
    /* Validates the credit card form */
    private boolean validateForm() {
        // Returns false whenever the card panel is hidden or there is no model; otherwise it
        // checks number, card validity, holder name and expiry in that order, showing a dialog and
        // returning false at the first failure.
        if (m_CreditCardVisible && m_PaymentMethod != null) {
            if (m_PaymentMethod.getCreditCardNumber().equals("")) {
                AppUtils.showMessageDialog(getActivity(), "Payment Info", getString(R.string.enter_credit_card_number), null);
                return false;
            }

            HashMap<Boolean, String> cardValidation = new HashMap<>();
            // The returned map signals an invalid number by holding a false key whose value is the
            // message to show.
            cardValidation = AppUtils.validateCardNumber(getContext(), m_CardNumber, m_PaymentMethod.getCreditCardType());
            if (cardValidation.containsKey(false)) {
                AppUtils.showMessageDialog(getActivity(), "Edit Payment Method", cardValidation.get(false),
                        null);
                return false;
            }

            if (m_PaymentMethod.getCreditCardHolderName().equals("")) {
                AppUtils.showMessageDialog(getActivity(), "Payment Info", getString(R.string.enter_first_and_last_name), null);
                return false;
            }

            // Expiry counts as missing only when both month and year are 0, as seeded from absent
            // intent extras.
            if (m_PaymentMethod.getCreditCardExpMonth() == 0 && m_PaymentMethod.getCreditCardExpYear() == 0) {
                AppUtils.showMessageDialog(getActivity(), "Payment Info", getString(R.string.enter_date), null);
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /* Selects the credit card type button*/
    private void selectCardType(int ID) {
        // The id and caption are stored for any value, but only ids 1 to 5 change the buttons: the
        // chosen one turns white on black and the rest black on white.
        m_PaymentMethod.setCreditCardType(ID);
        m_PaymentMethod.setCaption(AppUtils.getCardTypeName(ID));
        switch (ID) {
            case 1: // Amex
                m_Amex.setTextColor(getResources().getColor(R.color.white));
                m_Amex.setBackgroundColor(getResources().getColor(R.color.black));
                m_MC.setTextColor(getResources().getColor(R.color.black));
                m_MC.setBackgroundColor(getResources().getColor(R.color.white));
                m_Diners.setTextColor(getResources().getColor(R.color.black));
                m_Diners.setBackgroundColor(getResources().getColor(R.color.white));
                m_Discover.setTextColor(getResources().getColor(R.color.black));
                m_Discover.setBackgroundColor(getResources().getColor(R.color.white));
                m_Visa.setTextColor(getResources().getColor(R.color.black));
                m_Visa.setBackgroundColor(getResources().getColor(R.color.white));
                break;
            case 2: // MasterCard
                m_Amex.setTextColor(getResources().getColor(R.color.black));
                m_Amex.setBackgroundColor(getResources().getColor(R.color.white));
                m_MC.setTextColor(getResources().getColor(R.color.white));
                m_MC.setBackgroundColor(getResources().getColor(R.color.black));
                m_Diners.setTextColor(getResources().getColor(R.color.black));
                m_Diners.setBackgroundColor(getResources().getColor(R.color.white));
                m_Discover.setTextColor(getResources().getColor(R.color.black));
                m_Discover.setBackgroundColor(getResources().getColor(R.color.white));
                m_Visa.setTextColor(getResources().getColor(R.color.black));
                m_Visa.setBackgroundColor(getResources().getColor(R.color.white));
                break;
            case 4: // Diners
                m_Amex.setTextColor(getResources().getColor(R.color.black));
                m_Amex.setBackgroundColor(getResources().getColor(R.color.white));
                m_MC.setTextColor(getResources().getColor(R.color.black));
                m_MC.setBackgroundColor(getResources().getColor(R.color.white));
                m_Diners.setTextColor(getResources().getColor(R.color.white));
                m_Diners.setBackgroundColor(getResources().getColor(R.color.black));
                m_Discover.setTextColor(getResources().getColor(R.color.black));
                m_Discover.setBackgroundColor(getResources().getColor(R.color.white));
                m_Visa.setTextColor(getResources().getColor(R.color.black));
                m_Visa.setBackgroundColor(getResources().getColor(R.color.white));
                break;
            case 5: // Discover
                m_Amex.setTextColor(getResources().getColor(R.color.black));
                m_Amex.setBackgroundColor(getResources().getColor(R.color.white));
                m_MC.setTextColor(getResources().getColor(R.color.black));
                m_MC.setBackgroundColor(getResources().getColor(R.color.white));
                m_Diners.setTextColor(getResources().getColor(R.color.black));
                m_Diners.setBackgroundColor(getResources().getColor(R.color.white));
                m_Discover.setTextColor(getResources().getColor(R.color.white));
                m_Discover.setBackgroundColor(getResources().getColor(R.color.black));
                m_Visa.setTextColor(getResources().getColor(R.color.black));
                m_Visa.setBackgroundColor(getResources().getColor(R.color.white));
                break;
            case 3: // Visa
                m_Amex.setTextColor(getResources().getColor(R.color.black));
                m_Amex.setBackgroundColor(getResources().getColor(R.color.white));
                m_MC.setTextColor(getResources().getColor(R.color.black));
                m_MC.setBackgroundColor(getResources().getColor(R.color.white));
                m_Diners.setTextColor(getResources().getColor(R.color.black));
                m_Diners.setBackgroundColor(getResources().getColor(R.color.white));
                m_Discover.setTextColor(getResources().getColor(R.color.black));
                m_Discover.setBackgroundColor(getResources().getColor(R.color.white));
                m_Visa.setTextColor(getResources().getColor(R.color.white));
                m_Visa.setBackgroundColor(getResources().getColor(R.color.black));
            default:
                break;
        }
    }


    /**
     * <p>Toggles the credit card panel's visibility</p>
     */
    public void setCreditCardVisible(boolean bVisible) {
        // Flag and panel visibility are changed together so validateForm always matches what the
        // user sees.
        m_CreditCardVisible = bVisible;
        m_CreditCardLayout.setVisibility((bVisible) ? View.VISIBLE : View.GONE);
    }

    public GregorianCalendar makeCalendar(int year, int month) {
        // clear() resets every field first, so the result is the first day of the month at
        // midnight; month is 0-based, e.g. (year, 5) gives the first of June.
        GregorianCalendar cal = new GregorianCalendar();
        cal.clear();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        return cal;
    }

    public String maskCardNumber(String cardNumber) {
        try {
            // Keeps the last four digits after a " ***" prefix, e.g. "12345678" becomes "
            // ***5678". Shorter strings are returned unchanged, and a null input throws inside the
            // try and is returned as null.
            if (cardNumber != "" && cardNumber.length() >= 4) {
                return " ***" + cardNumber.substring(cardNumber.length() - 4);
            }
        } catch (Exception ex) {
        }
        return cardNumber;
    }

    /**
     * Sets the card type
     */
    public void setCardType(int type) {
        // Public entry point so callers outside this class can highlight a card type.
        selectCardType(type);
    }


    /**
     * Lifecycle methods
     */


    @Override
    public void onActivityCreated(Bundle bundle) {
        // Runs after onCreateView, so the view fields used here are already bound.
        super.onActivityCreated(bundle);

        setHasOptionsMenu(true);
        getActivity().setTitle(getString(R.string.payment_info));

        /* Get the service client and the locally stored payment methods */
        m_ApiClient = RideServiceClient.getInstance();
        // Options start from the stored pay-with list and are replaced by the profile's add-ons
        // when both exist.
        m_PaymentMethodStore = SessionManager.getInstance(getActivity());
        m_PaymentMethods = new ArrayList<>();
        m_PaymentMethods.addAll(m_PaymentMethodStore.getPayWithOptions());
        try {
            if (AppUtils.currentProfile != null
                    && AppUtils.currentProfile.getAddons() != null) {
                m_PaymentMethods.clear();
                m_PaymentMethods.addAll(AppUtils.currentProfile.getAddons());
            }

        } catch (NullPointerException e) {
            m_PaymentMethods.addAll(m_PaymentMethodStore.getPayWithOptions());

        }
        // Arrays are sized by all options, hidden ones included. For options [A hidden, B visible,
        // C visible] the names become {B, C, null}, the count becomes 2, and visibleIndex ends at
        // 2, the last visible position.
        m_PaymentMethodNames = new String[m_PaymentMethods.size()];
        m_PaymentMethodIds = new int[m_PaymentMethods.size()];
        m_PaymentMethodDefaults = new boolean[m_PaymentMethods.size()];
        int visibleIndex = 0;
        for (int i = 0; i < m_PaymentMethods.size(); i++) {
            if (m_PaymentMethods.get(i).isVisible()) {
                visibleIndex = i;
                // Names are packed by count, not by i, so only visible entries fill the
                // front of the array. The slots after them stay null.
                m_PaymentMethodNames[m_DefaultPaymentMethods] = m_PaymentMethods.get(i).getCode();
                m_DefaultPaymentMethods++;
            }

            m_PaymentMethodIds[i] = m_PaymentMethods.get(i).getQuantity();

            m_PaymentMethodDefaults[i] = m_PaymentMethods.get(i).isEnabled();
        }

        // With one visible option its name is shown at once and the tick is hidden.
        if (m_DefaultPaymentMethods == 1) {
            m_TickView.setVisibility(View.GONE);
            m_CurrentPaymentMethodText.setText(m_PaymentMethodNames[0]);
        }

        m_MethodAdapter = new PaymentMethodAdapter(getActivity(), R.layout.item_select_payment_method);

        m_MethodList = new ArrayList<>();
        SharedPreferences preferences =
                getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE);
        m_SessionToken =
                preferences.getString("SESSION_TOKEN", "");


        m_PaymentMethod = new PageLayout();

        // A single visible option fixes the type (from its getQuantity) and the id (looked up by
        // its code); otherwise both come from the intent extras.
        if (m_DefaultPaymentMethods == 1) {
            try {
                m_PaymentMethod.setPaymentMethodType(m_PaymentMethods.get(visibleIndex).getQuantity());
                m_PaymentMethod.setPaymentMethodId(PaymentTypeLookup.getPaymentTypeId(getActivity(), m_PaymentMethods.get(visibleIndex).getCode()));
            } catch (IndexOutOfBoundsException ex) {
            }
        } else {
            // Intent.getExtras returns null when the launching intent carries no extras, and this
            // call then throws, so the activity must be started with extras.
            m_PaymentMethod.setPaymentMethodId(getActivity().getIntent().getExtras().getInt("PAYMENT_METHOD_ID"));
            m_PaymentMethod.setPaymentMethodType(getActivity().getIntent().getExtras().getInt("PAYMENT_METHOD_TYPE"));
        }

        /* Toggle the visibility of the credit card if applies */
        if (m_PaymentMethod.getPaymentMethodType() != PaymentTypeLookup.getCreditCardId(getActivity())) {
            setCreditCardVisible(false);
        } else {
            setCreditCardVisible(true);
        }

        /* Set the payment method type. */
        m_CurrentPaymentMethodText.setText(PaymentTypeLookup.getPaymentTypeName(getActivity(), m_PaymentMethod.getPaymentMethodType()));
        // The card fields come from the extras on both branches; absent ints read as 0 and absent
        // strings as null.
        m_PaymentMethod.setDefault(getActivity().getIntent().getExtras().getBoolean("CREDIT_CARD_IS_DEFAULT"));
        m_PaymentMethod.setCreditCardType(getActivity().getIntent().getExtras().getInt("CREDIT_CARD_TYPE"));
        m_PaymentMethod.setCreditCardNumber(getActivity().getIntent().getExtras().getString("CREDIT_CARD_NUMBER"));
        m_PaymentMethod.setCreditCardHolderName(getActivity().getIntent().getExtras().getString("CREDIT_CARD_HOLDER_NAME"));
        m_PaymentMethod.setCreditCardExpYear(getActivity().getIntent().getExtras().getInt("CREDIT_CARD_EXP_YEAR"));
        m_PaymentMethod.setCreditCardExpMonth(getActivity().getIntent().getExtras().getInt("CREDIT_CARD_EXP_MONTH"));
        m_PaymentMethod.setCreditCardPostalCode(getActivity().getIntent().getExtras().getString("CREDIT_CARD_POSTAL_CODE"));


        // The stored month is 1-based, so it is decremented for the calendar; with no expiry the
        // picker starts at the current month and the label stays unset.
        if (m_PaymentMethod.getCreditCardExpMonth() > 0 && m_PaymentMethod.getCreditCardExpYear() > 0) {
            m_ExpDate = makeCalendar(m_PaymentMethod.getCreditCardExpYear(), m_PaymentMethod.getCreditCardExpMonth() - 1);
            setExpDateText(AppUtils.cardExpiryFormat.format(m_ExpDate.getTime()));
        } else {
            Calendar calendar = Calendar.getInstance();
            m_ExpDate = makeCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
        }

        try {
            // A null holder name throws here and is caught below, which writes a placeholder into
            // the name field instead.
            if (!m_PaymentMethod.getCreditCardHolderName().equals("")
                    && m_PaymentMethod.getPaymentMethodType() == PaymentTypeLookup.getCreditCardId(getActivity())) {

                // setText fires the TextWatcher, which overwrites m_CardNumber with the masked
                // text, so the full number must be assigned after it.
                m_CardNumberText.setText(maskCardNumber(m_PaymentMethod.getCreditCardNumber()));
                m_CardNumber = m_PaymentMethod.getCreditCardNumber();
                setCardType(m_PaymentMethod.getCreditCardType());
                m_HolderNameText.setText(m_PaymentMethod.getCreditCardHolderName());
                m_HolderNameText.setFocusableInTouchMode(false);
                m_CardNumberText.setFocusableInTouchMode(false);
                m_PostalCode.setText(m_PaymentMethod.getCreditCardPostalCode());
                // delayed focusable on cardholder name to avoid popping up keyboard
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        m_HolderNameText.setFocusableInTouchMode(true);
                        m_CardNumberText.setFocusableInTouchMode(true);
                    }
                }, 250);
            }
        }catch(NullPointerException ex){
            m_HolderNameText.setText(" Name ");
        }

    }

    protected void setExpDateText(String text) {
        m_ExpDateText.setText(text);
    }

    /**
     * Rebuilds the adapter rows from m_MethodList and shows them in a list dialog; m_MethodAdapter
     * and m_MethodList must be set before calling.
     */
    protected void showPaymentMethodDialog() {

        m_MethodAdapter.clear();
        m_MethodLabels.clear();
        m_MethodIds.clear();
        for (int i = 0; i < m_MethodList.size(); i++) {
            if (m_MethodList.get(i).getPaymentMethodType() == PaymentTypeLookup.getCreditCardId(getActivity())) {
                // Card entries are labelled with the card type name and, on a second line, the
                // number. Other entries use the payment type's name.
                m_MethodLabels.add(AppUtils.getCardTypeName(m_MethodList.get(i).getCreditCardType())
                        + "\n"
                        + m_MethodList.get(i).getCreditCardNumber());
            } else {
                m_MethodLabels.add(PaymentTypeLookup.getPaymentTypeName(getActivity(), m_MethodList.get(i).getPaymentMethodType()));
            }
            m_MethodIds.add(m_MethodList.get(i).getPaymentMethodId());
        }

        for (PageLayout pageLayout : m_MethodList) {
            m_MethodAdapter.addPayment(pageLayout);
        }

        String cancelText = getString(R.string.dialog_cancel);
        // The cancel label is bolded with a span over its full length.
        Spannable spanned = SpannableString.valueOf("" + cancelText);
        spanned.setSpan(new StyleSpan(Typeface.BOLD), 0, cancelText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.select_payment_method));
        builder.setNeutralButton(spanned, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.setAdapter(m_MethodAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {


                // Copies every field of the tapped entry into the working model, replacing the
                // previous selection entirely.
                m_PaymentMethod.setPaymentMethodId(m_MethodList.get(which).getPaymentMethodId());
                m_PaymentMethod.setPaymentMethodType(m_MethodList.get(which).getPaymentMethodType());
                m_PaymentMethod.setCreditCardType(m_MethodList.get(which).getCreditCardType());
                m_PaymentMethod.setCreditCardNumber(m_MethodList.get(which).getCreditCardNumber());
                m_PaymentMethod.setCreditCardHolderName(m_MethodList.get(which).getCreditCardHolderName());
                m_PaymentMethod.setCreditCardExpMonth(m_MethodList.get(which).getCreditCardExpMonth());
                m_PaymentMethod.setCreditCardExpYear(m_MethodList.get(which).getCreditCardExpYear());
                m_PaymentMethod.setDefault(m_MethodList.get(which).isDefault());
                m_PaymentMethod.setCreditCardPostalCode(m_MethodList.get(which).getCreditCardPostalCode());
                // Toggle the visibility of the credit card if applies
                if (m_PaymentMethod.getPaymentMethodType() != PaymentTypeLookup.getCreditCardId(getActivity())) {
                    setCreditCardVisible(false);
                } else {
                    setCreditCardVisible(true);
                }

                m_CurrentPaymentMethodText.setText(PaymentTypeLookup.getPaymentTypeName(getActivity(), m_PaymentMethod.getPaymentMethodType()));
                // As in onActivityCreated, the masked setText triggers the TextWatcher, so
                // m_CardNumber is reset to the full number afterwards.
                m_CardNumberText.setText(maskCardNumber(m_PaymentMethod.getCreditCardNumber()));

                m_PostalCode.setText(m_PaymentMethod.getCreditCardPostalCode());
                m_CardNumber = m_PaymentMethod.getCreditCardNumber();
                setCardType(m_PaymentMethod.getCreditCardType());

                // An empty holder name leaves the name field's current text in place.
                if (!m_PaymentMethod.getCreditCardHolderName().equals("")) {
                    m_HolderNameText.setText(m_PaymentMethod.getCreditCardHolderName());
                }

                // Same 1-based to 0-based conversion as on startup; an entry without expiry resets
                // the picker to the current month.
                if (m_PaymentMethod.getCreditCardExpMonth() > 0 && m_PaymentMethod.getCreditCardExpYear() > 0) {
                    m_ExpDate = makeCalendar(m_PaymentMethod.getCreditCardExpYear(), m_PaymentMethod.getCreditCardExpMonth() - 1);
                    setExpDateText(AppUtils.cardExpiryFormat.format(m_ExpDate.getTime()));
                } else {
                    Calendar calendar = Calendar.getInstance();
                    m_ExpDate = makeCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
                }
                dialog.cancel();

            }
        }); // creates the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();

        // Dialog buttons exist only once the dialog is shown, so the neutral button is resized
        // after show().
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_larger));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.my_payment_info_menu, menu);
        // Kept so m_ActivityResultListener can trigger Done programmatically.
        m_DoneMenuItem = menu.findItem(R.id.menu_done);
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated without a parent; the fragment framework attaches the returned view.
        m_View = inflater.inflate(R.layout.payment_info, null);
        AppUtils.setupHideKeyboardOnTouch(m_View, getActivity());
        AppUtils.hideRestrictedMenuItems(m_View, getActivity());
        ((PaymentInfoActivity)getActivity()).setResultCallback(m_ActivityResultListener);
        /* Payment method panel */
        m_PaymentMethodLayout = (LinearLayout) m_View.findViewById(R.id.llPaymentMethod);
        m_PaymentMethodLayout.setOnClickListener(m_PaymentMethodListener);

        /* Credit card layout */
        m_CreditCardLayout = (LinearLayout) m_View.findViewById(R.id.llCreditCardLayout);


        /* Expiration date initial state and listener*/
        m_ExpDateLayout = (LinearLayout) m_View.findViewById(R.id.llExpDate);
        m_ExpDateLayout.setOnClickListener(m_ExpDateClickListener);

        m_TickView = (ImageView) m_View.findViewById(R.id.ivTick12_payment_info);

        /* Text views and edit texts*/
        m_CurrentPaymentMethodText = (TextView) m_View.findViewById(R.id.tvCurrentPaymentMethod);
        m_HolderNameText = (EditText) m_View.findViewById(R.id.etHolderName);
        m_ExpDateText = (TextView) m_View.findViewById(R.id.tvExpDateData);


        /* Credit card type */
        m_Amex = (Button) m_View.findViewById(R.id.btnCardTypeAmex);
        m_MC = (Button) m_View.findViewById(R.id.btnCardTypeMC);
        m_Diners = (Button) m_View.findViewById(R.id.btnCardTypeDine);
        m_Discover = (Button) m_View.findViewById(R.id.btnCardTypeDisc);
        m_Visa = (Button) m_View.findViewById(R.id.btnCardTypeVisa);
        m_Amex.setOnClickListener(m_CardTypeListener);
        m_MC.setOnClickListener(m_CardTypeListener);
        m_Diners.setOnClickListener(m_CardTypeListener);
        m_Discover.setOnClickListener(m_CardTypeListener);
        m_Visa.setOnClickListener(m_CardTypeListener);

        /* My payment methods button listener */
        m_MyPaymentMethodsButton = (Button) m_View.findViewById(R.id.btnMyPaymentMethods);
        m_MyPaymentMethodsButton.setOnClickListener(m_MyPaymentMethodsClickListener);

        /* Postal code and card number edit text views */
        m_PostalCode = (EditText) m_View.findViewById(R.id.etZipCode);

        m_CardNumberText = (EditText) m_View.findViewById(R.id.etCardData);
        // Gaining focus clears the field, so a masked number is never edited in place; the clear
        // also empties m_CardNumber through the TextWatcher.
        m_CardNumberText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (m_CardNumberText.hasFocus()) {
                    m_CardNumberText.setText("");
                }
            }
        });

        m_CardNumberText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Tracks every change, including programmatic setText calls, which is why full
                // numbers are re-assigned after masking.
                m_CardNumber = m_CardNumberText.getText().toString();
            }
        });


        return m_View;
    }

    @Override
    public String toString() {
        return "PaymentInfoFragment";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_done:

                // The id is recomputed from the displayed label, overriding any id set by the
                // dialogs.
                String methodText= m_CurrentPaymentMethodText.getText().toString();
                m_PaymentMethod.setPaymentMethodId(PaymentTypeLookup.getPaymentTypeId(getActivity(),methodText));
                m_PaymentMethod.setCreditCardNumber(m_CardNumber);
                m_PaymentMethod.setCreditCardHolderName(m_HolderNameText.getText().toString());
                m_PaymentMethod.setCreditCardPostalCode(m_PostalCode.getText().toString());

                Intent result = null;
                /* Return the selected payment method */
                if (m_PaymentMethod.getPaymentMethodId() == PaymentTypeLookup.getCreditCardId(getActivity())) {
                    // A failed check returns true, consuming the tap and keeping the user on the
                    // screen with the message shown.
                    if (!validateForm())
                        return true;
                    result = new Intent();
                    result.putExtra("CREDIT_CARD_EXP_MONTH", m_PaymentMethod.getCreditCardExpMonth());
                    result.putExtra("CREDIT_CARD_EXP_YEAR", m_PaymentMethod.getCreditCardExpYear());
                    result.putExtra("CREDIT_CARD_HOLDER_NAME", m_PaymentMethod.getCreditCardHolderName());
                    result.putExtra("CREDIT_CARD_NUMBER", m_PaymentMethod.getCreditCardNumber());
                    result.putExtra("CREDIT_CARD_TYPE", m_PaymentMethod.getCreditCardType());
                    result.putExtra("PAYMENT_METHOD_ID", m_PaymentMethod.getPaymentMethodId());
                    result.putExtra("PAYMENT_METHOD_TYPE", m_PaymentMethod.getPaymentMethodType());
                    result.putExtra("CREDIT_CARD_POSTAL_CODE", m_PaymentMethod.getCreditCardPostalCode());
                } else {
                    result = new Intent();
                    result.putExtra("PAYMENT_METHOD_ID", m_PaymentMethod.getPaymentMethodId());
                    result.putExtra("PAYMENT_METHOD_TYPE", m_PaymentMethod.getPaymentMethodType());
                    // For non-card methods the chosen type is also saved in the
                    // PREFS_FILE_BOOKRIDE_PAYMENT_INFO preferences, written synchronously by
                    // commit().
                    SharedPreferences.Editor editor = getActivity().getSharedPreferences(
                            "PREFS_FILE_BOOKRIDE_PAYMENT_INFO", Context.MODE_PRIVATE).edit();
                    editor.putInt("PAYMENT_METHOD_TYPE", m_PaymentMethod.getPaymentMethodType());
                    editor.commit();
                }
                // The result goes to whichever activity started the host; finishing closes this
                // screen.
                getActivity().setResult(Activity.RESULT_OK, result);
                getActivity().finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Carries all saved payment fields in one call: method id, type, card type, default flag,
     * holder name, number, expiry month and year, and postal code.
     */
    public interface PaymentInfoCallback {
        void onPaymentInfoSaved(int paymentMethod, int paymentType, int creditCardType, boolean defaultMethod,
                                String holderName, String number, int month, int year, String postalCode);
    }
}
