package com.tornelix.gw.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import app.booking.ProviderRideFieldListFragment;
import app.ui.DrawerActivity;

import com.tornelix.gw.utils.AppUtils;

/**
 * Hosts ProviderRideFieldListFragment, which returns the picked ride field value (request 1357).
 */
public class ProviderRideFieldListActivity extends DrawerActivity {

	@Override
	protected Fragment createFragment() {
		return new ProviderRideFieldListFragment();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		AppUtils.setActionBarColor(this, getSupportActionBar());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The home arrow closes this screen.
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
