/*
 * Feeds an autocomplete field with place predictions fetched from a remote SOAP service as the
 * user types. Each prediction is rendered as a row with an icon, its name and an optional
 * distance. The Filter built by getFilter runs the fetch off the main thread using the shared
 * Waypoint2 request, whose location setListener updates and whose type is overwritten with the
 * typed text. publishResults then swaps the fetched Stop list into results on the UI thread.
 * getCount, getItem and clear all work on results rather than on the ArrayAdapter's own storage,
 * which the constructor leaves empty.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import app.ride.model.GeoPoint;
import app.ride.model.ResultList;
import app.ride.model.Waypoint2;

import com.tornelix.gw.structs.Stop;
import com.tornelix.gw.utils.ApiUrls;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.gw.utils.SoapRequestBuilder;
import com.tornelix.gw.utils.XmlResponseParser;
import com.tornelix.mylimo.R;

import java.util.ArrayList;
import java.util.List;

public class RecentLocationAdapter extends ArrayAdapter<Stop> implements Filterable {
    /**
     * Holds the rows being shown. It starts as the constructor list, or empty for null, and each
     * non-null filter result replaces it with the fetched list.
     */
    private List<Stop> results = null;
    Context context;
    private LayoutInflater inflater = null;
    public class RecentLocationViewHolder{
        public TextView labelText;
        public TextView detailsText;
        public TextView distanceText;
        public ImageView logo;
    }
    /**
     * Shared between the UI thread, where setListener sets its location, and the filter thread,
     * which sets its type before each fetch.
     */
    Waypoint2 request;
    private boolean enabled = false;
    /**
     * Collects the names of the latest predictions only so their number can serve as the filter's
     * result count.
     */
    private ArrayList<String> filteredNames;
    public RecentLocationAdapter(Context context, List<Stop> list,Waypoint2 request) {

        super(context, R.layout.item_recent_location);

        this.context = context;

        this.results = list == null ? new ArrayList<Stop>() : list;

        this.request = request;

        this.enabled = enabled;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Picks a row icon from a comma-separated list of place types by looking only at the first
     * entry, lower-cased. For example, "restaurant,food" maps to the restaurant icon, "shoe_store"
     * to the mall icon by its "store" suffix, "meal_takeaway" to the restaurant icon by its
     * prefix, and anything unknown to the generic place icon. The checks run in order and the
     * first match wins. A null type throws.
     */
    private int iconForType(String type) {
        String t = type.contains(",") ? type.split(",")[0] : type;
        String tl = t.toLowerCase();
        if (tl.equals("art_gallery") || tl.equals("museum")) {
            return R.drawable.baseline_museum_black_18pt;
        } else if (tl.equals("airport")) {
            return R.drawable.ic_local_airport_18pt;
        } else if (tl.equals("cafe")) {
            return R.drawable.ic_local_cafe_18pt;
        } else if (tl.equals("bakery") || tl.equals("grocery_or_supermarket") || tl.equals("supermarket")) {
            return R.drawable.ic_local_grocery_store_18pt;
        } else if (tl.equals("doctor") || tl.equals("hospital") || tl.equals("veterinary_care")) {
            return R.drawable.ic_local_hospital_18pt;
        } else if (tl.equals("lodging")) {
            return R.drawable.ic_local_hotel_18pt;
        } else if (tl.equals("library")) {
            return R.drawable.ic_local_library_18pt;
        } else if (tl.endsWith("store") || tl.equals("shopping_mall")) {
            return R.drawable.ic_local_mall_18pt;
        } else if (tl.equals("movie_theater")) {
            return R.drawable.ic_local_movies_18pt;
        } else if (tl.equals("parking")) {
            return R.drawable.ic_local_parking_18pt;
        } else if (tl.equals("tourist_attraction")
                || tl.equals("amusement_park") || tl.equals("aquarium")
                || tl.equals("zoo")) {
            return R.drawable.ic_local_see_18pt;
        } else if (tl.equals("bar") || tl.equals("food") || tl.startsWith("meal_")
                || tl.equals("restaurant")) {
            return R.drawable.ic_restaurant_18pt;
        } else if (tl.equals("light_rail_station") || tl.equals("subway_station")
                || tl.equals("train_station") || tl.equals("transit_station")) {
            return R.drawable.ic_train_18pt;
        } else {
            return R.drawable.ic_place_18pt;
        }
    }

    @Override
    public void clear(){
        results.clear();
        notifyDataSetChanged();
    }

    @Override
    public Stop getItem(int position) {

        return results.get(position);

    }

    /**
     * Builds the SOAP XML for the request and encodes it. It then hands the encoded request and
     * the result element name GWPlaceAutocompleteResult to XmlResponseParser, which yields a
     * ResultList. Called from performFiltering, so it runs on the filter's worker thread rather
     * than the UI thread.
     */
    protected ResultList fetchPredictions(Waypoint2 req) {
        String soapRequest = SoapRequestBuilder.gwPlaceAutocompleteXml(req);
        String url = ApiUrls.getInstance().encodeRequest(soapRequest);
        ResultList resultList = (ResultList)XmlResponseParser.getInstance().parseResponse(url,"GWPlaceAutocompleteResult");
        return resultList;

    }
    public void setListener(GeoPoint location){
        request.location=location;
    }
    @Override
    public int getCount() {
        int tempcount = results.size();
        return tempcount;
    }

    @Override
    public Filter getFilter() {

        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterresults = new FilterResults();
                if (constraint != null)
                {
                    // If the fetch or its parsing throws, the error is logged and an empty result
                    // is published, leaving results unchanged.
                    try {
                        // Queries shorter than two characters skip the fetch and publish an empty
                        // result with count 0.
                        if (constraint.length() > 1) {
                            filteredNames = new ArrayList<String>();
                            request.type = constraint.toString();
                            ResultList predictions = fetchPredictions(request);

                            for (Stop autocompletePlace : predictions.items) {
                                try {
                                    filteredNames.add(autocompletePlace.name);

                                } catch (Exception exception) {
                                }
                            }
                            // The fetched list is swapped in on the UI thread by publishResults.
                            // Count 0 invalidates the list, but results keeps the last fetched
                            // items.
                            filterresults.values = predictions.items;
                            filterresults.count = filteredNames.size();
                        }
                    }catch (Exception ex){ AppUtils.logError(ex);}
                }

                return filterresults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults filterResults) {

                if (filterResults != null && filterResults.values != null) {
                    results = (List<Stop>) filterResults.values;
                }
                if (filterResults != null && filterResults.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }
    @Override
    public long getItemId(int position) {

        return position;

    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        RecentLocationViewHolder viewHolder;

        View v = convertView;

        if (convertView == null){
            viewHolder = new RecentLocationViewHolder();
            v = inflater.inflate(R.layout.item_recent_location, null);
            viewHolder.labelText = (TextView) v.findViewById(R.id.tvLabelLocation);
            viewHolder.detailsText = (TextView) v.findViewById(R.id.tvLocationDetails);
            viewHolder.distanceText = (TextView) v.findViewById(R.id.tvPredictionDistance);
            viewHolder.logo = (ImageView) v.findViewById(R.id.ivLocationLogo);
            v.setTag(viewHolder);
        }
        else{

            viewHolder = (RecentLocationViewHolder) v.getTag();

        }
        // Prediction rows never show the label line.
        viewHolder.labelText.setVisibility(View.GONE);

        Stop stop = results.get(position);
        // A Stop with a place attached gets the blue airport icon and blue text, and others get
        // the icon for their type and black text. Both are set every time, so recycled rows lose
        // their previous styling.
        if (stop.place != null) {
            viewHolder.logo.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_local_airport_blue));
            viewHolder.detailsText.setTextColor(context.getResources().getColor(R.color.button_blue_popup));

        } else {
            viewHolder.logo.setImageDrawable(context.getResources().getDrawable(iconForType(stop.type)));
            viewHolder.detailsText.setTextColor(Color.BLACK);
        }
        viewHolder.detailsText.setText(stop.name);

        // id holds a distance in meters, and -999 means none. On that path distanceText is hidden.
        if (stop.id!=-999) {
            viewHolder.distanceText.setVisibility(View.VISIBLE);
            // the distance is given in meters
            String distance = "";
            // Distance unit 0 in the company settings means miles. The mile value is truncated, so
            // 5000 m shows "3 mi" (5000 × 0.000621371 ≈ 3.11). Any other unit shows the meters
            // divided by 1000 with " km".
            if (SessionManager.getInstance(context).getCompanySettings().getDistanceUnit() == 0)
                distance = String.valueOf((int)(stop.id*0.000621371)) + " mi";
            else
                distance = String.valueOf(stop.id/1000) + " km";
            viewHolder.distanceText.setText(distance);

        } else {
            viewHolder.distanceText.setVisibility(View.GONE);
        }

        return v;
    }
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

}
