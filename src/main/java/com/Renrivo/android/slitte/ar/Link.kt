/*
 * Loads one 3D model shared by every Link node. The companion downloads the model file into a
 * cache file, builds a Sceneform renderable from that local copy and stores it in preparedModel.
 * Each Link's init takes one of three paths: reuse the prepared model, queue an assignment in
 * pendingFinish while a preparation runs, or start prepare itself. isPreparing is the only guard
 * against concurrent preparation, and every outcome of the download and the build clears it.
 * Queued assignments run only after the build completes, whether it succeeds or fails.
 */
package com.Renrivo.android.slitte.ar

import android.content.Context
import android.net.Uri
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.helpers.DownloadTask
import com.google.ar.sceneform.assets.RenderableSource
import com.google.ar.sceneform.rendering.ModelRenderable
import com.google.ar.sceneform.rendering.Renderable
import com.renrivo.utilities.logger.Log
import java.util.concurrent.CompletableFuture

class Link constructor(context: Context, uri: Uri, coordinator: Coordinator, settings: Settings) : Nodes("Link", coordinator, settings) {

    companion object {
        internal var isPreparing: Boolean = false
        /**
         * Holds a single renderable for all instances, not one per uri.
         */
        internal var preparedModel: Renderable? = null
        private val pendingFinish = mutableListOf<() -> Unit>()
        fun isPrepared(): Boolean = preparedModel != null

        /**
         * Copies the queue before clearing it, so callbacks that queue new entries during the loop
         * are kept for a later run instead of changing the list being iterated.
         */
        private fun finishPending() {
            val pending = pendingFinish.toList()
            pendingFinish.clear()
            pending.forEach { it() }
        }

        internal fun warmup(context: Context, uri: Uri): CompletableFuture<ModelRenderable> {
            val appContext = context.applicationContext
            var renderableBuilder = ModelRenderable.builder()
            val uriString = uri.toString()
            // Picks the source by ending, ignoring case: "chair.glb" becomes a GLB
            // RenderableSource, "chair.GLTF" a GLTF2 one, and any other ending goes to the builder
            // as a plain uri.
            when {
                uriString.endsWith("GLTF", true) -> {
                    renderableBuilder = renderableBuilder.setSource(appContext, RenderableSource
                            .builder()
                            .setSource(appContext, uri, RenderableSource.SourceType.GLTF2)
                            .setScale(1f)
                            .build())
                }
                uriString.endsWith("GLB", true) -> {
                    renderableBuilder = renderableBuilder.setSource(appContext, RenderableSource
                            .builder()
                            .setSource(appContext, uri, RenderableSource.SourceType.GLB)
                            .setScale(1f)
                            .build())
                }
                else -> {
                    renderableBuilder = renderableBuilder.setSource(appContext, uri)
                }
            }
            // Keys the build in Sceneform's renderable registry by the uri string.
            return renderableBuilder
                    .setRegistryId(uri.toString())
                    .build()
        }

        fun prepare(
                context: Context,
                uri: Uri,
                onStartDownload: (() -> Unit)? = null,
                onProgressDownload: ((Int) -> Unit)? = null,
                onFinishDownload: (() -> Unit)? = null) {
            // Only one preparation runs at a time. A call made while one is in progress returns at
            // once, and its callbacks are never invoked.
            if (isPreparing) return else isPreparing = true
            val file = cacheFileNamed(context, uri.getFileName())
            val taskModelDownload = DownloadTask(context)
            // a cached file that already has the expected size is used as is
            taskModelDownload.onInterceptDownload = {
                file.exists() && file.length() == it.toLong()
            }
            taskModelDownload.onPreDownload = object : Callback<Nothing?> {
                override fun callback(v: Nothing?) {
                    onStartDownload?.invoke()
                }
            }
            taskModelDownload.onUpdateDownload = Callback {
                onProgressDownload?.invoke(it)
            }
            taskModelDownload.onPostDownload = object : Callback<String?> {
                override fun callback(error: String?) {
                    when {
                        error != null -> {
                            Log.w("Link", "Model download failed: $error")
                            isPreparing = false
                        }
                        // A download that reports no error can still leave a missing or
                        // zero-length file, so nothing is built in that case.
                        !file.exists() || file.length() == 0L -> {
                            Log.w("Link", "File doesn't exist or empty after download!")
                            isPreparing = false
                        }
                        else -> {
                            // Builds from the local cache file, so warmup's extension test applies
                            // to the cached file's name.
                            warmup(context, Uri.fromFile(file)).thenAccept {
                                preparedModel = it
                                isPreparing = false
                                onFinishDownload?.invoke()
                                finishPending()
                            }.exceptionally {
                                isPreparing = false
                                onFinishDownload?.invoke()
                                finishPending()
                                return@exceptionally null
                            }
                        }
                    }
                }
            }
            taskModelDownload.execute(uri.toString(), file.absolutePath)
        }
    }

    init {
        when {
            isPreparing -> pendingFinish.add { renderable = preparedModel }
            isPrepared() -> renderable = preparedModel
            else -> {
                prepare(context, uri,
                        onFinishDownload = {
                            renderable = preparedModel
                        }
                )
            }
        }
    }

}
