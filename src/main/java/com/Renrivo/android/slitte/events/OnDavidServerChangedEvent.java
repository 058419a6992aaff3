package com.Renrivo.android.slitte.events;

/**
 * This event should shared if the david server changed
 */
public class OnDavidServerChangedEvent {
}
