package app.booking;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import app.ride.model.ApiResponse;
import app.ride.model.Place;

import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideServiceClient;
import com.tornelix.mylimo.R;

/**
 * Forgot-password screen: sends the e-mail address, pre-filled from USER_EMAIL, to the server and
 * shows its answer. On success the screen closes once the message is dismissed.
 */
public class ResetPasswordFragment extends Fragment {

    private View rootView = null;
    private EditText emailField = null;

    private RideServiceClient.ResultCallback resetCallback = new RideServiceClient.ResultCallback() {
        @Override
        public void onResult(ApiResponse result) {

            if (result.getStatusCode() == 999) {

                AppUtils.showMessageDialog(getActivity(), getString(R.string.reset_password), result.getMessage(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                });
            } else
                AppUtils.showMessageDialog(getActivity(), getString(R.string.reset_password), result.getMessage(), null);
        }
    };

    /**
     * The device fields are filled as the sign-in requests fill them.
     */
    void resetPassword() {

        Place request = new Place();
        request.setName("2VEi7s0h8n7u0SFe-r7v4eEr2C-l4iDe6n3t-A8p6iDOCr-iCsCsFa4507B970E");
        request.setCode(emailField.getText().toString().trim());
        request.setCount(4);
        request.setDescription(AppUtils.getUuid(getActivity()));
        request.setRegion(AppUtils.getAppVersionName(getActivity()));
        request.setLabel(getString(R.string.PROVIDER_ID));
        request.setEnabled(true);
        request.setSize(AppUtils.loginMode);

        RideServiceClient.getInstance().resetUserPassword(getActivity(), resetCallback, request);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getActivity().setTitle(getString(R.string.reset_password));

        rootView = inflater.inflate(R.layout.fragment_reset_password, container, false);

        emailField = rootView.findViewById(R.id.etResetEmail);
        emailField.setText(getActivity().getIntent().getStringExtra("USER_EMAIL"));

        Button resetButton = rootView.findViewById(R.id.btnResetPassword);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });

        return rootView;
    }
}
