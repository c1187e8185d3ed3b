/*
 * A screen built on DrawerActivity whose content is a new PaymentMethodsFragment returned by
 * createFragment. Activity results are not handled here; each is handed whole to a ResultCallback
 * that another object registers through setResultCallback, and is dropped while none is
 * registered. The action bar shows an up control colored through AppUtils, and pressing it
 * finishes the activity.
 */
package com.tornelix.gw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import app.ui.DrawerActivity;
import app.booking.PaymentMethodsFragment;

import com.tornelix.gw.utils.AppUtils;

public class MyPaymentMethodsActivity extends DrawerActivity{
    
    /**
     * Holds at most one listener: a later setResultCallback replaces the earlier one, and passing
     * null turns forwarding off.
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
        if(resultCallback != null)
            resultCallback.onResult(requestCode, resultCode, data);
    }
    
	@Override
    protected Fragment createFragment() {
        return new PaymentMethodsFragment();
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

}
