/*
 * Turns each push-server profile operation into an asynchronous Retrofit call. The constructor
 * builds one Retrofit client from the configured base URL with a Gson converter, and reads the
 * configured channel that every request passes as its first argument. Each method creates the
 * NotificationProfileService proxy, builds the call and enqueues it. The method returns at once,
 * and the result arrives later through the callback it was given.
 */
package com.ixvatro.MdvCompanion.notification;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixvatro.MdvCompanion.CompanionAppConfig;
import com.ixvatro.MdvCompanion.notification.service.NotificationProfileService;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class CompanionNotificationServiceManager
{

	/**
	 * One client per manager; each CompanionNotificationManager builds its own manager.
	 */
	private final Retrofit retrofit;
	private final String   channel;

	public CompanionNotificationServiceManager()
	{
		this.retrofit = new Retrofit.Builder().baseUrl( CompanionAppConfig.getInstance().CompanionNotification_Profile_BaseUrl )
		                                      .addConverterFactory( GsonConverterFactory.create() )
		                                      .build();
		this.channel = CompanionAppConfig.getInstance().CompanionNotification_Profile_Channel;
	}

	/**
	 * The reply comes back as a raw ResponseBody; the caller reads its text as the new profile id.
	 */
	public void registerUser(final JsonObject userProfile, final Callback<ResponseBody> callback)
	{
		final NotificationProfileService profileService = this.retrofit.create(NotificationProfileService.class);
		final Call<ResponseBody> call = profileService.registerProfile(this.channel, userProfile);
		call.enqueue(callback);
	}

	/**
	 * The reply is parsed into a JsonArray, and the caller reads its first element as a boolean.
	 */
	public void subscribeToALine(final String profileId, final JsonObject item, final Callback<JsonArray> callback)
	{
		final NotificationProfileService profileService = this.retrofit.create(NotificationProfileService.class);
		final Call<JsonArray> call = profileService.subscribeLine(this.channel, profileId, item);
		call.enqueue(callback);
	}

	public void addFilters(final String profileId, final JsonObject item, final Callback<JsonArray> callback)
	{
		final NotificationProfileService profileService = this.retrofit.create(NotificationProfileService.class);
		final Call<JsonArray> call = profileService.addFiltersToSubscription(this.channel, profileId, item);
		call.enqueue(callback);
	}


	public void removeLineSubscription(final String profileId, final JsonArray item, final Callback<JsonArray> callback)
	{
		final NotificationProfileService profileService = this.retrofit.create(NotificationProfileService.class);
		final Call<JsonArray> call = profileService.removeLineSubscription(this.channel, profileId, item);
		call.enqueue(callback);
	}

	/**
	 * Also returns a raw body, which the caller compares with the text "true".
	 */
	public void changeNotificationStatus(final String profileId, final JsonObject item, final Callback<ResponseBody> callback)
	{
		final NotificationProfileService profileService = this.retrofit.create(NotificationProfileService.class);
		final Call<ResponseBody> call = profileService.changeNotificationStatus(this.channel, profileId, item);
		call.enqueue(callback);

	}

}
