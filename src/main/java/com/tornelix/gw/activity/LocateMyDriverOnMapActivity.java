/*
 * Shows LocateMyDriverOnMapFragment in the drawer shell with an Up control, and ignores back
 * presses.
 */
package com.tornelix.gw.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.booking.LocateMyDriverOnMapFragment;
import app.ui.DrawerActivity;

import com.tornelix.gw.utils.AppUtils;
import com.tornelix.mylimo.R;

public class LocateMyDriverOnMapActivity extends DrawerActivity {

	@Override
	protected Fragment createFragment() {
		return new LocateMyDriverOnMapFragment();
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// With a RES_NO extra the default Up arrow stays; without one, the control shows the menu
		// icon. Only the key's presence is checked, not its value.
		if (!getIntent().hasExtra("RES_NO")) {
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);
		}

        AppUtils.setActionBarColor(this, getSupportActionBar());
    }

	@Override
	protected void onDestroy() {
    	super.onDestroy();
	}

	/**
	 * An empty body means the default finish never runs.
	 */
	@Override
	public void onBackPressed() {
		// Back navigation is disabled here
	}

}
