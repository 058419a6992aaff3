package com.Renrivo.android.chayns.calls.data;

import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall;

public class AuthLoginResponse {
	private AuthProvidersLoginCall.AuthProvider m_provider;
	private String m_token;
	private String m_authorizationCode;
	private String m_redirectURI;
	private String m_error;
	/**
	 * This is an Integer so that a state that was never set stays null. The int setter boxes its
	 * argument.
	 */
	private Integer m_loginState;

	/**
	 * Only provider and token are fixed. Code, redirect URI, error and state are set afterwards if
	 * at all.
	 */
	public AuthLoginResponse(AuthProvidersLoginCall.AuthProvider provider, String token) {
		m_provider = provider;
		m_token = token;
	}

	public AuthProvidersLoginCall.AuthProvider getProvider() {
		return m_provider;
	}

	public String getToken() {
		return m_token;
	}

	public String getAuthorizationCode() {
		return m_authorizationCode;
	}

	public void setAuthorizationCode(String authorizationCode) {
		m_authorizationCode = authorizationCode;
	}

	public String getRedirectURI() {
		return m_redirectURI;
	}

	public void setRedirectURI(String redirectURI) {
		m_redirectURI = redirectURI;
	}

	public String getError() {
		return m_error;
	}

	public void setError(String error) {
		m_error = error;
	}

	public Integer getLoginState() {
		return m_loginState;
	}

	public void setLoginState(int loginState) {
		m_loginState = loginState;
	}
}
