package com.ixvatro.common.vehiclesharing;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.util.List;

/**
 * Contract for a vehicle sharing provider. Results are delivered through the listener given to
 * setListener, and cancelling a dialog is forwarded to onCancel.
 */
public interface IVehicleSharingManager extends DialogInterface.OnCancelListener {

	/**
	 * Negative error codes passed as errorCode to onProcessError.
	 */
	public static int ERROR_MISSINGDATA = -16;
	public static int ERROR_WRONGUSERNAMEORPASSWORD = -17;
	public static int ERROR_LOGINREQUIRED = -18;
	public static String PREF_VEHICLE_SHARING_LOGIN = "PREF_VEHICLE_SHARING_LOGIN";

	/**
	 * Starts a login request. This method is not expected to block while the
	 * request is performed. Passes the result of the request to the supplied
	 * VehicleSharingProcessListener. (reference was given via setListener())
	 */
	public void autoLogin();

	/**
	 * Like the other request methods, it returns no result directly; the outcome arrives through
	 * the listener.
	 */
	public void bookVehicle(VehicleBookingData bookingData);

	/**
	 * Demands the current availability of a vehicle for the supplied
	 * constraints in BookingData. Using a separate thread for long running
	 * request tasks is a good idea.
	 * 
	 * @param bookingData
	 *            An instance of BookinData with all the required data stored.
	 */
	public void checkAvailability(VehicleBookingData bookingData);

	public AbstractVehicleBookingView createActiveBookingsListView(Context context, String language);

	public AbstractVehicleBookingView createBookingConfirmationView(Context context, VehicleBookingData bookingData, View.OnClickListener listener);

	public AbstractVehicleBookingView createBookingLoginView(Context context, String language, VehicleSharingProcessListener listener);

	public AbstractVehicleBookingView createBookingOverviewView(Context context, VehicleBookingData bookingData, View.OnClickListener listener);

	/**
	 * Active bookings of the current user as VehicleBookingData.
	 * 
	 * @param activeBookings
	 */
	public void getActiveBookings(List<VehicleBookingData> activeBookings);

	/**
	 * 
	 * @return Service provider's name
	 */
	public String getProviderDisplayName();

	/**
	 * Returns a resource ID (R.drawable) for the service provider's icon
	 * 
	 * @return Service provider's icon
	 */
	public int getProviderIconID();

	public boolean isActiveBookingManagementEnabled();

	public boolean isLoggedIn();

	public void login(String user, String password);

	/**
	 * Tries to log out the supplied user
	 * 
	 * @param userName
	 *            user name of the user that shall be logged out
	 */
	public void logout(String userName);

	/**
	 * Prepares the vehicle booking with given bookingData. This method may
	 * result in an error (with info) or in a response containing information
	 * about availability and further details.
	 * 
	 * 
	 * @param bookingData
	 */
	public void prepareVehicleBooking(VehicleBookingData bookingData);

	/**
	 * Set a return reference by means of a listener in order to propagate progress of
	 * asynchronous tasks and function call requests etc.
	 * 
	 * @param listener
	 */
	public void setListener(VehicleSharingProcessListener listener);

	/**
	 * Progress callbacks keyed by processID, so one listener can follow several concurrent
	 * requests.
	 */
	public interface VehicleSharingProcessListener {
		
		public void onProcessError(String processID, int errorCode, int errorSubCode, String errorMessage);
		
		public void onProcessFinished(String processID);
		
		public void onProcessStarted(String processID );
		
	}

}
