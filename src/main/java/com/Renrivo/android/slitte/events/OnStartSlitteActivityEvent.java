package com.Renrivo.android.slitte.events;

/**
 * Event nach neu Starten der SlitteActivity
 */
public class OnStartSlitteActivityEvent {

}
