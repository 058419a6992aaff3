package com.Renrivo.android.FTL.next;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.Renrivo.android.FTL.FTL_EVENT;

/**
 * Reports whether a wired headset (the FTL goal sensor) is plugged in.
 */
public class HeadsetStateReceiver extends BroadcastReceiver {
	private OnFTLEventListener eventListener;

	public HeadsetStateReceiver(OnFTLEventListener eventListener) {
		this.eventListener = eventListener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other broadcast is ignored.
		if( !Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()) )
			return;
		// State 1 means plugged in. A missing extra reads as 0 and reports no headset.
		if( intent.getIntExtra("state", 0) == 1 ){
			eventListener.onEvent(FTL_EVENT.FTL_HEADSET_FOUND);
		} else {
			eventListener.onEvent(FTL_EVENT.FTL_HEADSET_NOT_FOUND);
		}
	}
}
