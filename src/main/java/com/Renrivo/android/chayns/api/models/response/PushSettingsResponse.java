package com.Renrivo.android.chayns.api.models.response;

import com.Renrivo.android.api.base.response.BaseResponse;
import com.Renrivo.android.chayns.api.models.PushSetting;

import java.util.ArrayList;

/**
 * Fixes the payload to a list of PushSetting so the generic type survives erasure.
 */
public class PushSettingsResponse extends BaseResponse<ArrayList<PushSetting>> {
}
