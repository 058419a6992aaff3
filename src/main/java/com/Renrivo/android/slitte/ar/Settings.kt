package com.Renrivo.android.slitte.ar

/**
 * Settings of the AR scene that its nodes share.
 */
class Settings
