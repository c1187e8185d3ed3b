/*
 * Entry activity that initializes Firebase and turns on Crashlytics collection, then opens the
 * splash screen and finishes itself.
 */
package com.tornelix.gw.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.tornelix.gw.utils.AppUtils;

public class StartActivity extends Activity{

	@Override
	public void onBackPressed() {
		//back button is ignored while launching
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			FirebaseApp.initializeApp(getApplicationContext());
			FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);		
		} catch (Exception ex) {
			// A failure to set up Firebase is only logged, so startup still reaches the splash
			// screen.
			AppUtils.logError(ex);
		}
		startActivity(new Intent(this, SplashScreenAlphaAnimActivity.class));		
		// Finishing removes this activity, so it is not returned to later.
		finish();
	}
}
