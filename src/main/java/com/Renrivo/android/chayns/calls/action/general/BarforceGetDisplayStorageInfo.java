/*
 * Requests display storage information from the app and passes the resulting key-value map to the
 * page's callback.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.data.All;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.Map;

public class BarforceGetDisplayStorageInfo extends BaseChaynsCall {
    public String callback;

    @Override
    public void call(final BaseCallsInterface _requestHandler) {
        All appCallInterface = _requestHandler.getCallInterface();

        appCallInterface.getDisplayStorageInfo(new Callback<Map<String, Object>>() {
            @Override
            public void callback(Map<String, Object> _storageInfoMap) {
                // The callback name is checked only when the result arrives, so the request is
                // made even when no callback is set. A null name and an empty name both skip
                // injection.
                if (callback != null && callback.length() != 0) {
                    injectJavascript(_requestHandler, callback, _storageInfoMap);
                }
            }
        });
    }
}
