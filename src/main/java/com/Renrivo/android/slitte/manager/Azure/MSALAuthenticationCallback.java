package com.Renrivo.android.slitte.manager.Azure;

import com.microsoft.identity.client.AuthenticationResult;
import com.microsoft.identity.client.exception.MsalException;

/**
 * Notifies the caller that triggered the authentication whether it was successful,
 * canceled, or if an error occurred.
 */
public interface MSALAuthenticationCallback {

    void onSuccess(AuthenticationResult authenticationResult);

    void onCancel();

    void onError(MsalException exception);

    /**
     * Separate overload for failures that are not an MsalException.
     */
    void onError(Exception exception);

}
