package com.Renrivo.android.log.sdk;

/**
 * Declares no members and adds only a common type.
 */
public class BaseBuilder {
}
