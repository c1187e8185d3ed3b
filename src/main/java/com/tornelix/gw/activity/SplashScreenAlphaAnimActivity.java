/*
 * Launch screen on DrawerActivity that supplies a SplashFragment and overrides back so that
 * pressing it does nothing; onCreate adds nothing to the superclass.
 */
package com.tornelix.gw.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.ui.DrawerActivity;
import app.booking.SplashFragment;

public class SplashScreenAlphaAnimActivity extends DrawerActivity{
    
    @Override
    protected Fragment createFragment() {
        return new SplashFragment();
    }
    
    @Override
    public void onBackPressed() {
        //back button is ignored on this screen
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
