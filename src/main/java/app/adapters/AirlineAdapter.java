/*
 * Backs an Android list of airlines, one row per Airline with its name, its code and a radio image
 * marking the row whose code equals the code passed to the constructor. addAirline appends and
 * refreshes the list, and findByCode looks an airline up by code. Recycled rows reuse the view
 * holder stored in their tag.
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

import com.tornelix.gw.structs.Airline;
import com.tornelix.mylimo.R;

import java.util.ArrayList;

@SuppressLint("DefaultLocale")
public class AirlineAdapter extends BaseAdapter {

	private ArrayList<Airline> airlines = null;
	private LayoutInflater inflater  = null;
	private String selectedCode = null;
    public class AirlineViewHolder{

        public TextView nameText;
        public TextView codeText;
        public ImageView radio;

    }

	public AirlineAdapter(Context context,String selectedCode){

		this.airlines = new ArrayList<Airline>();

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.selectedCode = selectedCode;

	}

	public void addAirline(Airline airline) {

		airlines.add(airline);

		notifyDataSetChanged();

	}

	/**
	 * Upper-cases the query before comparing, so "lax" finds an item stored as "LAX", but stored
	 * codes are compared as they are. With no match it returns a new Airline with the upper-cased
	 * code and an empty name, never null. A null code throws at toUpperCase.
	 */
	public Airline findByCode(String code){

		Airline airline = new Airline(code.toUpperCase(), "");

		for (Airline item : airlines)
		{

			if (item.getCode().equals(code.toUpperCase())){

				airline = item;

				break;

			}

		}

		return airline;

	}

	@Override

	public Airline getItem(int position) {

		return airlines.get(position);

	}

	@Override
	public int getCount() {

		return airlines.size();

	}

	@Override
	public long getItemId(int position) {

		return position;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		AirlineViewHolder viewHolder;

		View vi = convertView;

		if (convertView == null){

			viewHolder = new AirlineViewHolder();

			vi = inflater.inflate(R.layout.item_airline, null);

			viewHolder.nameText = (TextView) vi.findViewById(R.id.tvAirlineName);

			viewHolder.codeText = (TextView) vi.findViewById(R.id.tvAirlineCode);

			viewHolder.radio = (ImageView) vi.findViewById(R.id.ivRadio);

			vi.setTag(viewHolder);

		}
		else{

			viewHolder = (AirlineViewHolder) vi.getTag();

		}

		viewHolder.nameText.setText(airlines.get(position).getName());

		viewHolder.codeText.setText(airlines.get(position).getCode());

		viewHolder.radio.setImageResource(R.drawable.tick);

		// The selection test is exact and case-sensitive, unlike findByCode. A null selectedCode
		// leaves every row inactive.
		if (airlines.get(position).getCode().equals(selectedCode))
		{

			viewHolder.radio.setImageResource(R.drawable.radio_active);

		}
		else{

			viewHolder.radio.setImageResource(R.drawable.radio_not_active);

		}

		return vi;

	}

}
