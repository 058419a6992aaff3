/*
 * Holds the outcome of a login call as the ordinal of its state plus an access token, both kept
 * private.
 */
package com.Renrivo.android.chayns.calls.data

import com.Renrivo.android.chayns.calls.action.general.TobitLoginCall

class TobitLoginResponse internal constructor(state: TobitLoginCall.STATES, token: String){
    /**
     * Stores the enum position, so reordering the STATES constants changes this stored value.
     */
    private var loginState:Int = state.ordinal
    private var tobitAccessToken:String? = token
}
