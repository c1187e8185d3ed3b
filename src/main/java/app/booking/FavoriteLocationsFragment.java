package app.booking;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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

import app.adapters.LocationAdapter;
import app.ride.model.AddressLookupRequest;
import app.ride.model.ApiResponse;
import app.ride.model.LocationListComponent;
import app.ride.model.LocationRecord;

import com.tornelix.gw.activity.EditLocationActivity;
import com.tornelix.gw.activity.MyFavoriteLocationsActivity;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideServiceClient;
import com.tornelix.mylimo.R;

/**
 * The My favorite locations screen: lists the saved locations; a tap edits one, a long press
 * deletes it and the Add item opens EditLocationActivity for a new one.
 */
public class FavoriteLocationsFragment extends Fragment {

    private static final int EDIT_LOCATION = 1102;

    private View rootView = null;
    private ListView listView = null;
    private TextView emptyView = null;
    private LocationAdapter adapter = null;
    private String sessionToken = "";

    // Shows the list the server sent; fetch, update and delete all end with it
    private RideServiceClient.ResultCallback listCallback = new RideServiceClient.ResultCallback() {
        @Override
        public void onResult(ApiResponse response) {
            if (getActivity() == null) return;
            if (response.getStatusCode() == 999 && response instanceof LocationListComponent) {
                adapter.clear();
                if (((LocationListComponent) response).getLocations() != null)
                    for (LocationRecord location : ((LocationListComponent) response).getLocations())
                        adapter.add(location);
                emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            } else {
                AppUtils.showMessageDialog(getActivity(), getString(R.string.favorite_locations), response.getMessage(), null);
            }
        }
    };

    // EditLocationActivity's result comes back through the host activity
    private MyFavoriteLocationsActivity.ResultCallback editResultCallback = new MyFavoriteLocationsActivity.ResultCallback() {
        @Override
        public void onResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == EDIT_LOCATION && resultCode == Activity.RESULT_OK
                    && data != null && data.getBooleanExtra("update_data", false)) {
                loadLocations();
            }
        }
    };

    private void loadLocations() {
        RideServiceClient.getInstance().fetchUserLocations(getActivity(), listCallback,
                "2VEi7s0h8n7u0SFe-r7v4eEr2C-l4iDe6n3t-A8p6iDOCr-iCsCsFa4507B970E", sessionToken);
    }

    private void openLocation(LocationRecord location) {
        Intent intent = new Intent(getActivity(), EditLocationActivity.class);
        if (location != null) intent.putExtra("LOCATION", location);
        getActivity().startActivityForResult(intent, EDIT_LOCATION);
    }

    private void deleteLocation(LocationRecord location) {
        AddressLookupRequest request = new AddressLookupRequest();
        request.setApiKey("2VEi7s0h8n7u0SFe-r7v4eEr2C-l4iDe6n3t-A8p6iDOCr-iCsCsFa4507B970E");
        request.setSessionToken(sessionToken);
        request.setLocationLabel(location.getLocationLabel());
        RideServiceClient.getInstance().deleteUserLocation(getActivity(), listCallback, request,
                "2VEi7s0h8n7u0SFe-r7v4eEr2C-l4iDe6n3t-A8p6iDOCr-iCsCsFa4507B970E", sessionToken);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        getActivity().setTitle(getString(R.string.favorite_locations));
        sessionToken = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), 0)
                .getString("SESSION_TOKEN", "");
        loadLocations();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.favorite_locations_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add_location) {
            openLocation(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MyFavoriteLocationsActivity) getActivity()).setResultCallback(editResultCallback);

        rootView = inflater.inflate(R.layout.list_view, null);
        emptyView = (TextView) rootView.findViewById(R.id.emptyResults);
        listView = (ListView) rootView.findViewById(android.R.id.list);
        adapter = new LocationAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openLocation(adapter.getItem(position));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                AppUtils.showOkCancelDialog(getActivity(), getString(R.string.delete_location_confirmation),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteLocation(adapter.getItem(position));
                            }
                        }, null);
                return true;
            }
        });
        return rootView;
    }

    @Override
    public String toString() {
        return "FavoriteLocationsFragment";
    }
}
