package com.Renrivo.android.slitte.web

import android.webkit.PermissionRequest

internal class PermissionRunnable internal constructor(
    private val request: PermissionRequest
) : Runnable {
    override fun run() {
        // Grants every resource the page asked for, not a subset.
        request.grant(request.resources)
    }
}
