/*
 * Builds and runs a form for adding or editing one stored payment method, mainly a credit card.
 * onCreateView inflates the form and wires its listeners. onActivityCreated then loads the card
 * types from SessionManager, reads the session token from shared preferences, fills the shared
 * PageLayout `card` from the launching intent's extras or from blank defaults, and copies it into
 * the views. Card-type buttons and the expiry dialog write into `card` as the user edits; the
 * number, name, default flag and zip code are copied in when Save is pressed. Saving validates,
 * calls insert or update on RideServiceClient, and saveCallback closes the activity or shows the
 * server's message.
 */
package app.booking;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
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
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.config.PaymentTypeLookup;
import app.ride.model.ApiResponse;
import app.ride.model.DisplayOption;
import app.ride.model.PageLayout;
import app.ride.model.RateSelection;

import com.tornelix.gw.components.DateTimePickerDialog;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideServiceClient;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.mylimo.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class PaymentInfoFragment extends Fragment {
    private View rootView = null;
    private TextView currentMethodText = null;
    private EditText cardNumberInput = null;
    private EditText holderNameInput = null;
    private TextView expDateText = null;
    /**
     * Expiry month held at month precision with a 0-based month; it seeds the picker each time it
     * opens and drives the expiry text.
     */
    private GregorianCalendar expiryCalendar = null;
    private RideServiceClient paymentService = null;
    private SessionManager methodRepository = null;
    /**
     * Read from shared preferences, or an empty string if none is stored; sent both as the request
     * description and as a call argument.
     */
    private String sessionToken = null;
    private LinearLayout expDateLayout = null;
    private LinearLayout paymentMethodLayout = null;
    private LinearLayout cardNoLayout = null;
    private LinearLayout nameLayout = null;
    private DateTimePickerDialog expiryDialog = null;
    /**
     * The payment method being edited. onActivityCreated replaces it for a new method, and every
     * save sends whatever it holds at that moment.
     */
    private PageLayout card = null;
    /**
     * Mirrors whether the card fields are shown; validateInput checks nothing while this is false.
     */
    private boolean isCardPayment = false;
    /**
     * Chooses between update (false) and insert (true) on save.
     */
    private boolean isNewPaymentMethod = true;
    /**
     * cardTypeNames is packed from index 0 in the order visible types appear, while cardTypeIds
     * and cardTypeEnabled keep each visible type at its own index in cardTypes.
     */
    private String[] cardTypeNames = null;
    private int[] cardTypeIds = null;
    private boolean[] cardTypeEnabled = null;
    /**
     * Counts the visible entries in cardTypes; a count of exactly 1 makes onActivityCreated lock
     * the form to that type.
     */
    private int enabledTypeCount = 0;
    /**
     * Index in cardTypes of the last visible entry; it is read only when enabledTypeCount is 1.
     */
    private int lastEnabledIndex = 0;
    private ArrayList<DisplayOption> cardTypes = null;
    /**
     * Raw text of the card number field, kept current by its TextWatcher and copied into card on
     * save.
     */
    private String cardNumber = "";
    private Button amexButton = null;
    private Button mastercardButton = null;
    private Button dinersButton = null;
    private Button discoverButton = null;
    private Button visaButton = null;
    private ImageView cardTypeIcon;
    private Switch defaultSwitch = null;
    private EditText zipCodeInput = null;

    /**
     * Each card-type button's tag holds its numeric type id as text; a tag that is not an integer
     * string makes parseInt throw.
     */
    private View.OnClickListener cardTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int selected = Integer.parseInt(v.getTag().toString());
            applyCardTypeSelection(selected);
        }
    };

    /**
     * Gives the payment method row a listener that does nothing when clicked.
     */
    private View.OnClickListener noopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }};

    /**
     * Builds a new dialog on every click, seeded with expiryCalendar so it opens on the last
     * accepted month.
     */
    private View.OnClickListener expiryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            expiryDialog = createExpiryDialog(expiryCalendar);
            expiryDialog.show();
        }
    };

    private DialogInterface.OnClickListener expiryDialogListener = new DialogInterface.OnClickListener(){
        @Override
        public void onClick(DialogInterface dialog, int which){
            if (which == DialogInterface.BUTTON_POSITIVE){
                int selectedYear = expiryDialog.getYear();
                int selectedMonth = expiryDialog.getMonth();

                // A later year always passes. In the current year the picked month, which is
                // 1-based, must be at least the current month plus one, because Calendar.MONTH
                // counts from 0.
                // For example, in March Calendar.MONTH is 2, so months 3 through 12 are accepted.
                if ((selectedYear > Calendar.getInstance().get(Calendar.YEAR)) || (selectedYear == Calendar.getInstance().get(Calendar.YEAR) && selectedMonth >= ((Calendar.getInstance().get(Calendar.MONTH)) + 1))){
                    // Calendar months are 0-based, so a picked month of 7 is stored as 6 here,
                    // while card keeps the 1-based 7.
                    expiryCalendar = createCalendar(selectedYear, selectedMonth - 1);
                    card.setCreditCardExpMonth(selectedMonth);
                    card.setCreditCardExpYear(selectedYear);
                    setExpiryText(AppUtils.cardExpiryFormat.format(expiryCalendar.getTime()));
                }else{
                    // A rejected pick leaves card, expiryCalendar and the shown text unchanged.
                    AppUtils.showMessageDialog(getActivity(), "Edit Payment Method", getString(R.string.invalid_date), null);
                }
            }

            if (which == DialogInterface.BUTTON_NEGATIVE){
                if(expiryDialog != null){
                    expiryDialog.dismiss();
                }
            }
        }
    };

    private DateTimePickerDialog createExpiryDialog(GregorianCalendar calendar){
        DateTimePickerDialog dlg = new DateTimePickerDialog(getActivity(), calendar);
        dlg.setUpDateOnly(R.layout.card_expired_dialog, expiryDialogListener);
        return dlg;
    }

    /**
     * Checks run in a fixed order and stop at the first failure, each showing its own message; a
     * non-card method always passes.
     */
    private boolean validateInput(){
        if (isCardPayment){
            // cardNumber holds the field's text, which for an existing card starts as the stored
            // number until the user types.
            if (cardNumber == null || cardNumber.equals("")){
                AppUtils.showMessageDialog(getActivity(), "Edit Payment Method", getString(R.string.enter_credit_card_number), null);
                return false;
            }

            HashMap<Boolean, String> errorDesc = new HashMap<>();
            errorDesc = AppUtils.validateCardNumber(getContext(), cardNumber, card.getCreditCardType());
            // The validator's map holds its error message under the key false. An entry under
            // false means the number was rejected for the chosen card type (card.getCreditCardType()).
            if (errorDesc.containsKey(false)){
                AppUtils.showMessageDialog(getActivity(), "Edit Payment Method", errorDesc.get(false), null);
                return false;
            }

            // Holder name is copied from its field into card before this runs, so this reads the
            // user's current entry.
            if (card.getCreditCardHolderName().equals("")){
                AppUtils.showMessageDialog(getActivity(), "Edit Payment Method", getString(R.string.enter_first_and_last_name), null);
                return false;
            }

            // Zero for both month and year is the unset state a new method starts with, and it
            // stays that way until a valid pick in the expiry dialog.
            if (card.getCreditCardExpMonth() == 0 && card.getCreditCardExpYear() == 0){
                AppUtils.showMessageDialog(getActivity(), "Edit Payment Method", getString(R.string.enter_date), null);
                return false;
            }
        }

        return true;
    }

    /**
     * Writes the type id and its display name into card, then restyles the five buttons so only
     * the chosen one is highlighted.
     */
    private void applyCardTypeSelection(int selected) {
        card.setCreditCardType(selected);
        card.setCaption(AppUtils.getCardTypeName(selected));

        // Only ids 1 to 5 restyle the buttons, with the selected one white on black and the rest
        // black on white. Any other id still updates the card's type and caption but leaves the
        // button colours as they were.
        switch (selected) {
            case 3: // Visa
                amexButton.setTextColor(getResources().getColor(R.color.black));
                amexButton.setBackgroundColor(getResources().getColor(R.color.white));
                mastercardButton.setTextColor(getResources().getColor(R.color.black));
                mastercardButton.setBackgroundColor(getResources().getColor(R.color.white));
                dinersButton.setTextColor(getResources().getColor(R.color.black));
                dinersButton.setBackgroundColor(getResources().getColor(R.color.white));
                discoverButton.setTextColor(getResources().getColor(R.color.black));
                discoverButton.setBackgroundColor(getResources().getColor(R.color.white));
                visaButton.setTextColor(getResources().getColor(R.color.white));
                visaButton.setBackgroundColor(getResources().getColor(R.color.black));
                break;
            case 2: // MasterCard
                amexButton.setTextColor(getResources().getColor(R.color.black));
                amexButton.setBackgroundColor(getResources().getColor(R.color.white));
                mastercardButton.setTextColor(getResources().getColor(R.color.white));
                mastercardButton.setBackgroundColor(getResources().getColor(R.color.black));
                dinersButton.setTextColor(getResources().getColor(R.color.black));
                dinersButton.setBackgroundColor(getResources().getColor(R.color.white));
                discoverButton.setTextColor(getResources().getColor(R.color.black));
                discoverButton.setBackgroundColor(getResources().getColor(R.color.white));
                visaButton.setTextColor(getResources().getColor(R.color.black));
                visaButton.setBackgroundColor(getResources().getColor(R.color.white));
                break;
            case 1: // American Express
                amexButton.setTextColor(getResources().getColor(R.color.white));
                amexButton.setBackgroundColor(getResources().getColor(R.color.black));
                mastercardButton.setTextColor(getResources().getColor(R.color.black));
                mastercardButton.setBackgroundColor(getResources().getColor(R.color.white));
                dinersButton.setTextColor(getResources().getColor(R.color.black));
                dinersButton.setBackgroundColor(getResources().getColor(R.color.white));
                discoverButton.setTextColor(getResources().getColor(R.color.black));
                discoverButton.setBackgroundColor(getResources().getColor(R.color.white));
                visaButton.setTextColor(getResources().getColor(R.color.black));
                visaButton.setBackgroundColor(getResources().getColor(R.color.white));
                break;
            case 5: // Discover
                amexButton.setTextColor(getResources().getColor(R.color.black));
                amexButton.setBackgroundColor(getResources().getColor(R.color.white));
                mastercardButton.setTextColor(getResources().getColor(R.color.black));
                mastercardButton.setBackgroundColor(getResources().getColor(R.color.white));
                dinersButton.setTextColor(getResources().getColor(R.color.black));
                dinersButton.setBackgroundColor(getResources().getColor(R.color.white));
                discoverButton.setTextColor(getResources().getColor(R.color.white));
                discoverButton.setBackgroundColor(getResources().getColor(R.color.black));
                visaButton.setTextColor(getResources().getColor(R.color.black));
                visaButton.setBackgroundColor(getResources().getColor(R.color.white));
                break;
            case 4: // Diners
                amexButton.setTextColor(getResources().getColor(R.color.black));
                amexButton.setBackgroundColor(getResources().getColor(R.color.white));
                mastercardButton.setTextColor(getResources().getColor(R.color.black));
                mastercardButton.setBackgroundColor(getResources().getColor(R.color.white));
                dinersButton.setTextColor(getResources().getColor(R.color.white));
                dinersButton.setBackgroundColor(getResources().getColor(R.color.black));
                discoverButton.setTextColor(getResources().getColor(R.color.black));
                discoverButton.setBackgroundColor(getResources().getColor(R.color.white));
                visaButton.setTextColor(getResources().getColor(R.color.black));
                visaButton.setBackgroundColor(getResources().getColor(R.color.white));
                break;
        }
    }

    /**
     * Wraps card in a RateSelection (code set to the key string, description to the session token)
     * and sends it as an insert; the reply goes to saveCallback.
     */
    public void addCard(){
        if (validateInput()){
            RateSelection rate = new RateSelection();
            rate.setCode("YOUR_API_KEY");
            rate.setDescription(sessionToken);
            rate.setRate(card);
            paymentService.insertUserPaymentMethod(getActivity(), saveCallback, rate, "YOUR_API_KEY", sessionToken);
        }
    }

    /**
     * Shared by insert and update, so both end the same way.
     */
    private RideServiceClient.ResultCallback saveCallback = new RideServiceClient.ResultCallback() {
        @Override
        public void onResult(ApiResponse result) {
            // A status code of 999 is the only path that closes the screen; RESULT_OK with
            // update_data set to true tells the caller to reload.
            if (result.getStatusCode() == 999) {
                Intent intent = new Intent();
                intent.putExtra("update_data", true);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }else{
                // A null, empty or whitespace-only message falls back to the generic text.
                if (result.getMessage() != null && result.getMessage().trim().length() != 0){
                    AppUtils.showMessageDialog(getActivity(), "Edit Payment Method", result.getMessage(), null);
                }else{
                    AppUtils.showMessageDialog(getActivity(), "Edit Payment Method", "An error occured", null);
                }
            }
        }
    };

    /**
     * Shows or hides the number, name and expiry sections together and records the choice in
     * isCardPayment, which validateInput reads.
     */
    public void setCardFieldsVisible(boolean display){
        isCardPayment = display;

        if (display){
            cardNoLayout.setVisibility(LinearLayout.VISIBLE);
            nameLayout.setVisibility(LinearLayout.VISIBLE);
            expDateLayout.setVisibility(LinearLayout.VISIBLE);
        }else{
            cardNoLayout.setVisibility(LinearLayout.GONE);
            nameLayout.setVisibility(LinearLayout.GONE);
            expDateLayout.setVisibility(LinearLayout.GONE);
            // Hiding the card section also clears the card type in card, so a non-card save
            // carries type 0.
            card.setCreditCardType(0);
        }
    }

    /**
     * Same request shape as addCard, sent as an update of the method whose id card carries.
     */
    public void updateCard(){
        if (validateInput()){
            RateSelection update = new RateSelection();
            update.setCode("YOUR_API_KEY");
            update.setDescription(sessionToken);
            update.setRate(card);
            paymentService.updateUserPaymentMethod(getActivity(), saveCallback, update, "YOUR_API_KEY", sessionToken);
        }
    }

    /**
     * clear() resets every field first, so the result is midnight on day 1 of the given month with
     * no leftover time of day; createCalendar(y, 11) gives 1 December of year y.
     */
    public GregorianCalendar createCalendar(int year, int month){
        GregorianCalendar cal = new GregorianCalendar();
        cal.clear();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        return cal;
    }

    /**
     * Keeps only the last four characters behind " ***", so "123456789" becomes " ***6789"; a
     * shorter string or null makes the call throw, and the catch returns the input unchanged.
     */
    public String maskCardNumber(String cardNo){
        try{
            if (cardNo != ""){
                String temp = cardNo.substring(cardNo.length() - 4);
                cardNo = " ***" + temp;
            }
        }catch (Exception ex){
        }

        return cardNo;
    }

    /**
     * Public route to the same button restyling and card update that a button click triggers.
     */
    public void setCardType(int cardTypeId){
        applyCardTypeSelection(cardTypeId);
    }

    protected void setExpiryText(String expiryText){
        expDateText.setText(expiryText);
    }

    @Override
    public String toString(){
        return "PaymentInfoFragment";
    }

    /**
     * Runs after onCreateView, so every view field used below is already set.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        getActivity().setTitle(getString(R.string.payment_info));

        paymentService = RideServiceClient.getInstance();

        methodRepository = SessionManager.getInstance(getActivity());
        cardTypes = methodRepository.getCardTypes();
        // All three arrays are sized to every card type, visible or not.
        cardTypeNames = new String[cardTypes.size()];
        cardTypeIds = new int[cardTypes.size()];
        cardTypeEnabled = new boolean[cardTypes.size()];

        // An exception while reading an entry stops the loop, and the catch lets the rest of setup
        // go on with the counts reached so far.
        try{
            for (int i = 0; i < cardTypes.size(); i++){
                if (cardTypes.get(i).isVisible()){
                    cardTypeNames[enabledTypeCount] = cardTypes.get(i).getCode();
                    cardTypeIds[i] = cardTypes.get(i).getQuantity();
                    cardTypeEnabled[i] = cardTypes.get(i).isEnabled();
                    lastEnabledIndex = i;
                    enabledTypeCount++;
                }
            }
        }catch (Exception ex){
        }

        // The preferences file name is built from the app name, so each app name reads its own
        // token.
        SharedPreferences preferences = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE);
        sessionToken = preferences.getString("SESSION_TOKEN", "");

        // Starts from the launching intent's extras, which must be present, since getExtras() is
        // dereferenced directly.
        card = new PageLayout();
        card.setPaymentMethodId(getActivity().getIntent().getExtras().getInt("PAYMENT_METHOD_ID"));
        card.setPaymentMethodType(getActivity().getIntent().getExtras().getInt("PAYMENT_METHOD_TYPE"));
        card.setDefault(getActivity().getIntent().getExtras().getBoolean("IS_DEFAULT"));

        // With no flag in the intent, the screen treats the method as new.
        isNewPaymentMethod = getActivity().getIntent().getBooleanExtra("is_new_payment_method", true);
        if (isNewPaymentMethod){
            getActivity().setTitle(R.string.add_payment_method);
        }else{
            getActivity().setTitle(R.string.edit_payment_method);
        }

        // A new method replaces card with a blank credit card, dropping the id, type and default
        // flag just read from the extras.
        if (isNewPaymentMethod){
            currentMethodText.setText(PaymentTypeLookup.getPaymentTypeName(getActivity(), PaymentTypeLookup.getCreditCardId(getActivity())));
            setCardFieldsVisible(true);

            card = new PageLayout();
            card.setPaymentMethodType(PaymentTypeLookup.getCreditCardId(getActivity()));
            card.setPaymentMethodId(0);
            card.setDefault(false);
            // A new card starts on the American Express type, so that button is highlighted when
            // the form opens.
            card.setCreditCardType(AppUtils.getCardTypeCode("AmericanExpress"));
            card.setCreditCardNumber("");
            card.setCreditCardHolderName("");
            card.setCreditCardExpYear(0); // expiry year
            card.setCreditCardExpMonth(0); // expiry month
            card.setCreditCardPostalCode(""); // zip code

            if (card.getPaymentMethodType() != PaymentTypeLookup.getCreditCardId(getActivity())){
                setCardFieldsVisible(false);
            }else{
                setCardFieldsVisible(true);
            }
        }else{
            // The edit path copies every stored card detail from the extras into card.
            card.setDefault(getActivity().getIntent().getExtras().getBoolean("CREDIT_CARD_IS_DEFAULT"));
            card.setCreditCardType(getActivity().getIntent().getExtras().getInt("CREDIT_CARD_TYPE"));
            card.setCreditCardNumber(getActivity().getIntent().getExtras().getString("CREDIT_CARD_NUMBER"));
            card.setCreditCardHolderName(getActivity().getIntent().getExtras().getString("CREDIT_CARD_HOLDER_NAME"));
            card.setCreditCardExpYear(getActivity().getIntent().getExtras().getInt("CREDIT_CARD_EXP_YEAR"));
            card.setCreditCardExpMonth(getActivity().getIntent().getExtras().getInt("CREDIT_CARD_EXP_MONTH"));
            card.setPaymentMethodId(getActivity().getIntent().getExtras().getInt("PAYMENT_METHOD_ID"));
            card.setPaymentMethodType(getActivity().getIntent().getExtras().getInt("PAYMENT_METHOD_TYPE"));
            card.setDefault(getActivity().getIntent().getExtras().getBoolean("IS_DEFAULT"));
            card.setCreditCardPostalCode(getActivity().getIntent().getExtras().getString("CREDIT_CARD_POSTAL_CODE"));

            if (card.getPaymentMethodType() != PaymentTypeLookup.getCreditCardId(getActivity())){
                setCardFieldsVisible(false);
            }else{
                setCardFieldsVisible(true);
            }

            currentMethodText.setText(PaymentTypeLookup.getPaymentTypeName(getActivity(), card.getPaymentMethodType()));
        }

        // A stored expiry is shown as text; otherwise the picker starts at the current month and
        // the expiry text is left as the layout set it.
        if(card.getCreditCardExpMonth() > 0 && card.getCreditCardExpYear() > 0){
            expiryCalendar = createCalendar(card.getCreditCardExpYear(), card.getCreditCardExpMonth() - 1);
            setExpiryText(AppUtils.cardExpiryFormat.format(expiryCalendar.getTime()));
        }else{
            Calendar cal = Calendar.getInstance();
            expiryCalendar = createCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH));
        }

        // Setting the masked text fires the TextWatcher, which puts the masked text into
        // cardNumber, so the real number has to be assigned after this call.
        cardNumberInput.setText(maskCardNumber(card.getCreditCardNumber()));
        zipCodeInput.setText(card.getCreditCardPostalCode());
        cardNumber = card.getCreditCardNumber();
        // Restyles the buttons to match the loaded type.
        setCardType(card.getCreditCardType());
        defaultSwitch.setChecked(card.isDefault());

        if (card.getCreditCardHolderName() != ""){
            holderNameInput.setText(card.getCreditCardHolderName());
        }

        holderNameInput.requestFocus();

        // With exactly one visible card type, the form locks onto it. Its quantity becomes the
        // payment method id, its code sets the payment type and label, and its enabled flag decides
        // whether the card fields show.
        if (enabledTypeCount == 1){
            card.setPaymentMethodId(cardTypes.get(lastEnabledIndex).getQuantity());
            card.setPaymentMethodType(PaymentTypeLookup.getPaymentTypeId(getActivity(), cardTypes.get(lastEnabledIndex).getCode()));
            currentMethodText.setText(cardTypes.get(lastEnabledIndex).getCode());
            setCardFieldsVisible(cardTypes.get(lastEnabledIndex).isEnabled());
            cardTypeIcon.setVisibility(View.INVISIBLE);
        }

        // For the first 250 ms touches cannot move focus into these two fields; the posted
        // Runnable, run on this thread's looper, makes them focusable again.
        holderNameInput.setFocusableInTouchMode(false);
        cardNumberInput.setFocusableInTouchMode(false);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                holderNameInput.setFocusableInTouchMode(true);
                cardNumberInput.setFocusableInTouchMode(true);
            }
        }, 250);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Field values are copied into card first, because validateInput and the request both read
     * from card rather than from the views.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
            card.setCreditCardNumber(cardNumber);
            card.setCreditCardHolderName(holderNameInput.getText().toString());
            card.setDefault(defaultSwitch.isChecked());
            card.setCreditCardPostalCode(zipCodeInput.getText().toString());

            // The card path validates here and again inside addCard or updateCard; the non-card
            // path relies on the check inside them alone.
            if (isCardPayment){
                if (validateInput()){
                    if (!isNewPaymentMethod){
                        updateCard();
                    }else{
                        addCard();
                    }
                }
            }else{
                if (!isNewPaymentMethod){
                    updateCard();
                }else{
                    addCard();
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates with no parent, looks up every view and attaches the listeners; onActivityCreated
     * depends on these fields being set here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = inflater.inflate(R.layout.edit_add_payment_method, null);
        AppUtils.setupHideKeyboardOnTouch(rootView, getActivity());
        AppUtils.hideRestrictedMenuItems(rootView, getActivity());
        paymentMethodLayout = (LinearLayout) rootView.findViewById(R.id.llPaymentMethod);
        paymentMethodLayout.setOnClickListener(noopClickListener);
        expDateLayout = (LinearLayout) rootView.findViewById(R.id.llExpDate);
        expDateLayout.setOnClickListener(expiryClickListener);
        cardNoLayout = (LinearLayout) rootView.findViewById(R.id.llCardNo);
        nameLayout = (LinearLayout) rootView.findViewById(R.id.llName);
        currentMethodText = (TextView) rootView.findViewById(R.id.tvCurrentPaymentMethod);
        cardNumberInput = (EditText) rootView.findViewById(R.id.etCardData);
        amexButton = (Button) rootView.findViewById(R.id.btnCardTypeAmex);
        mastercardButton = (Button) rootView.findViewById(R.id.btnCardTypeMC);
        dinersButton = (Button) rootView.findViewById(R.id.btnCardTypeDine);
        discoverButton = (Button) rootView.findViewById(R.id.btnCardTypeDisc);
        visaButton = (Button) rootView.findViewById(R.id.btnCardTypeVisa);
        zipCodeInput = (EditText) rootView.findViewById(R.id.etZipCode);
        amexButton.setOnClickListener(cardTypeClickListener);
        mastercardButton.setOnClickListener(cardTypeClickListener);
        dinersButton.setOnClickListener(cardTypeClickListener);
        discoverButton.setOnClickListener(cardTypeClickListener);
        visaButton.setOnClickListener(cardTypeClickListener);

        // Returning false leaves the long press unconsumed, so the field's default long-press
        // handling still runs.
        cardNumberInput.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return false;
            }
        });

        // Only afterTextChanged does work: it copies the whole text into cardNumber on every
        // change, typed or set by code.
        cardNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                cardNumber = cardNumberInput.getText().toString();
            }
        });

        holderNameInput = (EditText) rootView.findViewById(R.id.etHolderName);
        expDateText = (TextView) rootView.findViewById(R.id.tvExpDateData);
        // This icon is hidden when the form locks onto a single card type.
        cardTypeIcon = (ImageView) rootView.findViewById(R.id.ivTick12);
        defaultSwitch = (Switch) rootView.findViewById(R.id.switchIsDefault);
        return rootView;
    }
}
