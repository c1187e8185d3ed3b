package app.booking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.adapters.PaymentMethodAdapter;
import app.config.PaymentTypeLookup;
import app.ride.model.PageLayout;
import app.ride.model.RateComponent;
import app.ride.model.Waypoint;
import app.ride.model.RateSelection;

import com.tornelix.gw.activity.EditPaymentMethodActivity;
import com.tornelix.gw.activity.MyPaymentMethodsActivity;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideServiceClient;
import com.tornelix.mylimo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class implements the UI control logic for the My payment methods screen. The API calls
 * used to fetch and add or delete the data on the server are made from this class.
 */
public class PaymentMethodsFragment extends Fragment {

    private RideServiceClient api = null; //Ride service client object reference
    private View rootView = null; // The root of the view hierarchy for this screen
    private ListView listView = null; // The ListView object for displaying the payment methods
    private String sessionToken = ""; // The session token that needs to be used for all API calls
    //Stores a list of payment methods obtained from the server
    private List<PageLayout> paymentMethods = null;
    private PaymentMethodAdapter adapter = null;// Adapter for payment methods
    private PageLayout selectedMethod = null; //Item that has been tapped on
    /**
     * Position of the row last tapped; kept in a field because the location dialog's buttons run
     * later and read it then.
     */
    private int selectedPosition = 0;
    //Labels of the payment methods shown in the delete dialog
    private List<String> displayLabels = new ArrayList<>();
    /**
     * Parallel to displayLabels: the dialog's checked index is used to look up the ID at the same
     * index here. Package-private so DeleteConfirmListener can read it.
     */
    ArrayList<Integer> methodIds = new ArrayList<>();
    private MenuItem addItem = null;
    private MenuItem deleteItem = null;
    public TextView emptyView = null;

