package com.renrivo.android.utilities.ble.ride

import android.content.Context

/** The ride server's side, created by [RideManagerCompanionClosure]; its callers use nothing but the constructor. */
class RideManager(context: Context)
