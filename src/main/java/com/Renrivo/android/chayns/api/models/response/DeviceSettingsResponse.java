package com.Renrivo.android.chayns.api.models.response;

import com.Renrivo.android.api.base.response.BaseResponse;
import com.Renrivo.android.chayns.api.models.DeviceSettings;

/**
 * Concrete subclass binding the payload type to DeviceSettings, which stays visible at runtime.
 */
public class DeviceSettingsResponse extends BaseResponse<DeviceSettings> {
}
