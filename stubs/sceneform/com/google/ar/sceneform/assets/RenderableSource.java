// Stand-in for Sceneform's com.google.ar.sceneform.assets.RenderableSource (Sceneform is not served
// here): where a glTF/GLB model comes from.
package com.google.ar.sceneform.assets;

import android.content.Context;
import android.net.Uri;

public class RenderableSource {

    public enum SourceType {
        GLTF2,
        GLB
    }

    private final Uri uri;

    private RenderableSource(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Uri uri;

        public Builder setSource(Context context, Uri uri, SourceType sourceType) {
            this.uri = uri;
            return this;
        }

        /**
         * Scale is dropped here; Sceneform applies it to the model.
         */
        public Builder setScale(float scale) {
            return this;
        }

        public RenderableSource build() {
            return new RenderableSource(uri);
        }
    }
}
