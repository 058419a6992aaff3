/*
 * Forwards each value to the wrapped Callback, replacing a Photo with a new Photo built from its
 * status, local URL and server URL.
 */
package com.Renrivo.android.slitte.web.call;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.data.Photo;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;

class ChaynsDataFactoryClosure2 implements IValueCallback<Object> {

    final ChaynsDataFactory factory;

    final Callback callback;


    ChaynsDataFactoryClosure2(ChaynsDataFactory chaynsDataFactory, Callback callback) {
        this.factory = chaynsDataFactory;
        this.callback = callback;
    }


    public void callback(Object obj) {
        if (obj instanceof Photo) {
            Photo photo = (Photo) obj;
            this.callback.callback(new Photo(photo.getPhotoStatus(), photo.getLocalUrl(), photo.getServerUrl()));
            return;
        }
        // Any other value, null included, reaches the wrapped callback as the same object, since
        // null fails the instanceof test.
        this.callback.callback(obj);
    }
}
