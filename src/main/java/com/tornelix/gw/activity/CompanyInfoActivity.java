package com.tornelix.gw.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import app.booking.CompanyInfoFragment;
import app.ui.DrawerActivity;

import com.tornelix.gw.utils.AppUtils;

/**
 * The About screen, opened from the drawer logo, the About menu item and the sign-in screen.
 */
public class CompanyInfoActivity extends DrawerActivity {

	@Override
	protected Fragment createFragment() {
		return new CompanyInfoFragment();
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
