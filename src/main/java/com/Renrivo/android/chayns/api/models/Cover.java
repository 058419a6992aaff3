/*
 * Bundles a title image, a second-layer image and a title video. A getter returns null if its
 * field was never filled.
 */
package com.Renrivo.android.chayns.api.models;

public class Cover {

    private Image titleImage;
    private Image secondLayerImage;
    private Video titleVideo;

    public Image getSecondLayerImage() {
        return secondLayerImage;
    }

    public Image getTitleImage() {
        return titleImage;
    }

    public Video getTitleVideo() {
        return titleVideo;
    }
}
