/*
 * Adds a lazy view lookup by id to activities; the first access runs findViewById once without
 * locking and caches its result, even null.
 */
package com.Renrivo.android.extensions

import android.app.Activity
import android.view.View
import androidx.annotation.IdRes

fun <T : View?> Activity.bind(@IdRes res: Int): Lazy<T?> = lazy(LazyThreadSafetyMode.NONE) { findViewById<T>(res) }
