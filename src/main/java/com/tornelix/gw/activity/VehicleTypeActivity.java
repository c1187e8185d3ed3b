package com.tornelix.gw.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import app.booking.VehicleTypeFragment;
import app.ui.DrawerActivity;

import com.tornelix.gw.utils.AppUtils;

/**
 * Hosts VehicleTypeFragment, which returns the chosen vehicle and passenger counts (request 2105).
 */
public class VehicleTypeActivity extends DrawerActivity {

	@Override
	protected Fragment createFragment() {
		return new VehicleTypeFragment();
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
