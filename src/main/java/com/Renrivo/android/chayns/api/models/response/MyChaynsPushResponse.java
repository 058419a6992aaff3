/*
 * BaseResponse subtype carrying a list of MyChaynsPushContents, as fetched from the mychayns push
 * endpoint.
 */
package com.Renrivo.android.chayns.api.models.response;

import com.Renrivo.android.api.base.response.BaseResponse;
import com.Renrivo.android.chayns.api.models.MyChaynsPushContents;

import java.util.ArrayList;

public class MyChaynsPushResponse extends BaseResponse<ArrayList<MyChaynsPushContents>> {


}
