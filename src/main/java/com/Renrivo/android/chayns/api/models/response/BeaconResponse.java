/*
 * BaseResponse subtype whose payload is a list of Beacon entries, returned by getBeacons.
 */
package com.Renrivo.android.chayns.api.models.response;

import com.Renrivo.android.api.base.response.BaseResponse;
import com.Renrivo.android.chayns.api.models.Beacon;

import java.util.ArrayList;

public class BeaconResponse extends BaseResponse<ArrayList<Beacon>> {
}
