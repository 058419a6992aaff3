package com.Renrivo.android.chayns.calls.factories;

import android.net.Uri;

import com.Renrivo.android.chayns.calls.action.general.ShowARModelCall;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.ArrayList;

/**
 * This interface represents every call that works with ARCore (a platform used to build augmented reality experiences)
 */
public interface ARFactory {

	/**
	 * The showARModel API displays the provided Objects, Animations, Images or Videos in AR, using a given Marker or an imageless Anchor
	 *
	 * @param modelUrl  the URL of the 3D model that should be shown in AR
	 * @param onError   the callback which is called with the error code if the model could not be shown
	 * @param onSuccess the callback which is called with the media results of the shown model
	 */
	void showARModel(Uri modelUrl, Callback<Integer> onError, Callback<ArrayList<ShowARModelCall.MediaResult>> onSuccess);
}
