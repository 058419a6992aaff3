package com.Renrivo.android.slitte.network.events;

/**
 * Carries no data. Posting it is the whole signal.
 */
public class OnChaynsIDAreaUpdateEvent {
}