    //Reloads the payment methods after they were changed in another screen
    private MyPaymentMethodsActivity.ResultCallback activityResultListener = new MyPaymentMethodsActivity.ResultCallback() {
        @Override
        public void onResult(int requestCode, int resultCode, Intent data) {
            if (resultCode == Activity.RESULT_OK) {
                // Only a result flagged with update_data triggers a reload; any other OK result
                // leaves the list as it is.
                boolean isAddOrDel = data.getBooleanExtra("update_data", false);
                if (isAddOrDel) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    paymentMethods = new ArrayList<>();
                    // A fresh adapter is created here but not attached to the list view;
                    // refreshList attaches it once the fetch returns.
                    adapter = new PaymentMethodAdapter(getActivity(),
                            R.layout.item_payment_method_type);
                    api.fetchUserPaymentMethods(getActivity(), loadCallback,
                            "2VEi7s0h8n7u0SFe-r7v4eEr2C-l4iDe6n3t-A8p6iDOCr-iCsCsFa4507B970E",
                            sessionToken, true);
                }
            }
        }

    };

    //New payment method button is displayed for users who do not have any payment methods.
    //This button also has to check if location services are enabled before allowing the user
    //to go ahead and add a new payment method
    private View.OnClickListener emptyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            //Check if GPS is enabled and ask the user to turn it on if not
            if (AppUtils.isLocationDisabled(getActivity())) {

                AppUtils.showOkCancelDialog(getActivity(),
                        getString(R.string.confirm_about_location_settings),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                //Once the user clicks on OK, go to the location settings menu
                                Intent intent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                getActivity().startActivity(intent);

                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                //User has choosen to not bother with location so we can add a new
                                //method irrespective of the location settings
                                addPaymentMethod();
                            }
                        });
            } else {
                //Location is turned on so ok to add
                addPaymentMethod();
            }
        }
    };

    //This is required to intercept when users click on a particular method in the list.
    //Clicking a method opens it for editing
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
            selectedPosition = position;
            //Check if GPS is enabled and ask the user to turn it on if not
            if (AppUtils.isLocationDisabled(getActivity())) {

                // The edit screen opens whether or not the user turns location on: Cancel opens it
                // straight away, OK only goes to settings.
                AppUtils.showOkCancelDialog(getActivity(),
                        getString(R.string.confirm_about_location_settings),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                //Once the user clicks on OK, go to the location settings menu
                                Intent intent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                getActivity().startActivity(intent);

                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openPaymentMethod(selectedPosition);
                            }
                        });
            } else {
                openPaymentMethod(selectedPosition);
            }
        }
    };

    //This method is used to open the particular payment method entry in the editable format
    private void openPaymentMethod(int position) {
        // The item is read from the adapter, so the position has to match the adapter's order,
        // which refreshList keeps equal to paymentMethods.
        PageLayout paymentMethod = adapter.getItem(position);

        Intent intent = new Intent(getActivity(),
                EditPaymentMethodActivity.class);
        // The PageLayout getters are mapped onto card fields here; the edit screen reads the
        // values back by these extra keys, so the keys and the mapping must stay in step.
        intent.putExtra("CREDIT_CARD_EXP_MONTH",
                paymentMethod.getCreditCardExpMonth());
        intent.putExtra("CREDIT_CARD_EXP_YEAR",
                paymentMethod.getCreditCardExpYear());
        intent.putExtra("CREDIT_CARD_HOLDER_NAME",
                paymentMethod.getCreditCardHolderName());
        intent.putExtra("CREDIT_CARD_NUMBER",
                paymentMethod.getCreditCardNumber());
        intent.putExtra("CREDIT_CARD_TYPE",
                paymentMethod.getCreditCardType());
        intent.putExtra("PAYMENT_METHOD_ID",
                paymentMethod.getPaymentMethodId());
        intent.putExtra("PAYMENT_METHOD_TYPE",
                paymentMethod.getPaymentMethodType());
        intent.putExtra("IS_DEFAULT",
                paymentMethod.isDefault());
        intent.putExtra("CREDIT_CARD_POSTAL_CODE",
                paymentMethod.getCreditCardPostalCode());
        intent.putExtra("is_new_payment_method", false);
        // Started through the activity with request code 0, so the result reaches
        // activityResultListener through the activity and not this fragment.
        getActivity().startActivityForResult(intent, 0);
    }

    /**
     * Method for converting a list of strings into an array of strings which is needed
     * by the single-choice dialog.
     *
     * @param list List of all strings
     * @return Array of strings
     */
    static String[] toStringArray(List<String> list) {
        // The array is only a size hint for toArray; since the sizes match, toArray fills and
        // returns it.
        String[] array = new String[list.size()];
        ArrayList<String> arrList = new ArrayList<>();
        for (String answer : list) {
            Collections.addAll(arrList, answer);
        }
        array = arrList.toArray(array);
        return array;
    }

    /**
     * This method is used to add a new payment method.
     */
    public void addPaymentMethod() {

        Intent intent = new Intent(getActivity(),
                EditPaymentMethodActivity.class);
        intent.putExtra("is_new_payment_method", true);
        getActivity().startActivityForResult(intent, 0);
    }

    /**
     * Method for deleting a payment method from the list of payment methods of the
     * user.
     *
     * @param idToDelete ID of the payment method to remove
     */
    public void deletePaymentMethod(int idToDelete) {

        // Waypoint is only a carrier for the request: the street name takes the fixed key, the
        // town name takes the session token and the stop index takes the ID.
        Waypoint info = new Waypoint();
        info.setStreetName("2VEi7s0h8n7u0SFe-r7v4eEr2C-l4iDe6n3t-A8p6iDOCr-iCsCsFa4507B970E");
        info.setTownName(sessionToken);
        info.setStopIndex(idToDelete);
        api.deleteUserPaymentMethod(getActivity(), saveCallback, info,
                "2VEi7s0h8n7u0SFe-r7v4eEr2C-l4iDe6n3t-A8p6iDOCr-iCsCsFa4507B970E",
                sessionToken);
    }

    //This method is used to update a payment method entry. The user has to long tap on a payment
    // method entry to get to this
    public void updatePaymentMethod() {
        // RateSelection carries the update request in the same way: the code, then the session
        // token, then the method built by the long-click handler.
        RateSelection zoneInfo = new RateSelection();
        zoneInfo.setCode("2VEi7s0h8n7u0SFe-r7v4eEr2C-l4iDe6n3t-A8p6iDOCr-iCsCsFa4507B970E");
        zoneInfo.setDescription(sessionToken);
        zoneInfo.setRate(selectedMethod);
        api.updateUserPaymentMethod(getActivity(), saveCallback, zoneInfo,
                "2VEi7s0h8n7u0SFe-r7v4eEr2C-l4iDe6n3t-A8p6iDOCr-iCsCsFa4507B970E", sessionToken);
    }

    /**
     * This method is used to update the UI from the list of payment methods of the user.
     */
    protected void refreshList() {

        // Clears the adapter and rebuilds it from paymentMethods, so paymentMethods has to hold
        // the full list before this runs.
        adapter.clear();
        adapter.notifyDataSetChanged();
        displayLabels.clear();
        methodIds.clear();
        listView.setAdapter(adapter);

        // isSelectionAllowed becomes false as soon as any method is enabled (default), but nothing
        // reads it afterwards.
        boolean isSelectionAllowed = true;
        for (int i = 0; i < paymentMethods.size(); i++) {
            if (paymentMethods.get(i).isDefault()) {
                isSelectionAllowed = false;
                break;
            }
        }

        // Build the labels and IDs for the delete dialog.
        for (int i = 0; i < paymentMethods.size(); i++) {

            //Credit cards are labelled with the card type and the last 4 digits of the number
            try {
                // A card number shorter than 4 characters makes substring throw; the inner catch then
                // falls back to the payment type name.
                if (paymentMethods.get(i).getPaymentMethodType() == PaymentTypeLookup.getCreditCardId(getActivity())) {
                    //This is a credit card, so the label is the card type followed by ***
                    //and the last 4 digits
                    try {
                        this.displayLabels.add(AppUtils.getCardTypeName(paymentMethods.get(i).
                                getCreditCardType()) + " ***" + paymentMethods.get(i).getCreditCardNumber().
                                substring(paymentMethods.get(i).getCreditCardNumber().length() - 4));
                    } catch (Exception e) {
                        this.displayLabels.add(PaymentTypeLookup.getPaymentTypeName(getActivity(),
                                paymentMethods.get(i).getPaymentMethodType()));
                    }
                } else {
                    this.displayLabels.add(PaymentTypeLookup.getPaymentTypeName(getActivity(),
                            paymentMethods.get(i).getPaymentMethodType()));
                }

                // When a NullPointerException skips this line, the catch below adds the ID so
                // that labels keep lining up with methodIds.
                methodIds.add(paymentMethods.get(i).getPaymentMethodId());
            } catch (NullPointerException e) {
                //In case there is no entry
                this.displayLabels.add(PaymentTypeLookup.getPaymentTypeName(getActivity(),
                        paymentMethods.get(i).getPaymentMethodType()));
                methodIds.add(paymentMethods.get(i).getPaymentMethodId());
            }
        }


        for (PageLayout paymentMethod : paymentMethods) {
            adapter.addPayment(paymentMethod);
        }

        adapter.notifyDataSetChanged();
        showMenuItems();
    }

    // The list may load before the menu exists; onCreateOptionsMenu then shows the items
    private void showMenuItems() {
        if (addItem == null || paymentMethods == null) return;

        //The add action is hidden once there are four or more payment methods
        if (paymentMethods.size() >= 4) {
            addItem.setVisible(false);
        } else {
            addItem.setVisible(true);
        }

        //The delete action is shown only if there are payment methods in our list
        if (paymentMethods.size() == 0) {
            deleteItem.setVisible(false);
        } else {
            deleteItem.setVisible(true);
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        //Set adapter for payment methods
        this.setHasOptionsMenu(true);
        adapter = new PaymentMethodAdapter(getActivity(),
                R.layout.item_payment_method_type);

        //On long click, this payment method is made the default one
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {

                // selectedMethod points to the same object as the list entry, so each of the
                // following setters copies that entry's own values back onto itself. Only the
                // default flag actually changes.
                paymentMethods.get(i).setDefault(true);
                selectedMethod = paymentMethods.get(i);
                selectedMethod.setPaymentMethodType(paymentMethods.get(i).getPaymentMethodType());
                selectedMethod.setPaymentMethodId(paymentMethods.get(i).getPaymentMethodId());
                selectedMethod.setDefault(true);
                selectedMethod.setCreditCardType(paymentMethods.get(i).getCreditCardType());
                selectedMethod.setCreditCardNumber(paymentMethods.get(i).getCreditCardNumber());
                selectedMethod.setCreditCardHolderName(paymentMethods.get(i).getCreditCardHolderName());
                selectedMethod.setCreditCardExpYear(paymentMethods.get(i).getCreditCardExpYear());
                selectedMethod.setCreditCardExpMonth(paymentMethods.get(i).getCreditCardExpMonth());
                selectedMethod.setCreditCardPostalCode(paymentMethods.get(i).getCreditCardPostalCode());
                // Sends the update to the server; saveCallback then reloads the whole list.
                updatePaymentMethod();

                return true;
            }
        });

        //Get session token
        SharedPreferences sessionInfo = getActivity().getSharedPreferences("PREFS_FILE" +
                getString(R.string.app_name), 0);
        // If no token is stored, an empty string is sent to the API.
        sessionToken = sessionInfo.getString("SESSION_TOKEN", "");

        //Before we fetch the payment methods list, clear all the items from the array as well
        paymentMethods = new ArrayList<>();

        api.fetchUserPaymentMethods(getActivity(), loadCallback,
                "2VEi7s0h8n7u0SFe-r7v4eEr2C-l4iDe6n3t-A8p6iDOCr-iCsCsFa4507B970E",
                sessionToken, true);

    }

    //The menu items used for this screen
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.my_payment_methods_menu, menu);
        addItem = menu.findItem(R.id.menu_add_payment_method);
        deleteItem = menu.findItem(R.id.menu_delete_payment_method);
        showMenuItems();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = RideServiceClient.getInstance();

        getActivity().setTitle(getString(R.string.my_payment_methods));

        ((MyPaymentMethodsActivity) getActivity()).setResultCallback(activityResultListener);

        // Inflated with a null parent, so layout params from the root tag are not applied against
        // a container.
        rootView = inflater.inflate(R.layout.my_payment_methods, null);
        listView = rootView.findViewById(R.id.lvPaymentMethods);
        listView.setOnItemClickListener(itemClickListener);
        emptyView = rootView.findViewById(R.id.tvEmpty);
        emptyView.setOnClickListener(emptyClickListener);
        return rootView;
    }

    //Called when the user clicks on the add ot delete icons
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //Get the ID of the overflow item clicked
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.menu_add_payment_method: {

                //Before adding a new payment method, check if GPS is enabled.
                //Check if GPS is enabled and ask the user to turn it on if not
                if (AppUtils.isLocationDisabled(getActivity())) {

                    AppUtils.showOkCancelDialog(getActivity(),
                            getString(R.string.confirm_about_location_settings),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    //Once the user clicks on OK, go to the location settings menu
                                    Intent intent = new Intent(
                                            Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    getActivity().startActivity(intent);

                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    //User has choosen to not bother with location so we can add a new
                                    //method irrespective of the location settings
                                    addPaymentMethod();
                                }
                            });
                } else {
                    //Location is turned on so ok to add
                    addPaymentMethod();
                }

                break;
            }

            case R.id.menu_delete_payment_method: {

                String cancel = getString(R.string.dialog_cancel);
                Spannable cancelSpan = SpannableString.valueOf(cancel + "");
                cancelSpan.setSpan(new StyleSpan(Typeface.BOLD), 0,
                        cancel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


                // Build alert dialog.
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setNeutralButton(cancelSpan, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                // No row starts checked (-1). Choosing a row opens a confirmation dialog, and the
                // row index is used to pick an ID from methodIds.
                builder.setSingleChoiceItems(toStringArray(displayLabels),
                        -1, new PaymentDeleteListener(this));
                final AlertDialog alert = builder.create();
                alert.show();

                //noinspection ConstantConditions
                alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(
                        Color.BLACK);
                // The button can be fetched only after show(); before that it is null.
                alert.getButton(AlertDialog.BUTTON_NEUTRAL)
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().
                                getDimension(R.dimen.text_size_larger));

                break;

            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }

        return true;
    }

    //This is called with the list of payment methods
    private RideServiceClient.ResultCallback loadCallback = response -> {

        // The screen may have been closed before the response came back; without an activity, all
        // UI updates are skipped.
        if (getActivity() == null) {
            return;
        }

        // 999 is the only status this code treats as success.
        if (response.getStatusCode() == 999) {
            if (response instanceof RateComponent) {

                //Clear the array of all list items before we populate it with a refreshed list.
                paymentMethods.clear();

                RateComponent info = (RateComponent) response;
                if (info.getRates().size() > 0) {
                    paymentMethods.addAll(info.getRates());
                    emptyView.setVisibility(View.GONE);
                } else {
                    //The user has not added any methods yet, so the empty view is shown
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {

                // A successful response of a different type adds one placeholder entry from
                // createEmptyBooking.
                PageLayout page = AppUtils.createEmptyBooking();
                paymentMethods.add(page);
            }

            refreshList();
        } else {
            showMenuItems();
            // On failure the empty view is always shown, even when older items are still in the
            // list.
            emptyView.setVisibility(View.VISIBLE);
        }
    };


    //This is executed when a payment method is deleted or updated on the server
    private RideServiceClient.ResultCallback saveCallback = response -> {

        // The screen may have been closed before the response came back.
        if (getActivity() == null) {
            return;
        }

        // A successful save marks the activity result so the previous screen knows to reload, then
        // fetches the list again here.
        if (response.getStatusCode() == 999) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("update_data", true);
            getActivity().setResult(Activity.RESULT_OK, resultIntent);
            api.fetchUserPaymentMethods(getActivity(), loadCallback,
                    "2VEi7s0h8n7u0SFe-r7v4eEr2C-l4iDe6n3t-A8p6iDOCr-iCsCsFa4507B970E",
                    sessionToken, true);
            // These replacements run before the fetch response arrives. loadCallback then fills
            // the new list, and refreshList attaches the adapter again.
            paymentMethods = new ArrayList<>();
            adapter = new PaymentMethodAdapter(getActivity(),
                    R.layout.item_payment_method_type);
            listView.setAdapter(adapter);
        } else {
            if (response.getMessage() != null && response.getMessage().trim().length() != 0) {
                AppUtils.showMessageDialog(getActivity(), "My Payment Methods",
                        response.getMessage(), null);
            } else {
                AppUtils.showMessageDialog(getActivity(), "My Payment Methods",
                        "An error occured", null);
            }
        }
    };
}
