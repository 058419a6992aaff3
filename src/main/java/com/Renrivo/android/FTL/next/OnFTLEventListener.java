package com.Renrivo.android.FTL.next;

import com.Renrivo.android.FTL.FTL_EVENT;

/**
 * Receives events; volume events carry the level as a separate argument.
 */
public interface OnFTLEventListener {
	void onEvent(FTL_EVENT event);
	void onVolumeEvent(FTL_EVENT volumeEvent, int volume);
}
