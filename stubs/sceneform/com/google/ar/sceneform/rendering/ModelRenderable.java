// Stand-in for Sceneform's ModelRenderable (Sceneform is not served here): a 3D model read from a
// file. Building checks that the model file is there and not empty; no rendering engine stands behind it.
package com.google.ar.sceneform.rendering;

import android.content.Context;
import android.net.Uri;

import com.google.ar.sceneform.assets.RenderableSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.CompletableFuture;

public class ModelRenderable extends Renderable {

    private ModelRenderable() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Uri source;

        public Builder setSource(Context context, RenderableSource renderableSource) {
            source = renderableSource.getUri();
            return this;
        }

        public Builder setSource(Context context, Uri uri) {
            source = uri;
            return this;
        }

        public Builder setRegistryId(Object registryId) {
            return this;
        }

        public CompletableFuture<ModelRenderable> build() {
            CompletableFuture<ModelRenderable> future = new CompletableFuture<>();
            // Only file URIs load here; Sceneform also reads assets and web URIs.
            File file = source != null && "file".equals(source.getScheme()) && source.getPath() != null ? new File(source.getPath()) : null;
            if (file != null && file.length() > 0) {
                future.complete(new ModelRenderable());
            } else {
                future.completeExceptionally(new FileNotFoundException("model not found: " + source));
            }
            return future;
        }
    }
}
