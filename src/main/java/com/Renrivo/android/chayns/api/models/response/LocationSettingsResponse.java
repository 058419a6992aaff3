package com.Renrivo.android.chayns.api.models.response;

import com.Renrivo.android.api.base.response.BaseResponse;
import com.Renrivo.android.chayns.api.models.LocationSettings;

/**
 * Concrete subclass binding the payload type to LocationSettings, which stays visible at runtime.
 */
public class LocationSettingsResponse extends BaseResponse<LocationSettings> {
}
