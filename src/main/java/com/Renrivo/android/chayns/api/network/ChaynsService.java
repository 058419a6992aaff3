/*
 * Declares the Retrofit 1 REST endpoints, relative to the base URL the client supplies. Each
 * method is a synchronous call that returns either a typed response or, for POSTs, the raw
 * Response. Parameters marked Query become a timestamp query string, and Path parameters are
 * substituted into the {id} segment.
 */
package com.Renrivo.android.chayns.api.network;

import com.Renrivo.android.chayns.api.models.MyChaynsPushContents;
import com.Renrivo.android.chayns.api.models.PushSetting;
import com.Renrivo.android.chayns.api.models.request.DeviceTokenRequest;
import com.Renrivo.android.chayns.api.models.response.AdResponse;
import com.Renrivo.android.chayns.api.models.response.BeaconResponse;
import com.Renrivo.android.chayns.api.models.response.ChaynsCaptionResponse;
import com.Renrivo.android.chayns.api.models.response.ChaynsIDContentByIDResponse;
import com.Renrivo.android.chayns.api.models.response.ChaynsIDResponse;
import com.Renrivo.android.chayns.api.models.response.DeviceSettingsResponse;
import com.Renrivo.android.chayns.api.models.response.LocationSettingsResponse;
import com.Renrivo.android.chayns.api.models.response.MyChaynsPushResponse;
import com.Renrivo.android.chayns.api.models.response.PushSettingsResponse;
import com.Renrivo.android.chayns.api.models.response.ResourcesResponse;
import com.Renrivo.android.chayns.api.models.response.TappSuffixesResponse;
import com.Renrivo.android.chayns.api.models.response.TappsResponse;
import com.Renrivo.android.chayns.api.models.response.UserResponse;

import java.util.List;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface ChaynsService {

    @GET("/DeviceSettings/")
    public DeviceSettingsResponse getDeviceSettings();

    /**
     * The list becomes the POST body, the same body type that saveUserPushSettings sends.
     */
    @POST("/DeviceSettings/PushSettings/")
    public Response saveDevicePushSettings(@Body List<PushSetting> pushSettings);

    /**
     * Shares the /DeviceSettings/ path with getDeviceSettings. POST versus GET separates saving a
     * token from reading the settings.
     */
    @POST("/DeviceSettings/")
    public Response saveDeviceToken(@Body DeviceTokenRequest deviceToken);

    @GET("/LocationSettings/")
    public LocationSettingsResponse getLocationSettings();

    /**
     * The timestamp is appended as a query; for example, 0 gives /Tapp/?timestamp=0.
     */
    @GET("/Tapp/")
    public TappsResponse getTapps(@Query("timestamp") int timestamp);

    /**
     * The name in Path must match the {id} placeholder; for example, id 7 requests /Tapp/7.
     */
    @GET("/Tapp/{id}")
    public TappsResponse getTapp(@Path("id") int id);

    @GET("/TappSuffix/")
    public TappSuffixesResponse getTappSuffixes(@Query("timestamp") int timestamp);

    @GET("/TappSuffix/{id}")
    public TappSuffixesResponse getTappSuffix(@Path("id") int id);

    @GET("/User/")
    public UserResponse getUser();

    /**
     * Reads with GET, while saveUserPushSettings writes with POST to the same path.
     */
    @GET("/User/PushSettings/")
    public PushSettingsResponse getUserPushSettings();

    @POST("/User/PushSettings/")
    public Response saveUserPushSettings(@Body List<PushSetting> pushSettings);

    /**
     * Takes a timestamp query, although the client passes its id argument here.
     */
    @GET("/User/ChaynsCaption/")
    public ChaynsCaptionResponse getUserChaynsCaption(@Query("timestamp") int timestamp);

    @GET("/Resource/")
    public ResourcesResponse getResources(@Query("timestamp") int timestamp);

    @GET("/Ad/")
    public AdResponse getAds(@Query("timestamp") int timestamp);

    @GET("/Beacon/")
    public BeaconResponse getBeacons(@Query("timestamp") int timestamp);

    /**
     * Also keyed by a timestamp query, and the client forwards its id argument into it.
     */
    @GET("/ChaynsID/")
    public ChaynsIDResponse getChaynsIDArea(@Query("timestamp") int timestamp);

    /**
     * The id is placed in the path, not in the query.
     */
    @GET("/ChaynsIDContent/{id}")
    public ChaynsIDContentByIDResponse getChaynsIDContentId(@Path("id") int id);

    @GET("/mychayns/push/")
    public MyChaynsPushResponse getMyChaynsPush(@Query("timestamp") int timestamp);

    /**
     * Same path as getMyChaynsPush. The array becomes the POST body.
     */
    @POST("/mychayns/push/")
    public Response saveMyChaynsPush(@Body MyChaynsPushContents[] pushSettings);
}
