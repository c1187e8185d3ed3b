/*
 * Screen on DrawerActivity that supplies a ProviderRideFieldFragment and forwards every activity
 * result, after the superclass has received it, to a ResultCallback registered through
 * setResultCallback. It also declares RideFieldListener, which RideDetailsActivity calls with the
 * list read from a result under request code 2106. The up control finishes the activity.
 */
package com.tornelix.gw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import app.ui.DrawerActivity;
import app.booking.ProviderRideFieldFragment;
import app.ride.model.ExtraItem;

import com.tornelix.gw.utils.AppUtils;

import java.util.ArrayList;

public class ProviderRideFieldActivity extends DrawerActivity {
    
    private ResultCallback resultCallback = null;
    
    public void setResultCallback(ResultCallback callback){
        this.resultCallback = callback;
    }

    public interface ResultCallback {
        public void onResult(int requestCode, int resultCode, Intent data);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
        // Results arriving while no callback is set reach only the superclass.
        if(resultCallback != null)
            resultCallback.onResult(requestCode, resultCode, data);
    }
    
	@Override
    protected Fragment createFragment() {
        return new ProviderRideFieldFragment();
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);		
		AppUtils.setActionBarColor(this, getSupportActionBar());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch(item.getItemId()){
		    case android.R.id.home:
		    	finish();
		    	return true;
	    }
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Carries the whole list of selected ExtraItem objects in one call. RideDetailsActivity passes
	 * null here when the result holds no prfList extra.
	 */
	public interface RideFieldListener {
		public void onFieldsSelected(	
				ArrayList<ExtraItem>  prfList);
	}
	

}
