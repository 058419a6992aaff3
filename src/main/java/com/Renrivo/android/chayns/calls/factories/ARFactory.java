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
	 * @param json              all options regarding the 3D objects that you want to load into the scene
	 *                          For further information about the provided models check {@link ShowARModelCall.ARModelOptions}
	 * @param resultCallback    the callback which is called with the status of asset loading
	 *                          This means that this callback is called after every media object is loaded or if the loading process is canceled (e.g. Code 2: User canceled the loading process via back key)
	 * @param selectionCallback (optional) the callback which is called by tapping on an item
	 *                          This function is called whenever a new marker is shown on screen or the user taps on a resource
	 */
	void showARModel(Uri modelUrl, Callback<Integer> onError, Callback<ArrayList<ShowARModelCall.MediaResult>> onSuccess);
}
