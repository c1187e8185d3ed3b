package app.booking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.mylimo.R;

/**
 * Shows the company's logo, about text and contact phone. The selected account entity
 * (AppUtils.companyInfo) is read first, the company settings as the drawer menu does otherwise.
 */
public class CompanyInfoFragment extends Fragment {
	private View rootView = null;
	private ImageView logoView = null;
	private TextView aboutView = null;
	private TextView phoneView = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(getString(R.string.about));

		AppUtils.loadCompanyLogo(logoView);

		SessionManager sessionManager = SessionManager.getInstance(getActivity());
		if (AppUtils.companyInfo != null && !AppUtils.companyInfo.description.isEmpty())
			aboutView.setText(AppUtils.companyInfo.description);
		else
			aboutView.setText(sessionManager.getCompanySettings().getAboutText());

		if (AppUtils.companyInfo != null && !AppUtils.companyInfo.mimeType.isEmpty())
			phoneView.setText(AppUtils.companyInfo.mimeType);
		else
			phoneView.setText(sessionManager.getCompanyPhone());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.company_info, null);
		logoView = (ImageView) rootView.findViewById(R.id.ivCompanyLogo);
		aboutView = (TextView) rootView.findViewById(R.id.tvAboutText);
		phoneView = (TextView) rootView.findViewById(R.id.tvContactPhone);
		return rootView;
	}

	@Override
	public String toString() {
		return "CompanyInfoFragment";
	}

}
