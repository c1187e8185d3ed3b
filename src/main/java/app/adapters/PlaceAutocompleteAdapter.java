/*
 * Gives an autocomplete text view its place suggestions. Typed text goes through the filter, which
 * fetches predictions through AppUtils on the filter's worker thread and keeps their description
 * strings for display. When results are published on the UI thread, the raw JSON predictions are
 * handed to static fields of the booking fragments. Rows show the descriptions while the fragments
 * read the full prediction objects.
 */
package app.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import app.booking.EditLocationFragment;
import app.booking.PickupDropoffFragment;

import com.tornelix.gw.utils.AppUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceAutocompleteAdapter extends ArrayAdapter<String> implements Filterable {
    private ArrayList<String> descriptions = new ArrayList<String>();
    private ArrayList<JSONObject> predictions = new ArrayList<JSONObject>();


    public PlaceAutocompleteAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    /**
     * A position outside the list returns an empty string rather than throwing; for example, index
     * 3 on a two-entry list gives "".
     */
    @Override
    public String getItem(int index) {
        try {
            return descriptions.get(index);
        }
        catch (IndexOutOfBoundsException e){
            return "";
        }
    }

    @Override
    public int getCount() {
        // Empty until the first accepted query.
        return descriptions.size();
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // Only queries of 3 to 29 characters reach the network. Null, shorter or longer
                // ones return empty results, so publishResults keeps the previous descriptions.
                if (constraint != null && constraint.length() > 2 && constraint.length() < 30) {
                    ArrayList<String> newDescriptions = new ArrayList<String>();

                    predictions = AppUtils.getPlacePredictions(constraint.toString());

                    // A prediction with no description is skipped, so this list can be shorter
                    // than predictions.
                    for (JSONObject json : predictions){
                        try {
                            newDescriptions.add(json.getString("description"));
                        }
                        catch (JSONException e){
                        }
                    }

                    filterResults.values = newDescriptions;
                    filterResults.count = newDescriptions.size();
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                if (results != null && results.values != null) {
                    descriptions = (ArrayList<String>) results.values;
                }
                // After a rejected query, the fragments get the previous query's predictions
                // again.
                PickupDropoffFragment.cachedJsonResults = predictions;
                EditLocationFragment.autocompleteResults = predictions;
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }
}
