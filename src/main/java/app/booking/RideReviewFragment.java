/*
 * Builds a rating screen with one list per service group and sends the user's star ratings for one
 * reservation. onCreateView gets the client and the service selection from SessionManager's
 * company settings, then inflates the layout. onActivityCreated reads the session token and the
 * RES_NO extra. For each group it then adds an ExpandableHeightListView with its own
 * ReviewAdapter, tagged with the group name. Each adapter keeps a ratings list in step with its
 * items, updated by the row rating bars. The save menu item runs submitReview, which gathers the
 * ratings into ItineraryGroups titled by the section tags and posts them; status 999 shows a toast
 * and finishes the activity.
 */
package app.booking;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import app.ride.model.ApiResponse;
import app.ride.model.BookingSummary;
import app.ride.model.ItineraryEntry;
import app.ride.model.ItineraryGroup;
import app.ride.model.ReviewItem;
import app.ride.model.ServiceGroup;
import app.ride.model.ServiceSelection;

import com.tornelix.gw.components.ExpandableHeightListView;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideServiceClient;
import com.tornelix.gw.utils.RideServiceClient.ResultCallback;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.mylimo.R;

import java.util.ArrayList;

public class RideReviewFragment extends Fragment {

    private RideServiceClient apiClient = null;
    private View rootView = null;

    private LinearLayout sectionsContainer = null;
    private SessionManager sessionManager = null;
    private ListView sectionsList = null;
    private String sessionToken = "";
    private ArrayList<ServiceGroup> reviewItems = null;
    /**
     * Set in onCreateView from the company settings; onActivityCreated reads its groups, so
     * onCreateView must run first.
     */
    private ServiceSelection reviewData = null;
    String resNo = "";

    /**
     * Holds one section per service group in display order; collectRatings walks it in that same
     * order.
     */
    ArrayList<ExpandableHeightListView> reviewSections;

