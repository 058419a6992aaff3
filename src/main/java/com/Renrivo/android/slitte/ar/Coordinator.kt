package com.Renrivo.android.slitte.ar

/**
 * Places the scene's nodes; the scene has one at a time.
 */
class Coordinator
