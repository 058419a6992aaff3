// Stand-in for the Kontakt.io Android SDK (not served by any registry): kind of device a cloud call asks for.
package com.kontakt.sdk.android.common.model;

public enum DeviceType {
    BEACON
}
