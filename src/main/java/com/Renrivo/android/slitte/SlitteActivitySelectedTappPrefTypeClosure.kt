/*
 * Gson TypeToken that captures the Int type for generic deserialization.
 */
package com.Renrivo.android.slitte

import com.google.gson.reflect.TypeToken

class SlitteActivitySelectedTappPrefTypeClosure internal constructor() : TypeToken<Int>()
