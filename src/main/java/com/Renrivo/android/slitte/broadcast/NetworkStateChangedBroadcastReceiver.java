/*
 * Reacts to connectivity broadcasts in two independent steps. First, while an audio stream is
 * playing, it forwards a copy of the broadcast to AudioStreamService and calls
 * SingletonServiceManager.setAudioStreamService(true). Then it works out the network type and
 * connected state and posts them as an OnNetworkChangeEvent on the app event bus. It falls back to
 * NO_NETWORK when connectivity is reported lost or no network info is available.
 */
package com.Renrivo.android.slitte.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.Renrivo.android.helpers.NetworkUtils;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.events.OnNetworkChangeEvent;
import com.Renrivo.android.slitte.service.AudioStreamService;
import com.Renrivo.android.slitte.service.SingletonServiceManager;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.call.ChaynsNetworkFactory;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

public class NetworkStateChangedBroadcastReceiver extends BroadcastReceiver
{
    private final static String TAG = NetworkStateChangedBroadcastReceiver.class.getName();

    public NetworkStateChangedBroadcastReceiver ()
    {
        Log.v(TAG, "NetworkStateChangedBroadcastReceiver");
    }

    @Override
    public void onReceive(Context pContext, Intent pIntent)
    {
        Log.v(TAG, "onReceive");

        if(pIntent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
        {
            if (SlitteApp.Companion.isPlayStream())
            {
                // Copying the intent keeps its action and extras, so the service receives the same
                // connectivity details.
                Intent intent = new Intent(pIntent);
                intent.setClass(pContext, AudioStreamService.class);
                pContext.startService(intent);
                SingletonServiceManager.INSTANCE.setAudioStreamService(true);
            }
        }

        try
        {
            if (pIntent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
            {
                // The broadcast itself flags a total loss of connectivity, so no lookup is needed
                // in that case.
                if (pIntent.hasExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY) && pIntent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
                {
                    EventBus.getInstance().post(new OnNetworkChangeEvent(new ChaynsNetworkFactory.RegisterNetworkListenerResponse(NetworkUtils.NETWORK_TYPE.NO_NETWORK, false)));
                }
                else
                {
                    // Otherwise the current network is queried, and its type and subtype are
                    // mapped to a NETWORK_TYPE together with its connected flag.
                    NetworkInfo networkInfo = NetworkUtils.getNetworkInfo(pContext);
                    if (networkInfo != null)
                    {
                        EventBus.getInstance().post(new OnNetworkChangeEvent(new ChaynsNetworkFactory.RegisterNetworkListenerResponse(NetworkUtils.getType(networkInfo.getType(), networkInfo.getSubtype()), networkInfo.isConnected())));
                    }
                    else
                    {
                        // Missing network info is reported the same way as lost connectivity.
                        EventBus.getInstance().post(new OnNetworkChangeEvent(new ChaynsNetworkFactory.RegisterNetworkListenerResponse(NetworkUtils.NETWORK_TYPE.NO_NETWORK, false)));
                    }
                }
            }
        }
        catch(Exception e)
        {
            // Any exception while querying or posting is only logged at verbose level, so it does
            // not escape the receiver.
            Log.v(TAG, "Exception", new LogData().add("ex_message", e.getMessage()));
        }
    }
}
