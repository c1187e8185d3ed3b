package com.tornelix.gw.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.booking.LoginFragment;
import app.ui.DrawerActivity;

import com.tornelix.gw.utils.AppUtils;

/**
 * Sign-in and registration host; the fragment opens the next screen and finishes this one.
 */
public class LoginActivity extends DrawerActivity {

	@Override
	protected Fragment createFragment() {
		return new LoginFragment();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.setActionBarColor(this, getSupportActionBar());
	}

}
