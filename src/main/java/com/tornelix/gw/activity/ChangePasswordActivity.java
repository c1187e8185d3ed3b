package com.tornelix.gw.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import app.booking.ChangePasswordFragment;
import app.ui.DrawerActivity;

import com.tornelix.gw.utils.AppUtils;

/**
 * Change password (or PIN) host, opened from Settings and when a password change is due.
 */
public class ChangePasswordActivity extends DrawerActivity {

	@Override
	protected Fragment createFragment() {
		return new ChangePasswordFragment();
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
