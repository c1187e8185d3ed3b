/*
 * Shows a terms page in a WebView with accept and decline buttons, and reports the choice by
 * setting AppUtils.isOfflineMode before finishing the host activity. onCreateView inflates the
 * layout and wires the buttons. Android then calls onActivityCreated, which reads the page address
 * and the showDialog flag from the activity's intent extras and loads the page into the view
 * created earlier.
 */
package app.booking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.tornelix.gw.utils.AppUtils;
import com.tornelix.mylimo.R;

public class TermsAndConditionsFragment extends Fragment {
	private View rootView = null;
	private WebView webView = null;
	private String url = null;
	private Button acceptButton = null;
	private Button declineButton = null;
	private boolean showDialog = false;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		getActivity().setTitle(getString(R.string.terms_and_conditions));

		// read the Intent extras
		Bundle args = getActivity().getIntent().getExtras();
		// The launching intent must carry extras with a url; showDialog reads as false when it is
		// absent.
		url = args.getString("url");
		showDialog = getActivity().getIntent().getExtras().getBoolean("showDialog");
		// setup the web view
		WebSettings settings = webView.getSettings();
		settings.setDefaultTextEncodingName("utf-8");

		settings.setBuiltInZoomControls(true);
		settings.setUseWideViewPort(true);
		// The wide viewport combined with the smallest initial scale starts the page zoomed out,
		// and the built-in zoom controls let the user enlarge it.
		webView.setInitialScale(1);
		settings.setDefaultFontSize(5);
		settings.setTextSize(WebSettings.TextSize.SMALLER);

		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);

		if (showDialog) {
			AppUtils.showMessageDialog(getActivity(), "Login", "To register,  you must accept the Terms & Conditions...", null);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		rootView = inflater.inflate(R.layout.terms_and_conditions, null);
		webView = (WebView)rootView.findViewById(R.id.webView);

		acceptButton = (Button)rootView.findViewById(R.id.btnAccept);
		acceptButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Accept sets the flag to true and decline sets it to false; neither button sets
				// an activity result before closing.
				AppUtils.isOfflineMode = true;
				getActivity().finish();
			}
			
		});
		
		declineButton = (Button)rootView.findViewById(R.id.btnDecline);
		declineButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				AppUtils.isOfflineMode = false;
				getActivity().finish();
			}
			
		});
		return rootView;
	}

	@Override
	public String toString() {
		return "CompanyInfoFragment";
	}


}
