package app.booking;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import app.ride.model.ApiResponse;
import app.ride.model.SessionInfo;

import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideServiceClient;
import com.tornelix.mylimo.R;

/**
 * Change password (or PIN) screen: sends the current and the new password with the session
 * token and shows the server's answer. On success the screen closes once the message is dismissed.
 */
public class ChangePasswordFragment extends Fragment {

    private View rootView = null;
    private EditText oldPasswordField = null;
    private EditText newPasswordField = null;
    private String newPassword = "";

    private RideServiceClient.ResultCallback changeCallback = new RideServiceClient.ResultCallback() {
        @Override
        public void onResult(ApiResponse result) {

            if (result.getStatusCode() == 999) {

                // The change that was due is done, and automatic sign-in sends the new PIN.
                AppUtils.isLoggedIn = false;
                getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), 0).edit().putString("PIN", newPassword).apply();

                AppUtils.showMessageDialog(getActivity(), getString(R.string.change_password), result.getMessage(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                });
            } else
                AppUtils.showMessageDialog(getActivity(), getString(R.string.change_password), result.getMessage(), null);
        }
    };

    void changePassword() {

        SharedPreferences prefs = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), 0);
        newPassword = newPasswordField.getText().toString().trim();

        SessionInfo request = new SessionInfo();
        request.setToken("2VEi7s0h8n7u0SFe-r7v4eEr2C-l4iDe6n3t-A8p6iDOCr-iCsCsFa4507B970E");
        request.setUserEmail(prefs.getString("SESSION_TOKEN", ""));
        request.setDeviceName(newPassword);
        request.setPlatform(oldPasswordField.getText().toString().trim());
        request.setRememberMe(true);
        request.setVersion(AppUtils.loginMode);

        RideServiceClient.getInstance().updateUserPassword(getActivity(), changeCallback, request);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getActivity().setTitle(getString(R.string.change_password));

        rootView = inflater.inflate(R.layout.fragment_change_password, container, false);

        oldPasswordField = rootView.findViewById(R.id.etOldPassword);
        newPasswordField = rootView.findViewById(R.id.etNewPassword);

        Button changeButton = rootView.findViewById(R.id.btnChangePassword);
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });

        return rootView;
    }
}
