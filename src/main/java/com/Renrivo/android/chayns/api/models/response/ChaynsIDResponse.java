package com.Renrivo.android.chayns.api.models.response;

import com.Renrivo.android.api.base.response.BaseResponse;
import com.Renrivo.android.chayns.api.models.ChaynsIDArea;

import java.util.ArrayList;

/**
 * Fixes the payload to a list of ChaynsIDArea so the generic type survives erasure.
 */
public class ChaynsIDResponse extends BaseResponse<ArrayList<ChaynsIDArea>> {
}
