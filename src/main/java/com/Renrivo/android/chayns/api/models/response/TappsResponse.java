package com.Renrivo.android.chayns.api.models.response;

import com.Renrivo.android.api.base.response.BaseResponse;
import com.Renrivo.android.chayns.api.models.Tapp;

import java.util.ArrayList;

/**
 * Fixes the payload to a list of Tapp so the generic type survives erasure.
 */
public class TappsResponse extends BaseResponse<ArrayList<Tapp>> {
}
