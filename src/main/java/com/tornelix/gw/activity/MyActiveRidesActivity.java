/*
 * Hosts ActiveRidesFragment under a menu-icon Up control. Whenever an activity it started returns
 * RESULT_OK, whatever the request code, it asks one registered RefreshListener to reload.
 */
package com.tornelix.gw.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.booking.ActiveRidesFragment;
import app.ui.DrawerActivity;

import com.tornelix.gw.utils.AppUtils;
import com.tornelix.mylimo.R;

public class MyActiveRidesActivity extends DrawerActivity {
    private RefreshListener refreshCallback = null;

	@Override
	protected Fragment createFragment() {
		return new ActiveRidesFragment();
	}

    /**
     * Keeps a single listener; a later call replaces the earlier one.
     */
    public void setRefreshCallback(RefreshListener refreshCallback) { this.refreshCallback = refreshCallback;
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);

        AppUtils.setActionBarColor(this, getSupportActionBar());
	}

	@Override
	protected void onDestroy() {
    	super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
            // This call is not null-checked, so a listener must be registered before any OK result
            // arrives. The result data itself is not read.
            refreshCallback.onRefresh();
		}
	}

    /**
     * Takes no arguments, so the listener learns only that some launched activity finished
     * successfully.
     */
    public interface RefreshListener {
        void onRefresh();
    }
}
