/*
 * BaseResponse subtype carrying one ChaynsCaption payload, returned by getChaynsCaption.
 */
package com.Renrivo.android.chayns.api.models.response;

import com.Renrivo.android.api.base.response.BaseResponse;
import com.Renrivo.android.chayns.api.models.ChaynsCaption;

public class ChaynsCaptionResponse extends BaseResponse<ChaynsCaption> {
}
