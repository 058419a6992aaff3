package com.Renrivo.android.sdk.login.events;

/**
 * Carries no data; its type alone signals the finished logout.
 */
public class OnLogoutDoneEvent {
}
