package com.Renrivo.android.chayns.api.models.response;

import com.Renrivo.android.api.base.response.BaseResponse;
import com.Renrivo.android.chayns.api.models.User;

/**
 * Concrete subclass binding the payload type to User, which stays visible at runtime.
 */
public class UserResponse extends BaseResponse<User> {
}
