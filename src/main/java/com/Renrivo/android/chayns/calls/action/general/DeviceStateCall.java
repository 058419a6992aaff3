/*
 * Subscribes the page to device-state updates and also sends the current state at once. After
 * registerDeviceState installs a listener that injects each DeviceStateInfo, a snapshot from
 * getDeviceStateInfo is injected immediately. Nothing happens without a callback name.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class DeviceStateCall extends BaseChaynsCall {

    @JSONRequired
    private String callback;

    @Override
    public void call(final BaseCallsInterface _requestHandler) {

        if (callback != null) {
            _requestHandler.getCallInterface().registerDeviceState(new Callback<DeviceStateInfo>() {
                @Override
                public void callback(DeviceStateInfo data) {
                    injectJavascript(_requestHandler, callback, data);
                }
            });
            // Runs after registration, so the page gets a first value even if no change is ever
            // reported.
            injectJavascript(_requestHandler, callback, _requestHandler.getCallInterface().getDeviceStateInfo());
        }

    }

    /**
     * Carries memory, swap and CPU figures in whatever units the host supplies; the type only
     * transports them to the page.
     */
    public static class DeviceStateInfo {

        private float memTotal;
        private float memFree;
        private float memCached;

        private float swapTotal;
        private float swapFree;

        private float cpuUsage;

        public DeviceStateInfo(float memTotal, float memFree, float memCached, float swapTotal, float swapFree, float cpuUsage) {
            this.memTotal = memTotal;
            this.memFree = memFree;
            this.memCached = memCached;
            this.swapTotal = swapTotal;
            this.swapFree = swapFree;
            this.cpuUsage = cpuUsage;
        }

        /**
         * Returns this same instance, not a copy.
         */
        public DeviceStateInfo getDeviceStateInfo() {
            return this;
        }

    }

}
