package com.Renrivo.android.slitte;

public final class BuildConfig {
  public static final String BUILD_TYPE = "release";
}
