/*
 * Shows AutoLoginFragment with the home button disabled, and ties a SessionManager's start and
 * stop to this activity's creation and destruction.
 */
package com.tornelix.gw.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.booking.AutoLoginFragment;
import app.ui.DrawerActivity;

import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.SessionManager;

public class MainMenuActivity extends DrawerActivity {

	private SessionManager locationTracker =null;

	@Override
	protected Fragment createFragment() {
		return new AutoLoginFragment();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		getSupportActionBar().setHomeButtonEnabled(false);

        AppUtils.setActionBarColor(this, getSupportActionBar());
        // The shared instance is fetched with this activity and started on every create. onDestroy
        // stops it, so each start is paired with a stop.
        locationTracker = SessionManager.getInstance(this);
        locationTracker.start();
  }

	@Override
	protected void onDestroy() {
    	super.onDestroy();
		// Runs after super.onDestroy. The field is set in onCreate, which always precedes
		// onDestroy.
		locationTracker.stop();
	}

}
