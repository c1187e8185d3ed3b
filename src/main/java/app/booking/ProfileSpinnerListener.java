/*
 * Reacts to the passenger spinner on BookRideFragment by filling the name fields and the shared
 * booking state for the chosen entry. Position 0 uses the signed-in user, position 1 starts a
 * blank passenger, and later positions load a linked profile from AppUtils.tripList through
 * RideServiceClient. Its callback hands the BookingDetails back to applyProfile. Both methods
 * write into fields of the fragment and into AppUtils globals, and each path reads the fragment's
 * autoAdvance flag and then clears it.
 */
package app.booking;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import app.ride.model.BookingDetails;
import app.ride.model.ContactDetails;
import app.ride.model.DisplayOption;
import app.ride.model.Traveler;

import com.tornelix.gw.utils.AppUtils;

import java.util.Collections;
import java.util.Comparator;

	class ProfileSpinnerListener implements AdapterView.OnItemSelectedListener {

		final BookRideFragment fragment;
		final EditText firstNameField;
		final EditText lastNameField;

		ProfileSpinnerListener(BookRideFragment fragment, EditText firstNameField, EditText lastNameField) {
			this.fragment = fragment;
			this.firstNameField = firstNameField;
			this.lastNameField = lastNameField;
		}

		/**
		 * ProfileSelectionCallback calls this right after storing the same object in
		 * AppUtils.currentProfile, so the sorted list written back below lands on that profile.
		 */
		protected void applyProfile(BookingDetails bookingDetails) {
			// First and last names are joined with ";" and split again, so a name containing ";"
			// shifts the parts; an empty last name yields an empty second element.
			fragment.passengerName = bookingDetails.getContact().getFirstName() + ";" + bookingDetails.getContact().getLastName();
			String[] nameParts = fragment.passengerName.split(";", -1);
			firstNameField.setText(nameParts[0]);
			lastNameField.setText(nameParts[1]);

			fragment.extraItems.clear();
			fragment.extraItems.addAll(bookingDetails.getServices());

			fragment.paymentMethods.clear();
			fragment.paymentMethods.addAll(bookingDetails.getAddons());

			// Sorts ascending by priority, so options with priorities 2.0, 0.5 and 1.0 end up
			// ordered 0.5, 1.0, 2.0, with the lowest priority at index 0.
			Collections.sort(fragment.paymentMethods, new Comparator<DisplayOption>() {

				@Override
				public int compare(DisplayOption lhs, DisplayOption rhs) {
					return Float.compare(lhs.getPriority(), rhs.getPriority());
				}
			});

			AppUtils.currentProfile.setAddons(fragment.paymentMethods);

			// With autoAdvance on, at least one addon must be present, because the first sorted
			// payment method becomes the preselected method and the new AppUtils.currentBooking.
			if (fragment.autoAdvance) {
				fragment.paymentMethodText.setText(fragment.paymentMethods.get(0).getCode());
				fragment.paymentInfo = AppUtils.createEmptyBooking();
				fragment.paymentInfo.setPaymentMethodType(fragment.paymentMethods.get(0).getQuantity());
				AppUtils.currentBooking = fragment.paymentInfo;
				fragment.autoAdvance = false;
			}
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			fragment.passengerSelection = pos;
			if (pos == 0) {
				AppUtils.currentTrip = new ContactDetails();
				AppUtils.currentProfile = new BookingDetails();
				fragment.passengerMode = 2;
				fragment.passengerName = fragment.sessionManager.getUser().getFirstName() + ";" + fragment.sessionManager.getUser().getLastName();
				String[] nameParts = fragment.passengerName.split(";", -1);
				firstNameField.setText(nameParts[0]);
				lastNameField.setText(nameParts[1]);
				fragment.refreshReservationForm();
			} else {
				if (pos == 1) {	
					AppUtils.currentTrip = new ContactDetails();
					AppUtils.currentProfile = new BookingDetails();
					fragment.passengerMode = 3;
					firstNameField.setText("");
					lastNameField.setText("");
					// The passenger name is cleared only when the selection was made by the user, not
					// during auto-advance.
					if (!fragment.autoAdvance) fragment.passengerName = "";
				} 
				else {
					fragment.passengerMode = 1;
					// Linked profiles start at spinner position 2, so position 3 maps to tripList
					// index 1.
					AppUtils.currentTrip = AppUtils.tripList.get(pos-2);
					if (AppUtils.currentTrip != null) {
						Log.e("LinkedProfile", AppUtils.currentTrip.getFirstName() + " " + AppUtils.currentTrip.getSalutation());
					}
					Traveler traveler = new Traveler();
					traveler.setCode("YOUR_API_KEY");
					traveler.setLabel(fragment.customerId);
					traveler.setDetails(AppUtils.currentTrip);
					// The lookup is asynchronous, and the fields change only when
					// ProfileSelectionCallback calls applyProfile.
					fragment.rideServiceClient.getLinkedProfileDetail(fragment.getActivity(), new ProfileSelectionCallback(this), traveler);
				} 

			}
			// autoAdvance affects only the first selection; every later selection runs with it
			// off. For a linked profile it is cleared once the details have been applied.
			if (pos < 2) fragment.autoAdvance = false;

		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}

	}
