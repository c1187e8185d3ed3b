/*
 * Base activity that enables the action bar's home button whenever the theme provides a support
 * action bar.
 */
package app.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ToolbarActivity extends AppCompatActivity {

    @Override

    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        if (getSupportActionBar()!=null) {

            getSupportActionBar().setHomeButtonEnabled(true);


        }

    }


}
