package com.Renrivo.android.slitte.web.call;

import android.app.Activity;

import com.Renrivo.android.chayns.calls.action.general.DeviceStateCall;
import com.Renrivo.android.chayns.calls.action.general.GetAccessStateCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.factories.DeviceFactory;
import com.Renrivo.android.slitte.manager.DeviceManager;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.web.IChaynsWebView;

import java.util.HashMap;
import java.util.List;

public class ChaynsDeviceFactory implements DeviceFactory {

    private IChaynsWebView webView;


    public ChaynsDeviceFactory(IChaynsWebView iChaynsWebView) {
        this.webView = iChaynsWebView;
    }


    public void controlVolume(HashMap<String, Integer> hashMap, Callback<HashMap<String, Integer>> callback) {
    }


    public void getAccessState(List<String> list, Callback<GetAccessStateCall.AccessStateResult> callback) {
        Activity activity = this.webView.getActivity();
        callback.callback(new GetAccessStateCall.AccessStateResult(DeviceManager.checkDeviceStates(activity, list), PermissionManager.getPermissionStates(activity, list)));
    }


    public DeviceStateCall.DeviceStateInfo getDeviceStateInfo() {
        return null;
    }


    public void logcatReader(boolean z) {
    }


    public void registerDeviceState(Callback<DeviceStateCall.DeviceStateInfo> callback) {
    }


    public void setScreenBrightness(int i) {
    }
}
