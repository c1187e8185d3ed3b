/*
 * Hosts FavoriteLocationsFragment with an Up button that finishes the screen. Every activity
 * result is passed, unfiltered, to one optional ResultCallback.
 */
package com.tornelix.gw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import app.booking.FavoriteLocationsFragment;
import app.ui.DrawerActivity;

import com.tornelix.gw.utils.AppUtils;

public class MyFavoriteLocationsActivity extends DrawerActivity {
    private ResultCallback resultCallback = null;

	@Override
	protected Fragment createFragment() {
		return new FavoriteLocationsFragment();
	}

    /**
     * Replaces any earlier callback; passing null makes later results be dropped.
     */
    public void setResultCallback(ResultCallback resultCallback) {
        this.resultCallback =resultCallback;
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base handler is not invoked here, so results reach only resultCallback, with raw
        // codes and possibly null data, or are dropped when none is set.
        if (resultCallback !=null) {
            resultCallback.onResult(requestCode, resultCode, data);
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
            // Respond to the action bar's Up/Home button
			case android.R.id.home:
				// Finishing without setResult returns RESULT_CANCELED to any caller waiting for a
				// result.
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

    /**
     * Receives the request code, result code and data exactly as this activity got them, including
     * non-OK results.
     */
    public interface ResultCallback {
        void onResult(int requestCode, int resultCode, Intent data);
    }

}
