/*
 * Builds the rows of a vehicle-type list from Record objects: the code as title, an optional ETA
 * matched from the Destination list, passenger and bag counts, a decoded image, rate text and an
 * info button. Callers fill the list with addVehicleType, which refreshes the view, while
 * clearVehicleTypes empties it without notifying. getView reuses rows through a ViewHolder kept in
 * the row's tag. It reads shared state: the selected code, the etas list, the AppUtils loading
 * flag and the session's price display mode. Taps on a row's info button go to the listener given
 * to the constructor.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.booking.BookRideFragment;
import app.ride.model.Destination;
import app.ride.model.Record;
import app.ride.model.ServiceOption;

import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.mylimo.R;

import java.util.ArrayList;

/**
 * Adapter manages list of vehicle types
 *
 */
public class VehicleTypeAdapter extends BaseAdapter {
    
    private ArrayList<Record> vehicleTypes = null;
    private LayoutInflater inflater = null;
    /**
     * getView compares this with each record's code to show the activated marker and the orange
     * info icon.
     */
    public String selectedVehicleId = null;
    Context context = null;
    private BookRideFragment.AnswerListener infoListener;
    /**
     * -100 means the size has not yet been taken from a decoded image.
     */
    int cachedWidth = -100;
    int cachedHeight = -100;
    /**
     * Each entry is matched to a record by comparing the record's name with the destination's
     * getPhone value.
     */
    public ArrayList<Destination> etas;
    BookRideFragment bookingController;
    
    /**
     * Constructor
     */
    public VehicleTypeAdapter(Context context, BookRideFragment.AnswerListener infoListener, String activatedVehicleId, ServiceOption companyInformation, ArrayList<Destination> etas) {

        this.vehicleTypes = new ArrayList<Record>();
        this.context = context;

        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        context.getSharedPreferences("PREFS_FILE" + context.getString(R.string.app_name), Context.MODE_PRIVATE);

        selectedVehicleId = activatedVehicleId;

        this.etas = etas;
        bookingController = bookingController;

        this.infoListener = infoListener;
    }


    /**
     * Adds a vehicle type
     * @param vehicleType
     */
    public void addVehicleType(Record vehicleType){
        vehicleTypes.add(vehicleType);

        // Each added record triggers its own refresh, so adding five records notifies five times;
        // any exception from the notify is dropped.
        try {
            this.notifyDataSetChanged();
        }
        catch (Exception e){

        }
    }

    /**
     * Clears the vehicle types
     */
    public void clearVehicleTypes(){
        // Observers are not notified here, so a bound list view keeps its old rows until the
        // adapter is next notified.
        vehicleTypes.clear();
    }

    /**
     * Returns a specific vehicle type
     * @param id position of the vehicle type
     */
    @Override
    public Record getItem(int id) {
        // Throws IndexOutOfBoundsException for a position outside 0 to count minus one.
        return this.vehicleTypes.get(id);
    }

    /**
     * Returns the vehicle types
     * @return
     */
    public ArrayList<Record> getVehicleTypes(){
        return this.vehicleTypes;
    }

    /**
     * Returns the count of vehicle types
     * @return count of vehicle types
     */
    @Override
    public int getCount() {
        return this.vehicleTypes.size();
    }

    /**
     * Returns the row id, which is the position
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * ViewHolder manages the vehicle type row view
     */
    public class ViewHolder {
        public ImageView vehicleImage;
        public TextView titleText;
        public TextView maxBagsText;
        public TextView maxPassengersText;
        public TextView rateText;
        public ImageView infoButton;
        public TextView etaText;
        public LinearLayout rateLayout;
        public ProgressBar rateProgress;
        public ImageView bagsLogo;
        public ImageView passengersLogo;
        public View activatedMarker;
    }

