/*
 * Read-only volume, fade duration and mono settings. Nothing here assigns them, so they stay 0 or
 * false unless set from outside.
 */
package com.Renrivo.android.chayns.calls.data;

public class SpotifyConfig {
    protected short volume;
    protected long fadeDuration;
    protected boolean mono;

    public short getVolume() {
        return volume;
    }

    public boolean getMono() {
        return mono;
    }

    public long getFadeDuration() {
        return fadeDuration;
    }
}
