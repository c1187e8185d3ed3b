/*
 * Abstract base for screens that place one fragment, supplied by a subclass through
 * createFragment, in a layout that also holds a navigation drawer. onCreate wires the drawer's
 * menu list to AppUtils handlers, makes the logo header open the company info screen, and loads
 * the company logo.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.tornelix.gw.activity.CompanyInfoActivity;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.mylimo.R;

public abstract class DrawerActivity extends ToolbarActivity {

    private DrawerLayout drawerLayout;
    LinearLayout menuLogoLayout;
    ImageView menuLogo;
    ListView listMenuItems;
    private Fragment currentFragment = null;

    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_empty);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Locked closed, the drawer cannot be opened by swiping, though it can still be opened
        // from code.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        listMenuItems = (ListView) findViewById(R.id.lst_menu_items);

        AppUtils.NavMenuAdapter menuAdapter = new AppUtils.NavMenuAdapter(DrawerActivity.this, AppUtils.navMenuItems);

        listMenuItems.setAdapter(menuAdapter);

        menuLogoLayout = (LinearLayout) findViewById(R.id.llMenuLogo);

        menuLogoLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getApplicationContext(), CompanyInfoActivity.class);

                startActivity(intent);

                // Closes any open drawer once the company info screen has been launched.
                drawerLayout.closeDrawers();

            }
        });

        menuLogo = (ImageView) findViewById(R.id.ivMenuLogo);

        AppUtils.loadCompanyLogo(menuLogo);

        listMenuItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                AppUtils.onNavMenuItemClick(DrawerActivity.this, position, drawerLayout);

            }
        });

        // On recreation the fragment manager restores the earlier fragment itself, so adding it
        // again would stack a second copy in flRoot. currentFragment stays null on that path. The
        // fragment is tagged with its toString() value.
        if (savedInstanceState == null) {
            currentFragment = createFragment();
            FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
            fragmentManager.add(R.id.flRoot, currentFragment, currentFragment.toString());
            fragmentManager.commit();
        }


    }

}
