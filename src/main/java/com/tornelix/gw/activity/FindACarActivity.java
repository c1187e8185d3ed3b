package com.tornelix.gw.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.booking.LocateDriverOnMapFragment;
import app.ui.DrawerActivity;

import com.tornelix.gw.utils.AppUtils;
import com.tornelix.mylimo.R;

/**
 * Hosts LocateDriverOnMapFragment and shows the menu icon in the home slot.
 */
public class FindACarActivity extends DrawerActivity {

	@Override
	protected Fragment createFragment() {
		return new LocateDriverOnMapFragment();
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		F().v(true);
		// The home indicator is replaced with the menu icon.
		F().y(R.drawable.ic_menu);

        AppUtils.setActionBarColor(this, F());

    }

	@Override
	protected void onDestroy() {
    	super.onDestroy();
	}

}
