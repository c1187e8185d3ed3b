/*
 * A screen on DrawerActivity whose content is a new PaymentInfoFragment2 from createFragment. Each
 * activity result is forwarded unchanged to a ResultCallback registered through setResultCallback.
 * The up control in the colored action bar finishes the activity.
 */
package com.tornelix.gw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import app.ui.DrawerActivity;
import app.booking.PaymentInfoFragment2;

import com.tornelix.gw.utils.AppUtils;

public class PaymentInfoActivity extends DrawerActivity{
    
    /**
     * Only one listener is kept; setting another replaces it, and null stops forwarding.
     */
    private ResultCallback resultCallback = null;
    
    public void setResultCallback(ResultCallback callback){
        this.resultCallback = callback;
    }

    public interface ResultCallback {
        public void onResult(int requestCode, int resultCode, Intent data);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no callback registered, the result is discarded.
        if(resultCallback != null)
            resultCallback.onResult(requestCode, resultCode, data);
    }
    
	@Override
    protected Fragment createFragment() {
        return new PaymentInfoFragment2();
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
		    	// Returning true marks the up press as consumed; any other item goes to the
		    	// superclass.
		    	finish();
		    	return true;
	    }
		return super.onOptionsItemSelected(item);
	}

}
