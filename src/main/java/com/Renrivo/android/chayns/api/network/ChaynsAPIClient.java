/*
 * Wraps the Retrofit ChaynsService so that each public method forwards one call to getService()
 * and hands back a result object instead of throwing. The overrides getServiceClass, getAppName
 * and getServerURL supply BaseAPIClient with the interface class, the app name and a URL built by
 * ServerURL. Read methods catch any exception, print it, and return checkError for their own
 * response class. Write methods return null on failure. The user-scoped calls first check hasToken
 * and return null without any request when it is false.
 */
package com.Renrivo.android.chayns.api.network;

import android.content.Context;

import com.Renrivo.android.api.base.BaseAPIClient;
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

public class ChaynsAPIClient extends BaseAPIClient<ChaynsService> {


    /**
     * Defaults to chayns. The appName constructors replace it, and getAppName returns it.
     */
    private String APP_NAME = "chayns";
    /**
     * Stays 0 unless the constructor that takes appVersion sets it.
     */
    private int APP_VERSION = 0;

    /**
     * Keeps APP_NAME as chayns and APP_VERSION as 0. No version is passed to the base constructor.
     */
    public ChaynsAPIClient(Context context, boolean debug, boolean cache, String hardwareID, String softwareID, String language) {
        super(context, debug, cache, hardwareID, softwareID, language);
    }


    public ChaynsAPIClient(Context context, boolean debug, boolean cache, String hardwareID, String softwareID, String language, String appName, int appVersion) {
        // Only this constructor passes appVersion to the base constructor as well as storing it in
        // the field.
        super(context, debug, cache, hardwareID, softwareID, language, appVersion);
        this.APP_NAME = appName;
        this.APP_VERSION = appVersion;
    }


    /**
     * Replaces only the app name. Like the first constructor, it passes no version to the base
     * constructor.
     */
    public ChaynsAPIClient(Context context, boolean debug, boolean cache, String hardwareID, String softwareID, String language, String appName) {
        super(context, debug, cache, hardwareID, softwareID, language);
        this.APP_NAME = appName;
    }

    @Override
    protected Class<ChaynsService> getServiceClass() {
        return ChaynsService.class;
    }

    @Override
    protected String getAppName() {
        return this.APP_NAME;
    }

    /**
     * The debug flag chooses between the debug and release URL resources inside ServerURL.
     */
    @Override
    protected String getServerURL(Context context, String appName, int version, boolean debug) {
        return ServerURL.getAPIURL(context, appName, version, debug);
    }

    /**
     * On failure it returns whatever checkError builds for DeviceSettingsResponse.class, instead
     * of letting the exception reach the caller.
     */
    public DeviceSettingsResponse getDeviceSettings() {
        try {
            return getService().getDeviceSettings();
        } catch (Exception e) {
            e.printStackTrace();
            return checkError(DeviceSettingsResponse.class, e);
        }
    }