    /**
     * Returns a view of the vehicle type
     * 
     * @param position
     * @param convertView
     * @param parent
     * @return view of vehicle type
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final View rowView;
        final ViewHolder holder;
        
        // A new row is inflated and its child views are looked up once; a recycled convertView
        // already carries its holder in the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            // With a null root, the layout parameters of the layout's root element are not
            // applied.
            rowView = this.inflater.inflate(R.layout.item_vehicle_type_workflow, null);

            TextView popupContentLabel = (TextView) rowView.findViewById(R.id.tvTitle);
            TextView recordTableLabel = (TextView) rowView.findViewById(R.id.tvDescription);

            holder.maxPassengersText = (TextView) rowView.findViewById(R.id.tvMaxPassengers);
            holder.maxBagsText = (TextView) rowView.findViewById(R.id.tvMaxBags);
            holder.rateText = (TextView) rowView.findViewById(R.id.tvRate);
            holder.titleText = (TextView) rowView.findViewById(R.id.tvTitle);
            holder.etaText = (TextView) rowView.findViewById(R.id.tvVehicleEta);


            holder.vehicleImage = (ImageView) rowView.findViewById(R.id.ivVehicle);
            holder.bagsLogo = (ImageView) rowView.findViewById(R.id.ivBagsLogo);
            holder.passengersLogo = (ImageView) rowView.findViewById(R.id.ivPassengersLogo);

            RelativeLayout mainRowLayout = (RelativeLayout) rowView.findViewById(R.id.llMain);
            holder.rateLayout = (LinearLayout) rowView.findViewById(R.id.llVehicleRate);
            LinearLayout passengerAndBagsInfoLayout = (LinearLayout) rowView.findViewById(R.id.llMaxPassengersAndBags);

            holder.rateProgress = (ProgressBar) rowView.findViewById(R.id.pbGetRateProgressBar);

            holder.infoButton = (ImageView) rowView.findViewById(R.id.ivInfoButton);

            holder.activatedMarker = rowView.findViewById(R.id.vActivated);

            // Storing the holder as the tag lets a recycled row skip the findViewById lookups.
            rowView.setTag(holder);
        }

        else {
            holder = (ViewHolder) convertView.getTag();
            rowView = convertView;
        }


        Record option = null;
        try {
            option = vehicleTypes.get(position);
        }catch(Exception e){
            option = vehicleTypes.get(position);
        }

        holder.titleText.setText(option.getCode());


        // When etas is null or empty, the ETA view's visibility is not changed here. Each
        // non-matching entry before a match hides it.
        if (etas != null && !etas.isEmpty()) {
            for (Destination lm : etas) {
                // A match needs the name to equal the phone, a non-empty label and a distance of
                // at most 60. For example, distance 45 with label "5 min" shows "ETA 5 min" and
                // also stores that text in option.tag.
                if (option.getName().equals(lm.getPhone()) && !lm.label.isEmpty() && lm.distance <= 60) {
                    holder.etaText.setVisibility(View.VISIBLE);
                    holder.etaText.setText("ETA " + lm.label);
                    option.tag = "ETA " + lm.label;
                    // stop at the matching ETA so later entries don't hide it again
                    break;
                } else {
                    holder.etaText.setVisibility(View.GONE);
                }
            }
        }


        // The passenger count shows only when version is above 1; a version of 1 or less hides
        // both the icon and the text.
        if (option.version > 1){
            holder.passengersLogo.setVisibility(View.VISIBLE);
            holder.maxPassengersText.setVisibility(View.VISIBLE);
            holder.maxPassengersText.setText(String.valueOf(option.version));
        }
        else {
            holder.passengersLogo.setVisibility(View.GONE);
            holder.maxPassengersText.setVisibility(View.GONE);
            holder.maxPassengersText.setText("");
        }

        // The same rule applies to bags: a priority of 1 or less hides the bag icon and count.
        if (option.priority > 1){
            holder.bagsLogo.setVisibility(View.VISIBLE);
            holder.maxBagsText.setVisibility(View.VISIBLE);
            holder.maxBagsText.setText(String.valueOf(option.priority));
        }
        else {
            holder.bagsLogo.setVisibility(View.GONE);
            holder.maxBagsText.setVisibility(View.GONE);
            holder.maxBagsText.setText("");
        }

        // A null or empty byte array hides the image. Bytes that fail to decode leave the image
        // view as the recycled row had it.
        if (option.data != null && option.data.length != 0) {
            Bitmap loadedImageBMP = BitmapFactory.decodeByteArray(option.data, 0, option.data.length);
            if (loadedImageBMP != null){
                // the first decoded image fixes the size used for all rows
                if (cachedHeight == -100 || cachedWidth == -100) {
                    cachedHeight = loadedImageBMP.getHeight();
                    cachedWidth = loadedImageBMP.getWidth();
                }

                holder.vehicleImage.setVisibility(View.VISIBLE);
                // Every image is scaled to the cached size; for example, a first image of 120x80
                // makes a later 200x100 image draw at 120x80.
                holder.vehicleImage.setImageBitmap(Bitmap.createScaledBitmap(loadedImageBMP, cachedWidth, cachedHeight, false));
            }
        }

        else {
            holder.vehicleImage.setVisibility(View.GONE);
        }

        
    	// These final copies let the click listener capture this row's holder and record. The
    	// listener is replaced on each bind, so a recycled row reports the record it now shows.
    	final ViewHolder clickHolder = holder;
    	final Record clickOption = option;
    		
		holder.infoButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                infoListener.onAnswerChosen(clickHolder.infoButton, clickOption);
            }

        });

		
    	// The info button shows only when the label is non-empty and differs from the code. An
    	// exception here goes to AppUtils.ignoreError and leaves the button's previous visibility.
    	try {
			if (!vehicleTypes.get(position).getLabel().isEmpty()){
				if (!vehicleTypes.get(position).getLabel().equals(vehicleTypes.get(position).getCode())){
					holder.infoButton.setVisibility(View.VISIBLE);
				}
				else {
					holder.infoButton.setVisibility(View.GONE);
				}

			}
			else {
				holder.infoButton.setVisibility(View.GONE);
			}

		} catch (Exception e) {
			AppUtils.ignoreError(e);
		}

    	
    	// The selected row gets the marker and the orange icon; other rows get the blue icon and
    	// an INVISIBLE marker, which still takes up its layout space.
    	if (vehicleTypes.get(position).getCode().equals(selectedVehicleId)){
            holder.activatedMarker.setVisibility(View.VISIBLE);

            holder.infoButton.setImageDrawable(context.getResources().getDrawable(R.drawable.vehicle_info_orange));
    	}
    	
    	else {

            holder.activatedMarker.setVisibility(View.INVISIBLE);

            holder.infoButton.setImageDrawable(context.getResources().getDrawable(R.drawable.vehicle_info_blue));
    	}

        // There are three rate states. While AppUtils.isLoaded is set and there is no caption, a
        // gray loading text and a spinner show. A caption shows without the spinner, in green
        // unless it is "n/a". Otherwise the rate area is hidden.
        if (AppUtils.isLoaded && option.caption.isEmpty()){
            holder.rateLayout.setVisibility(View.VISIBLE);
            holder.rateText.setText("Getting rate...");
            holder.rateProgress.setVisibility(View.VISIBLE);
            holder.rateText.setTextColor(context.getResources().getColor(R.color.gray));
        }

        else if (!option.caption.isEmpty()){
            holder.rateText.setText(option.caption);
            holder.rateProgress.setVisibility(View.GONE);

            if (!option.caption.equals("n/a")) {
                holder.rateText.setTextColor(context.getResources().getColor(R.color.green));
            }

            holder.rateLayout.setVisibility(View.VISIBLE);
        }

        else {
            holder.rateLayout.setVisibility(View.GONE);
        }


        // Price display mode 2 hides the rate area whatever the steps above chose, so this check
        // has to come after them.
        if (SessionManager.getInstance(context).getPriceDisplayMode() == 2){
            holder.rateLayout.setVisibility(View.GONE);
        }

        return rowView;
    }
}
