/*
 * Gson type token for an ArrayList of nullable Tapp, so Gson keeps the generic element type when
 * deserializing.
 */
package com.Renrivo.android.slitte

import com.Renrivo.android.chayns.api.models.Tapp
import com.google.gson.reflect.TypeToken

import java.util.ArrayList

class SlitteActivityBottomTappsPrefTypeClosure internal constructor() : TypeToken<ArrayList<Tapp?>?>()
