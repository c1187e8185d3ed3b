/*
 * Shows LocateDriverOnMapFragment in the drawer shell, with the Up control drawn as the menu icon
 * and the action bar tinted after setup.
 */
package com.tornelix.gw.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.booking.LocateDriverOnMapFragment;
import app.ui.DrawerActivity;

import com.tornelix.gw.utils.AppUtils;
import com.tornelix.mylimo.R;

public class FindACarActivity extends DrawerActivity {

	@Override
	protected Fragment createFragment() {
		return new LocateDriverOnMapFragment();
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Only the icon changes; this class defines no handler of its own for the home item.
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);

        AppUtils.setActionBarColor(this, getSupportActionBar());

    }

	@Override
	protected void onDestroy() {
    	super.onDestroy();
	}

}
