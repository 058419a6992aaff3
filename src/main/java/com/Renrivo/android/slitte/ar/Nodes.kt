package com.Renrivo.android.slitte.ar

import com.google.ar.sceneform.rendering.Renderable

/**
 * A thing placed in the AR scene: its name, the coordinator that places it, the scene's settings
 * and the model it shows once loaded.
 */
open class Nodes(val name: String, val coordinator: Coordinator, val settings: Settings) {
    /**
     * Stays null until the model has loaded.
     */
    var renderable: Renderable? = null
}
