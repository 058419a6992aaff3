/*
 * Gson TypeToken that keeps the HashMap<String, String> type for parsing maps.
 */
package com.Renrivo.android.slitte

import com.google.gson.reflect.TypeToken

import java.util.HashMap

class SlitteAppCompanionGetDavidServersPrefTypeClosure internal constructor() : TypeToken<HashMap<String, String>>()
