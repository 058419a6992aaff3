/*
 * Gson type token that keeps the generic type SetBottomTappsCall.IconStyle available for
 * deserializing stored preferences.
 */
package com.Renrivo.android.slitte

import com.Renrivo.android.chayns.calls.action.general.SetBottomTappsCall
import com.google.gson.reflect.TypeToken

class SlitteActivityTappsStylePrefTypeClosure internal constructor() : TypeToken<SetBottomTappsCall.IconStyle>()
