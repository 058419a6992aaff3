/*
 * Glide request listener that logs load failures under the activity's tag and leaves all other
 * handling to Glide.
 */
package com.Renrivo.android.slitte

import android.graphics.drawable.Drawable
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.renrivo.utilities.logger.Log

class SlitteActivityGetChaynsViewIconClosure1x1 internal constructor() : RequestListener<Drawable?> {
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable?>, isFirstResource: Boolean): Boolean {
        Log.d(SlitteActivity.TAG, e!!)
        // Returning false lets Glide notify the target as usual, so error drawables still apply.
        return false
    }

    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable?>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
        // False here likewise lets Glide set the drawable on the target.
        return false
    }
}
