/*
 * Shows a four-row settings list beside the same navigation drawer used by the other screens.
 * onCreateView sets the keyboard mode, marks menu item 6 as selected, inflates the layout and
 * wires up the logo and drawer menu. onActivityCreated sets the title and calls setupList.
 * setupList rebuilds infoItems through buildItems and hands them to a SettingsAdapter along with
 * the resources. The row order is fixed: general, password or PIN, favourite locations, then
 * payment cards.
 */
package app.booking;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.adapters.SettingsAdapter;

import com.tornelix.gw.activity.CompanyInfoActivity;
import com.tornelix.gw.structs.Badge;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.AppUtils.NavMenuAdapter;
import com.tornelix.mylimo.R;

import java.util.ArrayList;

public class SettingsFragment extends Fragment {

    ListView infoList;
    SettingsAdapter infoAdapter;
    private DrawerLayout drawerLayout;
    ListView menuList;
    LinearLayout logoLayout;
    ImageView logoImage;


    private View rootView = null;
    /**
     * This list is shared with the adapter. buildItems clears it first, so calling it again does
     * not duplicate rows.
     */
    public ArrayList<Badge> infoItems = new ArrayList<Badge>(); 

    /**
     * Needs rootView from onCreateView, since it looks up the list inside that view.
     */
    private void setupList() {

        buildItems();
        Resources resources = getResources();

        infoList = (ListView)rootView.findViewById(R.id.my_info_list);
        infoAdapter = new SettingsAdapter(getActivity(), infoItems, resources);
        infoList.setAdapter(infoAdapter);
    }

    /**
     * The hint strings identify each row. Rows use a grey colour and a "_gray" hint while
     * loggedInAsGuest is set.
     */
    public void buildItems() {

        infoItems.clear();
        Badge item1 = new Badge();
        item1.setText(getString(R.string.info_general));
        item1.setHint("settings_general");
        item1.setColor(getResources().getString(R.string.app_font_color));
        // Ordinary rows get an empty background string; the guest rows below put the
        // profile-required text in this field.
        item1.setBackground("");
        infoItems.add(item1);

        Badge item10 = new Badge();
        // Login mode 1 labels this row as the password; any other mode labels it as the PIN.
        item10.setText(getString(AppUtils.loginMode == 1 ? R.string.password : R.string.pin));
        item10.setHint("settings_password");
        item10.setColor(getResources().getString(R.string.app_font_color));
        item10.setBackground("");
        infoItems.add(item10); 

        Badge item3 = new Badge();
        item3.setText(getString(R.string.favorite_locations));
        item3.setHint("settings_mylocation");
        item3.setColor(getResources().getString(R.string.app_font_color));
        item3.setBackground("");
        // While loggedInAsGuest is set, this row is greyed and shows the profile-required note.
        if(AppUtils.loggedInAsGuest) {

            item3.setBackground(getString(R.string.profile_required));
            item3.setColor("#9A9A9A");
            item3.setHint("settings_mylocation_gray");
        }
        infoItems.add(item3);

        Badge item18 = new Badge();
        item18.setText(getString(R.string.pay_cards));
        item18.setHint("settings_payment_types");
        item18.setColor(getResources().getString(R.string.app_font_color));
        item18.setBackground("");
        // The payment cards row gets the same guest treatment as the favourite locations row: grey
        // colour, profile-required text and a "_gray" hint.
        if(AppUtils.loggedInAsGuest) {

            item18.setBackground(getString(R.string.profile_required));
            item18.setColor("#9A9A9A");
            item18.setHint("settings_payment_types_gray");
        }
        infoItems.add(item18);
         
    }

    public SettingsFragment() {
        super();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        getActivity().setTitle(getString(R.string.my_info));
        setupList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pan mode keeps the focused field visible by moving the window instead of resizing it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Records 6 as the selected menu item in the shared AppUtils state, which the drawer code
        // reads.
        AppUtils.selectedMenuItem = 6;

        rootView = inflater.inflate(R.layout.my_info_list, null);

        AppUtils.hideRestrictedMenuItems(rootView, getActivity());

        logoLayout = (LinearLayout)rootView.findViewById(R.id.llMenuLogo);
        // Tapping the logo opens the company info screen and closes the drawer.
        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), CompanyInfoActivity.class);
                startActivity(intent);
                drawerLayout.closeDrawers();
            }
        });

        logoImage = (ImageView)rootView.findViewById(R.id.ivMenuLogo);
        AppUtils.loadCompanyLogo(logoImage);

        drawerLayout=(DrawerLayout)rootView.findViewById(R.id.drawer_layout);
        menuList=(ListView)rootView.findViewById(R.id.lst_menu_items);

        NavMenuAdapter menuAdapter=new NavMenuAdapter(getActivity(), AppUtils.navMenuItems);
        menuList.setAdapter(menuAdapter);
        // Drawer item clicks are passed to AppUtils by position, along with the drawer so it can
        // be closed.
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppUtils.onNavMenuItemClick(getActivity(), position, drawerLayout);
            }
        });


        return this.rootView;
    }

    @Override
    public String toString() {
        return "SettingsFragment";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The home button toggles the drawer and is reported as handled; all other items go to the
        // superclass.
        if (id == android.R.id.home) {
            if (!drawerLayout.isDrawerOpen(Gravity.START))
                drawerLayout.openDrawer(Gravity.START);
            else
                drawerLayout.closeDrawers();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
