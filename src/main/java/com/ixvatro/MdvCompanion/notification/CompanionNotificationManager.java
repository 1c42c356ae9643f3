/*
 * Keeps the device's notification profile (push-server profile id, device token, on/off state and
 * line subscriptions) in step with the push server. The profile is read from an app preference
 * when a manager is built and written back through saveProfile after each change the server
 * accepts. subscribeToLine first registers the device when there is no profile id yet. Entries
 * that share a line name form one server subscription whose time filters list every stored entry
 * with that name, so adding or removing one of them resends the whole filter list. Every server
 * call is asynchronous and reports to a CompanionNotificationManagerCallback.
 */
package com.ixvatro.MdvCompanion.notification;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixvatro.MdvCompanion.notification.model.CompanionNotificationProfile;
import com.ixvatro.MdvCompanion.notification.model.NotificationLineSubscription;
import com.ixvatro.MdvCompanion.notification.service.NotificationServiceErrors;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CompanionNotificationManager
{
	/**
	 * Sent as OsType when registering with the push server.
	 */
	private static int OS_TYPE = 33024;

	private static       CompanionNotificationManager                 instance                          = null;
	private final static String                              PREF_KEY_NOTIFICATION_PROFILE = "PREF_KEY_NOTIFICATION_PROFILE";

	private final Activity activity;
	private       CompanionNotificationProfile        profile;
	private       CompanionNotificationServiceManager serviceManager;

	/**
	 * The profile is loaded here, so every new instance starts from the last saved state.
	 */
	private CompanionNotificationManager(Activity activity)
	{
		this.activity = activity;
		this.profile = getNotificationProfile();
		this.serviceManager = new CompanionNotificationServiceManager();
	}

	/**
	 * A missing or empty preference yields a new default profile; otherwise
	 * CompanionNotificationProfile.create parses the stored text.
	 */
	private CompanionNotificationProfile getNotificationProfile()
	{
		final String profileString = ProfileManager.getInstance()
		                                           .getAppPreference(CompanionNotificationManager.PREF_KEY_NOTIFICATION_PROFILE, "");
		final CompanionNotificationProfile profile;
		if (!profileString.isEmpty())
		{
			profile = CompanionNotificationProfile.create(profileString);
		}
		else
		{
			profile = new CompanionNotificationProfile();
		}

		return profile;
	}

	private void saveProfile()
	{
		ProfileManager.getInstance()
		              .setAppPreference(CompanionNotificationManager.PREF_KEY_NOTIFICATION_PROFILE, this.profile.serialize());
	}

	/**
	 * Without a shared instance, this returns a new instance that is not kept and has no activity.
	 * It reads and saves the same preference, so a call such as saveDeviceToken still persists.
	 */
	public static CompanionNotificationManager getInstance()
	{
		return CompanionNotificationManager.instance != null ? CompanionNotificationManager.instance
		                                                     : new CompanionNotificationManager(null);
	}

	/**
	 * Only the first call creates the shared instance; activities passed in later calls are not
	 * stored.
	 */
	public static CompanionNotificationManager getInstance(Activity activity)
	{
		if (CompanionNotificationManager.instance == null)
		{
			CompanionNotificationManager.instance = new CompanionNotificationManager(activity);
		}

		return CompanionNotificationManager.instance;
	}

	/**
	 * If other entries share this line name, only that name's filters are rewritten; otherwise the
	 * line id itself is unsubscribed on the server.
	 */
	public void removeSubscriptionLine(final NotificationLineSubscription lineSub, @NonNull final CompanionNotificationManagerCallback callback)
	{
		boolean shouldRemoveFilter = checkIfShouldRemoveFilter(lineSub);
		if (shouldRemoveFilter)
		{
			removeFilterFromSubscription(lineSub, callback);
		}
		else
		{
			final JsonArray linesArray = new JsonArray();
			linesArray.add(lineSub.lineId);
			this.serviceManager.removeLineSubscription(this.profile.profileId, linesArray, new Callback<JsonArray>()
			{

				@Override
				public void onResponse(Call<JsonArray> call, Response<JsonArray> response)
				{
					if (response.isSuccessful())
					{
						// The local removal happens before the server's flag is read, so a false
						// flag still removes the line locally and is reported as
						// SubscriptionAlreadyRemoved.
						lineSub.isLineEnabled = false;
						profile.removeSubscriptionLine(lineSub);
						saveProfile();

						// The reply is a JSON array whose first element is read as the server's
						// boolean result.
						if (response.body().get(0).getAsBoolean())
						{
							callback.onSuccess();
						}
						else
						{
							callback.onFailure(new NotificationServiceErrors.SubscriptionAlreadyRemoved());
						}
					}
					else
					{
						callback.onFailure(new NotificationServiceErrors.ServerProblem());
					}

				}

				@Override
				public void onFailure(Call<JsonArray> call, Throwable t)
				{
					callback.onFailure(t);
				}
			});
		}
	}

	/**
	 * Counts stored entries whose lineName matches, including lineSub itself when it is stored. A
	 * count above one means other entries remain: two entries for a line named "5" give 2, so
	 * filters are rewritten instead of the line being dropped.
	 */
	private boolean checkIfShouldRemoveFilter(final NotificationLineSubscription lineSub)
	{
		boolean shouldRemoveFilter = false;
		int filterNumber = 0;
		for (NotificationLineSubscription preLineSub : getSubscriptionLines())
		{
			if (preLineSub.lineName.equals(lineSub.lineName))
			{
				filterNumber++;
			}
		}
		if (filterNumber > 1)
		{
			shouldRemoveFilter = true;
		}

		return shouldRemoveFilter;
	}

	/**
	 * Sends the filter list for lineSub's name without lineSub itself. Success depends only on the
	 * HTTP status; the reply body is not read.
	 */
	public void removeFilterFromSubscription(final NotificationLineSubscription lineSub, @NonNull final CompanionNotificationManagerCallback callback)
	{
		final JsonObject filtersObject = this.createFiltersObject(lineSub, true);
		this.serviceManager.addFilters(this.profile.profileId, filtersObject, new Callback<JsonArray>()
		{
			@Override
			public void onResponse(Call<JsonArray> call, Response<JsonArray> response)
			{

				if (response.isSuccessful())
				{
					lineSub.isLineEnabled = false;
					profile.removeSubscriptionLine(lineSub);
					saveProfile();
					callback.onSuccess();
				}
				else
				{
					callback.onFailure(new NotificationServiceErrors.ServerProblem());
				}
			}

			@Override
			public void onFailure(Call<JsonArray> call, Throwable t)
			{

				callback.onFailure(t);
			}


		});

	}

	/**
	 * Unlike removal, this keeps the entry in the profile with isLineEnabled false, so
	 * enableSubscriptionLine can subscribe it again. saveProfile persists the flag only as far as
	 * lineSub is the object held in the profile.
	 */
	public void disableSubscriptionLine(final NotificationLineSubscription lineSub, @NonNull final CompanionNotificationManagerCallback callback)
	{
		final JsonArray linesArray = new JsonArray();
		linesArray.add(lineSub.lineId);
		this.serviceManager.removeLineSubscription(this.profile.profileId, linesArray, new Callback<JsonArray>()
		{

			@Override
			public void onResponse(Call<JsonArray> call, Response<JsonArray> response)
			{
				if (response.isSuccessful())
				{

					lineSub.isLineEnabled = false;
					saveProfile();

					// A false flag is reported as SubscriptionAlreadyDisabled, after the local
					// flag has already been cleared and saved.
					if (response.body().get(0).getAsBoolean())
					{
						callback.onSuccess();
					}
					else
					{
						callback.onFailure(new NotificationServiceErrors.SubscriptionAlreadyDisabled());
					}
				}
				else
				{
					callback.onFailure(new NotificationServiceErrors.ServerProblem());
				}

			}

			@Override
			public void onFailure(Call<JsonArray> call, Throwable t)
			{
				callback.onFailure(t);
			}

		});

	}

	/**
	 * An empty profile id means the device is not yet registered. registerToPushServer stores the
	 * new id and calls back into this method, which then takes the subscribe branch.
	 */
	public void subscribeToLine(final NotificationLineSubscription lineSubscription, final CompanionNotificationManagerCallback callback)
	{
		if (this.profile.profileId.isEmpty())
		{
			this.registerToPushServer(lineSubscription, callback);
		}
		else
		{
			addNotificationLineSubscription(lineSubscription, callback);
		}
	}

	/**
	 * The entry is already held in the profile, so success only sets the flag and does not add the
	 * entry again.
	 */
	public void enableSubscriptionLine(final NotificationLineSubscription lineSub, @NonNull final CompanionNotificationManagerCallback callback)
	{
		final JsonObject lineObject = this.createLineObject(lineSub);
		this.serviceManager.subscribeToALine(this.profile.profileId, lineObject, new Callback<JsonArray>()
		{

			@Override
			public void onResponse(Call<JsonArray> call, Response<JsonArray> response)
			{
				if (response.isSuccessful())
				{
					if (response.body().get(0).getAsBoolean())
					{
						lineSub.isLineEnabled = true;
						saveProfile();
						callback.onSuccess();
					}
					else
					{
						callback.onFailure(new NotificationServiceErrors.SubscriptionAlreadyExists());
					}
				}
				else
				{
					callback.onFailure(new NotificationServiceErrors.ServerProblem());
				}

			}

			@Override
			public void onFailure(Call<JsonArray> call, Throwable t)
			{
				callback.onFailure(t);
			}

		});

	}

	/**
	 * Builds {"Items":[lineId],"Filter":{"Times":[time],"Items":[lineId]}}, with the same items
	 * array used in both places. A bound of -1 widens to the whole day: from -1 and to 1830 give
	 * {"From":0,"To":1830,"DaysOfWeek":days}.
	 */
	private JsonObject createLineObject(final NotificationLineSubscription lineSubscription)
	{

		final JsonObject lineObject = new JsonObject();
		final JsonArray timesFilterArray = new JsonArray();
		final JsonObject filterObject = new JsonObject();
		final JsonObject timeFilterObject = new JsonObject();
		if (lineSubscription.timeFilter.from != -1)
		{
			timeFilterObject.addProperty("From", lineSubscription.timeFilter.from);
		}
		else
		{
			timeFilterObject.addProperty("From", 0);
		}
		if (lineSubscription.timeFilter.to != -1)
		{
			timeFilterObject.addProperty("To", lineSubscription.timeFilter.to);
		}
		else
		{
			timeFilterObject.addProperty("To", 2400);
		}
		timeFilterObject.addProperty("DaysOfWeek", lineSubscription.timeFilter.daysOfWeek);

		timesFilterArray.add(timeFilterObject);
		final JsonArray itemsArray = new JsonArray();
		itemsArray.add(lineSubscription.lineId);

		filterObject.add("Times", timesFilterArray);
		filterObject.add("Items", itemsArray);

		lineObject.add("Items", itemsArray);
		lineObject.add("Filter", filterObject);
		return lineObject;
	}

	/**
	 * Matching is by lineName, not lineId, so any entry with the same name counts as an earlier
	 * subscription.
	 */
	private boolean checkPreviousLineSubscription(final NotificationLineSubscription lineSub)
	{

		boolean isLineSubscribedBefore = false;
		for (final NotificationLineSubscription preLineSub : getSubscriptionLines())
		{
			if (preLineSub.lineName.equals(lineSub.lineName))
			{
				isLineSubscribedBefore = true;
				break;
			}
		}

		return isLineSubscribedBefore;
	}

	/**
	 * A name that is already subscribed goes through addFiltersToLine, so the server keeps one
	 * subscription per name with several time windows. Otherwise the line is subscribed fresh and
	 * added to the profile.
	 */
	private void addNotificationLineSubscription(final NotificationLineSubscription lineSubscription, @NonNull final CompanionNotificationManagerCallback callback)
	{
		final boolean isLineSubscribedBefore = checkPreviousLineSubscription(lineSubscription);
		if (isLineSubscribedBefore)
		{
			addFiltersToLine(lineSubscription, callback);
		}
		else
		{

			final JsonObject lineObject = this.createLineObject(lineSubscription);
			this.serviceManager.subscribeToALine(this.profile.profileId, lineObject, new Callback<JsonArray>()
			{

				@Override
				public void onResponse(Call<JsonArray> call, Response<JsonArray> response)
				{
					if (response.isSuccessful())
					{
						if (response.body().get(0).getAsBoolean())
						{
							lineSubscription.isLineEnabled = true;
							profile.addSubscriptionLine(lineSubscription);
							saveProfile();
							callback.onSuccess();
						}
						else
						{
							callback.onFailure(new NotificationServiceErrors.SubscriptionCannotBeAdded());
						}
					}
					else
					{
						callback.onFailure(new NotificationServiceErrors.ServerProblem());
					}

				}

				@Override
				public void onFailure(Call<JsonArray> call, Throwable t)
				{
					callback.onFailure(t);
				}

			});
		}
	}

	private void addFiltersToLine(final NotificationLineSubscription lineSub, final CompanionNotificationManagerCallback callback)
	{

		final JsonObject filterObject = this.createFiltersObject(lineSub, false);
		this.serviceManager.addFilters(this.profile.profileId, filterObject, new Callback<JsonArray>()
		{

			@Override
			public void onResponse(Call<JsonArray> call, Response<JsonArray> response)
			{
				if (response.isSuccessful())
				{
					lineSub.isLineEnabled = true;
					profile.addSubscriptionLine(lineSub);
					saveProfile();
					callback.onSuccess();
				}
				else
				{
					callback.onFailure(new NotificationServiceErrors.ServerProblem());
				}
			}

			@Override
			public void onFailure(Call<JsonArray> call, Throwable t)
			{
				callback.onFailure(t);
			}
		});
	}

	/**
	 * Builds {"Times":[...],"Items":[lineId]}. When adding, Times holds each stored entry with the
	 * same name, then newLineSub. When removing, it holds the same-name entries not equal to
	 * newLineSub, and newLineSub is not appended. For example, stored windows 600–900 and
	 * 1600–1900, with the second removed, leave one Times entry, 600–900. Bounds of -1 become 0
	 * and 2400.
	 */
	private JsonObject createFiltersObject(final NotificationLineSubscription newLineSub, boolean isRemovingLine)
	{

		final JsonObject filterObject = new JsonObject();
		final JsonArray timesFilterArray = new JsonArray();
		for (NotificationLineSubscription preLineSub : getSubscriptionLines())
		{
			if ((!isRemovingLine && preLineSub.lineName.equals(newLineSub.lineName)) ||
					(isRemovingLine && preLineSub.lineName.equals(newLineSub.lineName) &&
							!preLineSub.equals(newLineSub)))
			{
				final JsonObject timeFilterObject = new JsonObject();
				if (preLineSub.timeFilter.from != -1)
				{
					timeFilterObject.addProperty("From", preLineSub.timeFilter.from);
				}
				else
				{
					timeFilterObject.addProperty("From", 0);
				}
				if (preLineSub.timeFilter.to != -1)
				{
					timeFilterObject.addProperty("To", preLineSub.timeFilter.to);
				}
				else
				{
					timeFilterObject.addProperty("To", 2400);
				}
				timeFilterObject.addProperty("DaysOfWeek", preLineSub.timeFilter.daysOfWeek);

				timesFilterArray.add(timeFilterObject);
			}
		}
		if (!isRemovingLine)
		{
			final JsonObject newTimeFilterObject = new JsonObject();
			if (newLineSub.timeFilter.from != -1)
			{
				newTimeFilterObject.addProperty("From", newLineSub.timeFilter.from);
			}
			else
			{
				newTimeFilterObject.addProperty("From", 0);
			}
			if (newLineSub.timeFilter.to != -1)
			{
				newTimeFilterObject.addProperty("To", newLineSub.timeFilter.to);
			}
			else
			{
				newTimeFilterObject.addProperty("To", 2400);
			}
			newTimeFilterObject.addProperty("DaysOfWeek", newLineSub.timeFilter.daysOfWeek);

			timesFilterArray.add(newTimeFilterObject);
		}

		final JsonArray itemsArray = new JsonArray();
		itemsArray.add(newLineSub.lineId);

		filterObject.add("Times", timesFilterArray);
		filterObject.add("Items", itemsArray);

		return filterObject;
	}

	public void changePushNotificationStatus(final boolean isEnabled, @NonNull final CompanionNotificationManagerCallback callback)
	{

		final JsonObject updateObject = new JsonObject();
		updateObject.addProperty("Active", isEnabled);
		this.serviceManager.changeNotificationStatus(this.profile.profileId, updateObject, new Callback<ResponseBody>()
		{

			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
			{
				if (response.isSuccessful())
				{
					try
					{
						// The body text must be exactly "true"; any other text is reported as the
						// status already being in the requested state.
						if ("true".equals(response.body().string()))
						{
							profile.isPushNotificationActive = isEnabled;
							saveProfile();
							callback.onSuccess();
						}
						else
						{
							if (isEnabled)
							{
								callback.onFailure(new NotificationServiceErrors.NotificationAlreadyEnabled());
							}
							else
							{
								callback.onFailure(new NotificationServiceErrors.NotificationAlreadyDisabled());
							}

						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					callback.onFailure(new NotificationServiceErrors.ServerProblem());
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t)
			{
				callback.onFailure(t);
			}
		});

	}

	/**
	 * Sends the stored device token with Active true, and saves the response body text as the
	 * profile id. A non-null lineSubscription is then passed back to subscribeToLine, which now
	 * finds a profile id. A non-success response calls onFailure with null.
	 */
	public void registerToPushServer(final NotificationLineSubscription lineSubscription, @NonNull final CompanionNotificationManagerCallback callback)
	{
		final JsonObject userProfile = new JsonObject();
		userProfile.addProperty("OsType", OS_TYPE);
		userProfile.addProperty("Active", true);
		userProfile.addProperty("Token", this.profile.deviceToken);
		this.serviceManager.registerUser(userProfile, new Callback<ResponseBody>()
		{
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
			{
				if (response.isSuccessful())
				{
					try
					{
						profile.profileId = response.body().string();
						profile.isPushNotificationActive = true;
						saveProfile();

						if (lineSubscription != null)
						{
							subscribeToLine(lineSubscription, callback);
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					callback.onFailure(null);
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t)
			{
				callback.onFailure(t);
			}
		});
	}

	/**
	 * The messaging manager calls this with a new token. It is saved at once so that
	 * registerToPushServer can send it later.
	 */
	public void saveDeviceToken(String regid)
	{
		this.profile.deviceToken = regid;
		saveProfile();
	}

	public ArrayList<NotificationLineSubscription> getSubscriptionLines()
	{
		return profile.getSubscriptionLines();
	}

	public boolean isPushNotificationEnabled()
	{
		return profile.isPushNotificationActive;
	}

	/**
	 * Falls back to "" when there is no profile.
	 */
	@NonNull
	public String getProfileId()
	{
		return profile != null ? profile.profileId : "";
	}

	/**
	 * onFailure receives a NotificationServiceErrors value for problems the server reports, the
	 * network Throwable for failed calls, or null when registration gets a non-success response.
	 */
	public interface CompanionNotificationManagerCallback
	{
		void onSuccess();

		void onFailure(Throwable throwable);
	}
}
