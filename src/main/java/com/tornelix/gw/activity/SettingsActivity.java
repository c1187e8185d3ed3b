/*
 * Settings screen on DrawerActivity that supplies a SettingsFragment. Its openSection maps a
 * section index to the activity to launch and starts it, refusing two of the sections to guest
 * users.
 */
package com.tornelix.gw.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.ui.DrawerActivity;
import app.booking.SettingsFragment;

import com.tornelix.gw.utils.AppUtils;
import com.tornelix.mylimo.R;

public class SettingsActivity extends DrawerActivity{
    
    /**
     * Sections 0 and 1 always open. Sections 2 and 3 return without launching when
     * AppUtils.loggedInAsGuest is set. Any other index, such as 4 or -1, leaves i null, so nothing
     * starts.
     */
    public void openSection(int section){
        Intent i = null;
        switch(section){
	        case 0:
	        	i = new Intent(this, GeneralSettingsActivity.class);
	        	break;
	        case 1:
	        	i = new Intent(this, ChangePasswordActivity.class);
	        	break;
	        case 2:
	        	if(AppUtils.loggedInAsGuest){
					return;
				}
	        	i = new Intent(this, MyFavoriteLocationsActivity.class);
	        	break;
	        case 3:
	        	if(AppUtils.loggedInAsGuest){
					return;
				}
	        	i = new Intent(this, MyPaymentMethodsActivity.class);
	        	break;
        }
        if(i != null)
            startActivity(i);
    }
    
    @Override
    protected Fragment createFragment() {
        return new SettingsFragment();
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Replaces the up arrow with the ic_menu drawable.
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);
		AppUtils.setActionBarColor(this, getSupportActionBar());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
