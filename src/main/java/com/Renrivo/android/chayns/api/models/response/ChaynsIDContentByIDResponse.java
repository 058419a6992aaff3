package com.Renrivo.android.chayns.api.models.response;

import com.Renrivo.android.api.base.response.BaseResponse;
import com.Renrivo.android.chayns.api.models.ChaynsIDAreaContent;

/**
 * A concrete subclass keeps the ChaynsIDAreaContent payload type readable at runtime despite
 * erasure.
 */
public class ChaynsIDContentByIDResponse extends BaseResponse<ChaynsIDAreaContent> {
}
