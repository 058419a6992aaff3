package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.ArrayList;

/**
 * This interface represents every call that works with the login and all its variations
 */
public interface LoginFactory {


	/**
	 * Logs the user in with an individual account
	 *
	 * @param extraParams   additional parameters for the login (optional)
	 * @param callback      the callback with the login result
	 */
	void login(String extraParams, Callback<Object> callback);

	/**
	 * Checks if the user is logged in into their facebook account
	 *
	 * @return true if it is logged in or false if it is not
	 */
	boolean isFBLoggedIn();

	/**
	 * Tries logging the user into facebook
	 *
	 * @param extraParams additional parameters for the login
	 */
	void facebookLogin(String extraParams, ArrayList<String> permissions, Callback<Object> result);

	/**
	 * Validates an automatic login
	 *
	 * @param isValid validates that the user is logged in to facebook
	 */
	void notifyAutoLoginResult(boolean isValid);

	/**
	 * Executes a callback to login the user with an already acquired facebook token
	 *
	 * @param cb the callback which will execute the function
	 */
	void registerAccessTokenChange(Callback<Object> cb);

	/**
	 * Removes the callback that would execute a function when the user quits their facebook account (logout)
	 */
	void unregisterAccessTokenChange();

	/**
	 * Executes a callback to change the david server
	 *
	 * @param cb the callback which will execute the function
	 */
	void registerDavidServerChange(Callback<Object> cb);

	/**
	 * Logs in the user depending on their location
	 */
	void chaynsLocationBrowserLogin();

	/**
	 * Logs out the user using chayns
	 */
	void logout();

	/**
	 * @param providerId providerId or providerName used to determine which authentication provider to trigger, values are:
	 *                   0: WeChat,
	 *                   1: Instagram,
	 *                   3: Apple,
	 *                   4: Alipay,
	 * @param cb         the callback with the information about the login is returned (will contain a tobit access token if it was successfull)
	 * @param scopes     any additional scopes required from the provider (service dependend)
	 */
	void authProviderLogin(AuthProvidersLoginCall.AuthProvider providerId, Callback<Object> cb, String[] scopes, boolean forceWeb);

	/**
	 * Logs out the user
	 */
	void logoutUser();

	/**
	 * Sends the user email to the server to login into the OPM section
	 *
	 * @param params   the parameters the OPM tapp is opened with
	 */
	void openOPMTapp(ArrayList<String> params);

	/**
	 * This calls opens the login page with a focus on the systems default browser
	 */
	void openTobitSession(String json);

	/**
	 * This call opens the login webview with a specific screen id
	 *
	 * @param tid    the Tobit ID of the user the session is opened for
	 */
	void openTobitSession(String tid, String tkey, String extraParams);

	/**
	 * The arguments follow facebookLogin, but the result is reported only as a Boolean.
	 */
	void requestPermissions(String extraParams, ArrayList<String> permissions, Callback<Boolean> callback);

	/**
	 * This check returns synchronously, unlike the login calls, which answer through callbacks.
	 */
	boolean isLoggedIn();

	/**
	 * No callback or return value is provided, so the outcome of the connect is not reported here.
	 */
	void silentFacebookConnect();

	/**
	 * Renewal gives no result back to the caller, because neither a callback nor a return value is
	 * present.
	 */
	void renewTobitAccessToken();
}
