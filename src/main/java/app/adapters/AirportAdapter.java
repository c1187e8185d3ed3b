/*
 * Backs an Android list of airports held as Place objects, one row per airport. Each row shows a
 * name, a city-and-state line, a code and a radio image that marks the airport whose code equals
 * the code given at construction. addAirport appends and refreshes the list, clear empties it, and
 * findByCode returns the matching Place or an upper-cased placeholder. Rows are recycled through
 * the view holder kept in each row's tag.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornelix.gw.structs.Place;
import com.tornelix.mylimo.R;

import java.util.ArrayList;

@SuppressLint("DefaultLocale")
public class AirportAdapter extends BaseAdapter {

    private ArrayList<Place> airports = null;

    private LayoutInflater inflater  = null;

    private String selectedCode = null;
    public AirportAdapter(Context context,String selectedCode)
    {

        this.airports = new ArrayList<Place>();

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.selectedCode = selectedCode;

    }
    public void addAirport(Place airport) {

        airports.add(airport);

        notifyDataSetChanged();

    }
    public void clear(){
        airports.clear();
    }
    /**
     * Upper-cases the query so "ord" finds a stored "ORD", while stored codes are compared
     * unchanged. Without a match it returns a new Place carrying only the upper-cased code, never
     * null. A null code throws at toUpperCase.
     */
    public Place findByCode(String code){


        Place airport = new Place(code.toUpperCase(), "", "", "", "", "", "",null);

        for (Place item : airports)
        {

            if (item.getCode().equals(code.toUpperCase())){

                airport = item;

                break;

            }

        }

        return airport;

    }

    @Override

    public Place getItem(int position) {

        return airports.get(position);

    }

    @Override
    public int getCount() {

        return airports.size();

    }

    @Override
    public long getItemId(int position) {

        return position;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        AirportViewHolder viewHolder;

        View vi = convertView;

        if (convertView == null){

            viewHolder = new AirportViewHolder();

            vi = inflater.inflate(R.layout.item_airport, null);

            viewHolder.nameText = (TextView) vi.findViewById(R.id.tvAirportName);

            viewHolder.cityStateText = (TextView) vi.findViewById(R.id.tvAirportCityState);

            viewHolder.codeText = (TextView) vi.findViewById(R.id.tvAirportCode);

            viewHolder.radio = (ImageView) vi.findViewById(R.id.ivRadio);

            vi.setTag(viewHolder);

        }
        else{

            viewHolder = (AirportViewHolder) vi.getTag();

        }

        if (airports.size()>0)
        {
           viewHolder.nameText.setText(airports.get(position).getName());

            String city = "";

            if (airports.get(position).getCity() != null){

                city = airports.get(position).getCity();

            }

            String state = "";

            // The second half of the city line comes from getFlightNumber. A null value counts as
            // empty, the same as a null city.
            if (airports.get(position).getFlightNumber() != null){

                state = airports.get(position).getFlightNumber();

            }

            // The line is blank only when both parts are empty. Otherwise both are joined with a
            // comma even if one is empty, so city "Chicago" with no state shows "Chicago, " and
            // state "IL" with no city shows ", IL".
            if (city.isEmpty() && state.isEmpty()){

                viewHolder.cityStateText.setText("");

            }
            else{

                viewHolder.cityStateText.setText(city + ", " + state);

            }

            viewHolder.codeText.setText(airports.get(position).getCode());

            viewHolder.radio.setImageResource(R.drawable.tick);

            String code = airports.get(position).getCode();

            // The null check covers a Place with no code. The match against selectedCode is exact
            // and case-sensitive.
            if (code != null && code.equals(selectedCode)) {

                viewHolder.radio.setImageResource(R.drawable.radio_active);

            } else {

                viewHolder.radio.setImageResource(R.drawable.radio_not_active);

            }

        }

        return vi;

    }

    public class AirportViewHolder{

        public TextView nameText;
        public TextView cityStateText;
        public TextView codeText;
        public ImageView radio;

    }

}
