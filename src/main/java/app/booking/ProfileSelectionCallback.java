/*
 * Receives the asynchronous linked-profile lookup result for ProfileSpinnerListener. A status of
 * 999 that carries BookingDetails becomes AppUtils.currentProfile and is applied to the form,
 * while any other status except -1 surfaces the server's message.
 */
package app.booking;

import app.ride.model.ApiResponse;
import app.ride.model.BookingDetails;

import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideServiceClient;

	class ProfileSelectionCallback implements RideServiceClient.ResultCallback {

		final ProfileSpinnerListener listener;

		ProfileSelectionCallback(ProfileSpinnerListener listener) {
			this.listener = listener;
		}

		@Override
		public void onResult(ApiResponse basicResponse) {
			// Results that arrive after the fragment has left its activity are dropped, so no
			// dialog or view is touched.
			if (listener.fragment.getActivity() == null)
				return;

			if (basicResponse.getStatusCode() == 999) {
				if (basicResponse instanceof BookingDetails) {
					AppUtils.currentProfile = (BookingDetails) basicResponse;
					listener.applyProfile(AppUtils.currentProfile);
				}
			} else {
				if (basicResponse.getStatusCode() != -1) {
					if (basicResponse.getMessage() != null && !basicResponse.getMessage().isEmpty())
						AppUtils.showMessageDialog(listener.fragment.getActivity(), "Book Ride", basicResponse.getMessage(), null);
					else
						AppUtils.showToast(listener.fragment.getActivity(), basicResponse.getMessage());
				}
			}

		}
	}
