package com.renrivo.labs.vanmoof.VanMoofResponse;

/**
 * Receives the challenge code bytes each time they are refreshed.
 */
public interface OnChallengeCodeRefreshed {
    void onCodeRefreshed(byte[] challengeCode);
}
