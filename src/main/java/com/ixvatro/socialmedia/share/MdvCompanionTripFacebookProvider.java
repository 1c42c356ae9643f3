/*
 * Offers a fixed app-store link for posting on Facebook. share() uses the native Share Dialog when
 * the installed Facebook app can show it, and otherwise falls back to a web Feed Dialog. The
 * native path hands its pending call to the UiLifecycleHelper passed in by the caller. The web
 * path reports its outcome itself, through short toasts on the stored activity.
 */
package com.ixvatro.socialmedia.share;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.sharing.trips.TripFacebookProvider;
import com.ixvatro.socialmedia.R;

import java.util.List;

public class MdvCompanionTripFacebookProvider extends TripFacebookProvider {
	private UiLifecycleHelper uiHelper;
	private Activity activity;
	private List<Trip> trips;

	/**
	 * The lifecycle helper is supplied by the caller rather than created here, so the same helper
	 * the activity drives can also see this dialog's result.
	 */
	public MdvCompanionTripFacebookProvider(UiLifecycleHelper uiHelper, Activity activity) {
		super();
		this.uiHelper = uiHelper;
		this.activity = activity;
	}

	public String getLabel() {
		return "ShareTripFacebook";
	}

	public List<Trip> getTrips() {
		return trips;
	}

	public void setTrips(List<Trip> trips) {
		this.trips = trips;
	}

	public boolean share() {
		if ((FacebookDialog.canPresentShareDialog(activity,
				FacebookDialog.ShareDialogFeature.SHARE_DIALOG))) {
			// Publish the post using the Share Dialog
			FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(
					activity).setLink("https://play.google.com/store/apps/details?id=com.ixvatro.DubaiCompanion").build();
			// The present() result is registered with the shared helper, which is then responsible
			// for pairing the returned result with this dialog call.
			uiHelper.trackPendingDialogCall(shareDialog.present());
		} else {
			// Fallback: publish the post using the Feed Dialog
			publishFeedDialog();
		}

		// This returns true on either path; whether the post succeeded is only known later, after
		// the dialog closes.
		return true;
	}

	private void publishFeedDialog() {
		WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(this.activity))
				.setLink("https://play.google.com/store/apps/details?id=com.ixvatro.DubaiCompanion")
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {

					@Override
					public void onComplete(Bundle values, FacebookException error) {
						// There are three outcomes: no error with a post_id means posted, a cancel
						// exception means the user closed the dialog, and any other exception
						// counts as a failure.
						if (error == null) {
							// When the story is posted, echo the success
							final String postId = values.getString("post_id");
							// A finished dialog with no error but no post_id is treated as a
							// cancel rather than a success.
							if (postId != null) {
								Toast.makeText(
										MdvCompanionTripFacebookProvider.this.activity,
										MdvCompanionTripFacebookProvider.this.activity.getResources().getString(R.string.facebook_posted_successfully),
										Toast.LENGTH_SHORT).show();
							} else {
								// User clicked the Cancel button
								Toast.makeText(
										MdvCompanionTripFacebookProvider.this.activity.getApplicationContext(),
										"Publish cancelled", Toast.LENGTH_SHORT)
										.show();

							}
						} else if (error instanceof FacebookOperationCanceledException) {
							// User clicked the "x" button
							Toast.makeText(
									MdvCompanionTripFacebookProvider.this.activity.getApplicationContext(),
									"Publish cancelled", Toast.LENGTH_SHORT)
									.show();
						} else {
							// Generic, ex: network error
							Toast.makeText(
									MdvCompanionTripFacebookProvider.this.activity.getApplicationContext(),
									"Error posting story", Toast.LENGTH_SHORT)
									.show();
						}
					}

				}).build();

		// show() does not wait for the user; the listener above runs later, once the dialog is
		// dismissed.
		feedDialog.show();

	}

}
