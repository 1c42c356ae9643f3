/*
 * Declares the Retrofit endpoints for a notification profile: registering a profile on a channel,
 * updating its status, and adding, subscribing or unsubscribing line filters on the message bus.
 * Each method returns a Call that has not run yet, with channel and profileId filled into the URL
 * path. The caller must execute or enqueue that Call before any request is sent.
 */
package com.ixvatro.MdvCompanion.notification.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface NotificationProfileService {

    @POST("Notification/{channel}/Register")
    Call<ResponseBody> registerProfile(@Path("channel") String channel, @Body JsonObject subscription);

    @POST("Notification/{channel}/Update/{profileId}")
    Call<ResponseBody> changeNotificationStatus(@Path("channel") String channel, @Path("profileId") String profileId, @Body JsonObject subscription);

    @POST("MessageBus/{channel}/AddFilter/Service/{profileId}")
    Call<JsonArray> addFiltersToSubscription(@Path("channel") String channel, @Path("profileId") String profileId, @Body JsonObject filter);

    /**
     * Unlike the other filter calls, the request body here is a JSON array rather than a single
     * JSON object.
     */
    @POST("MessageBus/{channel}/Unsubscribe/Service/{profileId}")
    Call<JsonArray> removeLineSubscription(@Path("channel") String channel, @Path("profileId") String profileId, @Body JsonArray filter);

    @POST("MessageBus/{channel}/Subscribe/Service/{profileId}")
    Call<JsonArray> subscribeLine(@Path("channel") String channel, @Path("profileId") String profileId, @Body JsonObject subscription);
}
