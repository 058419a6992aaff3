/*
 * Receives the service state and scan settings, or the bind exception.
 */
package com.Renrivo.labs.blescanner.interfaces;

import com.Renrivo.labs.blescanner.BleScanSettings;
import com.Renrivo.labs.blescanner.enums.ServiceState;

public interface GetServiceStateCallback {
    public void onGetServiceState(ServiceState serviceState, BleScanSettings bleScanSettings);
    public void onBindError(Exception e);
}
