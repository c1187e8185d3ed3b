/*
 * Turns a list of Badge entries into rows of a settings screen, each with a colored title, an icon
 * and a snippet line. Each row also gets a click handler that asks the hosting SettingsActivity to
 * open the section at that row's position. An empty list still yields one row reading "No Data".
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornelix.gw.activity.SettingsActivity;
import com.tornelix.gw.structs.Badge;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.mylimo.R;

import java.util.ArrayList;

public class SettingsAdapter extends BaseAdapter implements OnClickListener {
	private Activity activity;
	private ArrayList items;

	public Resources resources;
	Badge currentItem = null;

	/**
	 * Static, so every instance shares one inflater, and each new adapter replaces it with one
	 * from its own activity.
	 */
	private static LayoutInflater inflater=null;
	
	public static class SettingsViewHolder{

		public TextView titleText;
		public ImageView iconView;
		public TextView snippetText;

	}
	
	public SettingsAdapter(Activity a, ArrayList d,Resources resLocal) {

		activity = a;

		items = d;

		resources = resLocal;

        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	/**
	 * Returns 1 for an empty list so the single "No Data" row can be drawn.
	 */
	public int getCount() {

	    if (items.size() <=0)
	    	
            return 1;
        
        return items.size();

	}

	public Object getItem(int position) {

		return position;

	}

	public long getItemId(int position) {

		return position;

	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;

		SettingsViewHolder viewHolder;

		if (convertView==null) {

			vi = inflater.inflate(R.layout.settings_row, null);
			
			viewHolder = new SettingsViewHolder();

			viewHolder.titleText = (TextView) vi.findViewById(R.id.tvAction);

			viewHolder.iconView = (ImageView) vi.findViewById(R.id.ivIcon);

			ImageView arrowView = (ImageView) vi.findViewById(R.id.ivArrow);

			viewHolder.snippetText = (TextView) vi.findViewById(R.id.tvSnippet);
			
			vi.setTag(viewHolder);

		}
		else{
			
			viewHolder = (SettingsViewHolder) vi.getTag();
			
		}
		
		if (items.size() <= 0) {

			viewHolder.titleText.setText("No Data");

        } else {

            currentItem = null;

            currentItem = (Badge)items.get( position );

            viewHolder.titleText.setText(currentItem.getText());
			// Color.parseColor throws IllegalArgumentException when the Badge color is not a valid
			// color string such as "#RRGGBB".
			viewHolder.titleText.setTextColor(Color.parseColor(currentItem.getColor()));

			// Looks up the icon by a full name of the form "package:drawable/hint", with
			// AppUtils.selectedAirportCode as the package. getIdentifier returns 0 when nothing
			// matches.
			viewHolder.iconView.setImageResource(resources.getIdentifier(AppUtils.selectedAirportCode + ":drawable/" + currentItem.getHint(), null, null));
            viewHolder.snippetText.setText(currentItem.getBackground());

            // A new listener per bind ties the click to the row's current position. The cast to
            // SettingsActivity fails if the adapter was built with another activity.
            vi.setOnClickListener(new SettingsRowClickListener( position ));

        }
		
		return vi;

	}

    @Override
    public void onClick(View v) {

    }

    private class SettingsRowClickListener implements OnClickListener
    {
        private int position;

        SettingsRowClickListener(int position) {

            this.position = position;

        }

        @Override
        public void onClick(View v){

            ((SettingsActivity) activity).openSection(position);

        }

    }

}
