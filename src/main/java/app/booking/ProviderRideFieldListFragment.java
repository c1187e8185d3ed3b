/*
 * Shows a selectable list of values for one field and returns the tapped value to the caller.
 * onCreateView inflates the list layout. onActivityCreated reads the tag_name, caption and
 * display_type extras, requests the pick list for tag_name and creates the adapter. The response
 * callback fills pickList and calls populateList, which puts the sorted values into the ListView.
 * A tap finishes the activity with RESULT_OK, carrying the value, the tag name, the pick list and
 * the matching entries.
 */
package app.booking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ride.model.ApiResponse;
import app.ride.model.ChargesComponent;
import app.ride.model.ExtraItem;
import app.ride.model.KeyValue;

import com.tornelix.gw.utils.RideServiceClient;
import com.tornelix.mylimo.R;

import java.util.ArrayList;
import java.util.Collections;

public class ProviderRideFieldListFragment extends Fragment {

    private View rootView = null;
    private RideServiceClient client = null;
    private String sessionToken = null;

    private ArrayAdapter<String> adapter = null;

    private ArrayList<KeyValue> pickList = null;
    private ArrayList<ExtraItem> savedValues = null;
    private int displayType = 0;
    private String tagName = "";
    private String caption = "";
    private ArrayList<String> displayItems = null;
    private ListView listView = null;
    private TextView emptyView = null;

    public ProviderRideFieldListFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        client = RideServiceClient.getInstance();
        // A NullPointerException, from a missing bundle or a missing display_type, resets the
        // display type to 0 and the tag name to empty. The caption keeps whatever was read before
        // the failure.
        try {
            tagName = (String) getActivity().getIntent().getExtras()
                    .get("tag_name");
            caption = (String) getActivity().getIntent().getExtras()
                    .get("caption");
            displayType = (int) getActivity().getIntent().getExtras()
                    .get("display_type");
        } catch (NullPointerException e) {
            displayType = 0;
            tagName ="";
        }

        getActivity().setTitle("Select "+caption);
        SharedPreferences sp = getActivity().getSharedPreferences(
                "PREFS_FILE" + getString(R.string.app_name),
                Context.MODE_PRIVATE);

        sessionToken = sp.getString("SESSION_TOKEN", "");
        pickList = new ArrayList<KeyValue>();
        client.fetchUserRideFieldPickList(getActivity(), callback, "YOUR_CLIENT_KEY" ,
                sessionToken, tagName);

        this.adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Get layout for this view
        rootView = inflater.inflate(R.layout.list_view, null);
        this.listView = (ListView) rootView.findViewById(android.R.id.list);
        this.emptyView = (TextView) rootView.findViewById(R.id.emptyResults);
        this.savedValues = new ArrayList<ExtraItem>();

        return rootView;
    }

    @Override
    public String toString() {
        return "ProviderRideFieldListFragment";
    }

    protected void refreshList() {
        populateList();
    }

    // response callback
    private RideServiceClient.ResultCallback callback = new RideServiceClient.ResultCallback() {
        @Override
        public void onResult(ApiResponse response) {
            // The fragment may already be detached when the response arrives.
            if (getActivity() == null) {
                return;
            }
            if(pickList == null){
                pickList = new ArrayList<KeyValue>();
            }
            if(response.getStatusCode() == 999){
                if(response instanceof ChargesComponent){
                    ChargesComponent picks = (ChargesComponent) response;
                    if (picks.getCharges().size() > 0) {
                        pickList.addAll(picks.getCharges());
                    }
                }else{
                    KeyValue item = new KeyValue();
                    pickList.add(item);
                }
            }

            if(displayType==0){
                populateList();
            }else{
                refreshList();
            }
        }
    };

    /**
     * Returns the tapped row's text as "value" together with the field's "tag_name", the keys the
     * field form's result callback reads. It also sends the full pickList and savedValues.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {

            TextView obj = (TextView) view;
            Intent returnIntent = null;
            Bundle pickBundle = new Bundle();
            pickBundle.putSerializable("prfPickList", pickList);
            Bundle bundle = new Bundle();
            bundle.putSerializable("prfList", savedValues);
            returnIntent = new Intent();
            returnIntent.putExtra("value", obj.getText());
            returnIntent.putExtra("tag_name", tagName);
            returnIntent.putExtras(pickBundle);
            returnIntent.putExtras(bundle);
            getActivity().setResult(Activity.RESULT_OK, returnIntent);
            getActivity().finish();
        }
    };

    /**
     * Rebuilds displayItems from pickList and appends one ExtraItem per entry, with name set to
     * the value, detail to the title and code to the tag name. Only the display strings are
     * sorted, so savedValues keeps pickList order. Values are added to the existing adapter, so a
     * second call lists each value again.
     */
    private void populateList() {
        displayItems = new ArrayList<String>();
        for (KeyValue item : pickList) {
            ExtraItem obj = new ExtraItem();
            displayItems.add(item.getValue());
            obj.setDetail(item.getTitle());
            obj.setName(item.getValue());
            obj.setCode(tagName);
            savedValues.add(obj);
        }
        Collections.sort(displayItems);
        this.adapter.addAll(displayItems);
        this.listView.setAdapter(adapter);
        this.listView.setOnItemClickListener(itemClickListener);
        this.listView.setEmptyView(emptyView);
    }
}
