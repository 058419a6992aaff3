package com.Renrivo.android.log.sdk;

public final class R {
	private R(){}
}
