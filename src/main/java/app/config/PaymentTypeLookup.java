package app.config;

import android.content.Context;

import app.ride.model.DisplayOption;

import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.SessionManager;

import java.util.ArrayList;

/**
 * Helper class for looking up payment type ids, names, etc..
 *
 */
public class PaymentTypeLookup {
    
    private static SessionManager settingsCache;

    /**
     * Returns the index of the credit card if it 
     * exists in the "pay with" list.
     * @return The payment type id of a credit card
     */
    public static int getCreditCardId(Context context){
        settingsCache = SessionManager.getInstance(context);


        ArrayList<DisplayOption> payWithList = new ArrayList<DisplayOption>();
        try {
            // The profile's options take precedence; stored settings are used if the profile list
            // is empty or the profile is null.
            payWithList.addAll(AppUtils.currentProfile.getAddons());

            if (payWithList.size() == 0){
                payWithList.addAll(settingsCache.getPayWithOptions());
            }
        }
        catch (NullPointerException e){
            payWithList.addAll(settingsCache.getPayWithOptions());
        }

        
        int result = 0;
        for (int i = 0; i < payWithList.size(); i++){                
            // Matched by exact, case-sensitive name; the entry's quantity holds its payment type
            // id.
            if (payWithList.get(i).getCode().equals("Credit Card")){
                result = payWithList.get(i).getQuantity();
                break;
            }
        }
        
        return result;
    }

    /**
     * Returns the description of payment type based on the id.
     * @param paymentTypeId
     * @return Name of the payment type.
     */
    public static String getPaymentTypeName(Context context, int paymentTypeId){
        settingsCache = SessionManager.getInstance(context);


        ArrayList<DisplayOption> paymentTypes = new ArrayList<DisplayOption>();
        try {
            paymentTypes.addAll((AppUtils.currentProfile.getAddons().size() != 0) ? AppUtils.currentProfile.getAddons() : settingsCache.getPayWithOptions());
        }

        catch (NullPointerException e){
            paymentTypes.addAll(settingsCache.getPayWithOptions());
        }

        
        String result = "";
        for (int i = 0; i < paymentTypes.size(); i++){                
            if (paymentTypeId == (paymentTypes.get(i).getQuantity())){                    
                result = paymentTypes.get(i).getCode();
                break;
            }
        }
        
        return result;
    }

    /**
     * Returns the id of the payment type.
     * 
     * @param paymentTypeName
     * @return Id of the payment type.
     */
    public static int getPaymentTypeId(Context context, String paymentTypeName){
        settingsCache = SessionManager.getInstance(context);


        ArrayList<DisplayOption> paywithList = new ArrayList<DisplayOption>();
        try {
            paywithList.addAll(AppUtils.currentProfile.getAddons());

            if (paywithList.size() == 0){
                paywithList.addAll(settingsCache.getPayWithOptions());
            }
        }

        catch (NullPointerException e){
            paywithList.addAll(settingsCache.getPayWithOptions());
        }

        
        int result = 0;
        for (int i = 0; i < paywithList.size(); i++){
            if (paymentTypeName.equals(paywithList.get(i).getCode())){
                result = paywithList.get(i).getQuantity();
                break;
            }
        }
        
        return result;
    }
    
    /**
     * Returns list of payment types
     * @return payment types
     */
    public static ArrayList<DisplayOption> getPaymentTypes(Context context){
        settingsCache = SessionManager.getInstance(context);


        ArrayList<DisplayOption> paymentTypes = new ArrayList<DisplayOption>();
        try {
            paymentTypes.addAll(AppUtils.currentProfile.getAddons());

            if (paymentTypes.size() == 0){
                paymentTypes.addAll(settingsCache.getPayWithOptions());
            }
        }

        catch (NullPointerException e){
            paymentTypes.addAll(settingsCache.getPayWithOptions());
        }

        
        return paymentTypes;
    }

}