    public RideReviewFragment() {
        super();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        SharedPreferences prefs = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), 0);
        sessionToken = prefs.getString("SESSION_TOKEN", "");
        reviewItems = new ArrayList<ServiceGroup>();
        reviewItems = reviewData.getGroups();
        resNo = getActivity().getIntent().getStringExtra("RES_NO");

        // Each group is displayed in a separate ListView
        reviewSections = new ArrayList<ExpandableHeightListView>();

        // With no groups, no sections are added and a later submit sends an empty list of groups.
        for (ServiceGroup group : reviewItems) {

            ExpandableHeightListView section = new ExpandableHeightListView(getActivity());
            // Each new section copies the layout parameters of the list view from the inflated
            // layout, so every group is sized like that template.
            section.setLayoutParams(sectionsList.getLayoutParams());
            // The group name stored as the tag is read back later by collectRatings as the group
            // title.
            section.setTag(group.getName());

            ReviewAdapter adapter = new ReviewAdapter(getActivity(), R.layout.item_ride_review);
            adapter.setItems(group.getItems());
            section.setAdapter(adapter);
            section.setExpanded(true);

            reviewSections.add(section);
            // Sections are stacked in the layout's main container in the order of the groups.
            sectionsContainer.addView(section);
        }
    }

    /**
     * The BookingSummary fields carry other data here: the phone field holds the session token and
     * the email field holds the reservation number.
     */
    private void submitReview() {

        BookingSummary data = new BookingSummary();
        data.setName("YOUR_API_KEY");
        data.setPhone(sessionToken);
        data.setEmail(resNo);
        data.setTrips(collectRatings());

        apiClient.submitRideRatings(getActivity(), submitCallback, data, "YOUR_API_KEY", sessionToken);
    }

    /**
     * Makes one group per section in display order, holding the adapter's own rating entries
     * rather than copies. If an exception occurs it is printed, and the groups finished so far are
     * returned without the one being built.
     */
    private ArrayList<ItineraryGroup> collectRatings() {

        ArrayList<ItineraryGroup> groups = new ArrayList<ItineraryGroup>();

        try {
            for (ExpandableHeightListView section : reviewSections) {

                ItineraryGroup group = new ItineraryGroup();
                group.setTitle(section.getTag().toString());

                ReviewAdapter adapter = (ReviewAdapter)section.getAdapter();

                // Each entry has the item id from setItems and the last rating set through that
                // row's bar.
                for (ItineraryEntry rating : adapter.ratings)
                    group.addEntry(rating);

                groups.add(group);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return groups;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the save item to the options menu.
        inflater.inflate(R.menu.save_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the save item submits; every item, save included, is still passed to the
        // superclass.
        if (item.getItemId() == R.id.menu_save)
            submitReview();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The client and review data are obtained here, before onActivityCreated builds the
        // sections from them.
        apiClient = RideServiceClient.getInstance();
        sessionManager = SessionManager.getInstance(getActivity());
        reviewData = sessionManager.getCompanySettings().getServiceType();

        // If reading the code throws, for example when no service selection is stored, the title
        // falls back to "Ride Review".
        try {
            getActivity().setTitle(reviewData.getCode());
        } catch (Exception e) {
            getActivity().setTitle("Ride Review");
        }

        rootView = inflater.inflate(R.layout.ride_review, null);
        sectionsContainer = (LinearLayout)rootView.findViewById(R.id.llMain);
        sectionsList = (ListView)rootView.findViewById(R.id.lvRideReviewSection);

        return rootView;
    }

    //Handler objects

    private ResultCallback submitCallback = new ResultCallback() {
        @Override
        public void onResult(ApiResponse response) {

            // Status 999 shows a toast and closes the host activity. Any other status shows the
            // server message, or a generic text when that message is blank.
            if (response.getStatusCode() == 999) {
                AppUtils.showToast(getActivity(), "Ride Review successfully submitted");
                getActivity().finish();
            }
            else {
                if (response.getMessage() == null || response.getMessage().trim().length() == 0)
                    AppUtils.showMessageDialog(getActivity(), "Submit Ride Review", "An error occured", null);
                else
                    AppUtils.showMessageDialog(getActivity(), "Submit Ride Review", response.getMessage(), null);
            }
        }
    };

    /**
     * Keeps its rows in its own items list instead of the ArrayAdapter's storage, which is why
     * getCount and getItem are overridden. Index i of ratings belongs to index i of items.
     */
    private class ReviewAdapter extends ArrayAdapter<ReviewItem> {

        public class ViewHolder {
            public TextView titleView;
            public RatingBar ratingBar;
            public ImageButton clearButton;
        }

        private LayoutInflater inflater = null;
        private ArrayList<ReviewItem> items = new ArrayList<ReviewItem>();
        private View currentView = null;
        /**
         * Holds one entry per item in the same order, appended by setItems and changed in place by
         * the rating bars.
         */
        public ArrayList<ItineraryEntry> ratings = new ArrayList<ItineraryEntry>();
        private int layoutResId = 0;

        public ReviewAdapter(Context context, int layoutResource) {
            super(context, layoutResource);
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.layoutResId = layoutResource;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ReviewItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public View getDropDownView(final int position, View convertView, ViewGroup parent) {
            return bindView(position, convertView, parent, false);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            return bindView(position, convertView, parent, true);
        }

        /**
         * Shared across bindView calls, so it always points at the holder of the most recently
         * bound or clicked row.
         */
        private ViewHolder holder = null;

        /**
         * Reuses the holder tagged on a recycled row, or else inflates a new row, finds its views
         * and tints the stars. Both getView and getDropDownView come here.
         */
        public View bindView(final int position, View convertView, ViewGroup parent, boolean singleLine) {

            currentView = convertView;

            try {
                if (currentView == null) {

                    holder = new ViewHolder();
                    currentView = inflater.inflate(layoutResId, null);

                    holder.titleView = (TextView)currentView.findViewById(R.id.tvTitle);
                    holder.clearButton = (ImageButton)currentView.findViewById(R.id.btnClear);
                    holder.ratingBar = (RatingBar)currentView.findViewById(R.id.rbRatingBar);
                    // The clear button carries its row's holder, so its click handler can find the
                    // matching rating bar from the clicked view alone.
                    holder.clearButton.setTag(holder);

                    // Gold tint for the rating stars
                    try {
                        // If tinting fails, the error is printed and the row is still built with
                        // the default star colour.
                        Drawable stars = holder.ratingBar.getProgressDrawable();
                        DrawableCompat.setTint(stars, Color.parseColor("#E6C200"));
                    }
                    catch (Exception e3) {e3.printStackTrace(); }

                    currentView.setTag(holder);
                }
                else
                    holder = (ViewHolder)currentView.getTag();

                ReviewItem item = getItem(position);
                holder.titleView.setText(item.getTitle());

                // Listeners are set on every bind, so a recycled row reacts for its current
                // position rather than the one it first showed.
                holder.clearButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            holder = (ViewHolder)v.getTag();
                            // Setting the rating to zero also fires the change listener below,
                            // which stores 0 for this item.
                            holder.ratingBar.setRating(0);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                holder.ratingBar.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {
                    @Override
                    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                        // The float rating is cut to an int, so three and a half stars are stored
                        // as 3.
                        ratings.get(position).setRating((int)rating);
                    }
                });
            }
            catch (NullPointerException e) { }

            return currentView;
        }

        /**
         * Keeps the given list as the adapter's items and adds one rating entry per item, carrying
         * that item's id, before redrawing.
         */
        public void setItems(ArrayList<ReviewItem> items) {

            this.items = items;

            for (ReviewItem item : items) {
                ItineraryEntry entry = new ItineraryEntry();
                entry.setItemId(item.getId());
                ratings.add(entry);
            }

            notifyDataSetChanged();
        }
    }

}
