package com.Renrivo.android.chayns.api.models;

/**
 * Declares no fields or methods, so it carries no data of its own.
 */
public class VersionInfo {
}