    /**
     * Unlike the read methods, a failed save returns null rather than a checkError result, so
     * callers must null-check the raw Retrofit Response.
     */
    public Response saveDevicePushSettings(List<PushSetting> pushSettings) {
        try {
            return getService().saveDevicePushSettings(pushSettings);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends a DeviceTokenRequest with force false. Use the three-argument overload to set the
     * flag.
     */
    public Response saveDeviceToken(String deviceToken, String platform) {
        try {
            return getService().saveDeviceToken(new DeviceTokenRequest(deviceToken, platform));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same POST as the two-argument overload, but force is passed through; for example, true sends
     * force true in the body.
     */
    public Response saveDeviceToken(String deviceToken, String platform, boolean force) {
        try {
            return getService().saveDeviceToken(new DeviceTokenRequest(deviceToken, platform, force));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public LocationSettingsResponse getLocationSettings() {
        try {
            return getService().getLocationSettings();
        } catch (Exception e) {
            e.printStackTrace();
            return checkError(LocationSettingsResponse.class, e);
        }
    }

    /**
     * lastUpdate goes out as the timestamp query; for example, 0 requests /Tapp/?timestamp=0.
     */
    public TappsResponse getTapps(int lastUpdate) {
        try {
            return getService().getTapps(lastUpdate);
        } catch (Exception e) {
            e.printStackTrace();
            return checkError(TappsResponse.class, e);
        }
    }

    /**
     * The id fills the {id} path segment, so 5 gives /Tapp/5. The result has the same response
     * type as getTapps.
     */
    public TappsResponse getTapp(int id) {
        try {
            return getService().getTapp(id);
        } catch (Exception e) {
            e.printStackTrace();
            return checkError(TappsResponse.class, e);
        }
    }

    public TappSuffixesResponse getTappSuffixes(int lastUpdate) {
        try {
            return getService().getTappSuffixes(lastUpdate);
        } catch (Exception e) {
            e.printStackTrace();
            return checkError(TappSuffixesResponse.class, e);
        }
    }

    /**
     * The id fills the {id} segment of /TappSuffix/{id}. Failures map through checkError like
     * getTappSuffixes.
     */
    public TappSuffixesResponse getTappSuffix(int id) {
        try {
            return getService().getTappSuffix(id);
        } catch (Exception e) {
            e.printStackTrace();
            return checkError(TappSuffixesResponse.class, e);
        }
    }

    /**
     * Without a token this returns null and sends nothing, so a null here may come from that
     * branch rather than from the network.
     */
    public UserResponse getUser() {
        if (hasToken())
            try {
                return getService().getUser();
            } catch (Exception e) {
                e.printStackTrace();
                return checkError(UserResponse.class, e);
            }
        else
            return null;
    }

    /**
     * Same token gate as getUser. With a token, failures go through checkError for
     * PushSettingsResponse.
     */
    public PushSettingsResponse getUserPushSettings() {
        if (hasToken())
            try {
                return getService().getUserPushSettings();
            } catch (Exception e) {
                e.printStackTrace();
                return checkError(PushSettingsResponse.class, e);
            }
        else
            return null;
    }

    /**
     * Returns null both without a token and on any exception, so null does not tell the caller
     * which case occurred.
     */
    public Response saveUserPushSettings(List<PushSetting> pushSettings) {
        if (hasToken())
            try {
                return getService().saveUserPushSettings(pushSettings);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        else
            return null;
    }

    /**
     * The id argument is sent as the timestamp query of /ChaynsID/; for example, 3 gives
     * ?timestamp=3.
     */
    public ChaynsIDResponse getChaynsIDArea(int id) {
        try {
            return getService().getChaynsIDArea(id);
        } catch (Exception e) {
            e.printStackTrace();
            return checkError(ChaynsIDResponse.class, e);
        }
    }

    /**
     * Calls getChaynsIDContentId, which puts the id into the /ChaynsIDContent/{id} path.
     */
    public ChaynsIDContentByIDResponse getChaynsIDContentByID(int id) {
        try {
            return getService().getChaynsIDContentId(id);
        } catch (Exception e) {
            e.printStackTrace();
            return checkError(ChaynsIDContentByIDResponse.class, e);
        }
    }

    /**
     * The id is forwarded to getUserChaynsCaption, where it becomes the timestamp query on
     * /User/ChaynsCaption/. No hasToken check is made here, unlike getUser.
     */
    public ChaynsCaptionResponse getChaynsCaption(int id) {
        try {
            return getService().getUserChaynsCaption(id);
        } catch (Exception e) {
            e.printStackTrace();
            return checkError(ChaynsCaptionResponse.class, e);
        }
    }

    public ResourcesResponse getResources(int lastUpdate) {
        try {
            return getService().getResources(lastUpdate);
        } catch (Exception e) {
            e.printStackTrace();
            return checkError(ResourcesResponse.class, e);
        }
    }

    /**
     * The timestamp is forwarded unchanged as the /Ad/ timestamp query.
     */
    public AdResponse getAds(int timestamp) {
        try {
            return getService().getAds(timestamp);
        } catch (Exception e) {
            e.printStackTrace();
            return checkError(AdResponse.class, e);
        }
    }

    /**
     * The timestamp is forwarded as the /Beacon/ timestamp query. A failure yields checkError for
     * BeaconResponse.
     */
    public BeaconResponse getBeacons(int timestamp) {
        try {
            return getService().getBeacons(timestamp);
        } catch (Exception e) {
            e.printStackTrace();
            return checkError(BeaconResponse.class, e);
        }
    }

    /**
     * The timestamp becomes the /mychayns/push/ query.
     */
    public MyChaynsPushResponse getMyChaynsPush(int timestamp) {
        try {
            return getService().getMyChaynsPush(timestamp);
        } catch (Exception e) {
            e.printStackTrace();
            return checkError(MyChaynsPushResponse.class, e);
        }
    }

    /**
     * Posts the array as the request body and returns null on any exception.
     */
    public Response saveMyChaynsPush(MyChaynsPushContents[] contents) {
        try {
            return getService().saveMyChaynsPush(contents);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
