/*
 * BaseResponse subtype carrying a list of Suffix entries, used by both the all-suffix and the
 * single-suffix lookups.
 */
package com.Renrivo.android.chayns.api.models.response;

import com.Renrivo.android.api.base.response.BaseResponse;
import com.Renrivo.android.chayns.api.models.Suffix;

import java.util.ArrayList;

public class TappSuffixesResponse extends BaseResponse<ArrayList<Suffix>> {
}
