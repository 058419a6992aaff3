/*
 * Sorts Android connectivity into the NETWORK_TYPE enum, picks the best connected network by that
 * sorting, and tests whether a usable network is active. getType turns a ConnectivityManager type
 * and a TelephonyManager subtype into an enum constant. getNetworkInfo ranks connected networks by
 * that constant's position in the enum. isNetworkAvailable uses the app context and picks between
 * the capabilities API and the older NetworkInfo API by SDK level.
 */
package com.Renrivo.android.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.Renrivo.android.slitte.SlitteApp;

public class NetworkUtils
{
    /**
     * Declaration order is the ranking getNetworkInfo uses, with later constants ranked higher, so
     * reordering constants changes which network wins. Each stored value equals its constant's
     * ordinal, from NO_NETWORK 0 to ETHERNET 17.
     */
    public enum NETWORK_TYPE {
        NO_NETWORK (0),

        NETWORK_TYPE_UNKNOWN (1),

        IDEN (2),

        GPRS (3),
        EGDE (4),
        CDMA_1xRTT (5),
        CDMA_EVDO_0 (6),

        CDMA_EVDO_A (7),
        CDMA_EVDO_B (8),

        UMTS (9),
        EHRPD (10),

        HSDPA (11),
        HSPA (12),
        HSPAP (13),
        HSUPA (14),
        LTE (15),

        WIFI (16),
        ETHERNET (17);

        private int value;

        NETWORK_TYPE(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    /**
     * Non-mobile types other than Wi-Fi and Ethernet, and unlisted mobile subtypes, become
     * NETWORK_TYPE_UNKNOWN; this method never returns NO_NETWORK.
     */
    public static NETWORK_TYPE getType(int type, int subtype)
    {
        if(type ==(ConnectivityManager.TYPE_WIFI)){
            return NETWORK_TYPE.WIFI;
        }else if(type == (ConnectivityManager.TYPE_ETHERNET)) {
            return NETWORK_TYPE.ETHERNET;
        }else if(type==(ConnectivityManager.TYPE_MOBILE)){
            switch(subtype){
                case (TelephonyManager.NETWORK_TYPE_1xRTT):
                    return NETWORK_TYPE.CDMA_1xRTT;
                // Plain CDMA is grouped with 1xRTT.
                case (TelephonyManager.NETWORK_TYPE_CDMA):
                    return NETWORK_TYPE.CDMA_1xRTT;
                case (TelephonyManager.NETWORK_TYPE_EDGE):
                    return NETWORK_TYPE.EGDE;
                case (TelephonyManager.NETWORK_TYPE_EVDO_0):
                    return NETWORK_TYPE.CDMA_EVDO_0;
                case (TelephonyManager.NETWORK_TYPE_EVDO_A):
                    return NETWORK_TYPE.CDMA_EVDO_A;
                case (TelephonyManager.NETWORK_TYPE_GPRS):
                    return NETWORK_TYPE.GPRS;
                case (TelephonyManager.NETWORK_TYPE_HSDPA):
                    return NETWORK_TYPE.HSDPA;
                case (TelephonyManager.NETWORK_TYPE_HSPA):
                    return NETWORK_TYPE.HSPA;
                case (TelephonyManager.NETWORK_TYPE_HSUPA):
                    return NETWORK_TYPE.HSUPA;
                case (TelephonyManager.NETWORK_TYPE_UMTS):
                    return NETWORK_TYPE.UMTS;

                case (TelephonyManager.NETWORK_TYPE_EHRPD):
                    return NETWORK_TYPE.EHRPD;
                case (TelephonyManager.NETWORK_TYPE_EVDO_B):
                    return NETWORK_TYPE.CDMA_EVDO_B;
                case (TelephonyManager.NETWORK_TYPE_HSPAP):
                    return NETWORK_TYPE.HSPAP;
                case (TelephonyManager.NETWORK_TYPE_IDEN):
                    return NETWORK_TYPE.IDEN;
                case (TelephonyManager.NETWORK_TYPE_LTE):
                    return NETWORK_TYPE.LTE;
                // Unknown
                case (TelephonyManager.NETWORK_TYPE_UNKNOWN):
                    return NETWORK_TYPE.NETWORK_TYPE_UNKNOWN;

                default:
                    return NETWORK_TYPE.NETWORK_TYPE_UNKNOWN;
            }
        }
        else{

            return NETWORK_TYPE.NETWORK_TYPE_UNKNOWN;
        }

    }
    /**
     * Get the connected network with the highest-ranked type
     */
    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Stays null when no network is connected, and the method then returns null.
        NetworkInfo bestNetwork = null;

        NetworkInfo[] networkInfos = cm.getAllNetworkInfo();
        if (networkInfos != null) {
            for (NetworkInfo networkInfo : networkInfos) {
                if (networkInfo.isConnected()) {
                    NETWORK_TYPE type = getType(networkInfo.getType(), networkInfo.getSubtype());
                    // A later enum constant replaces the current best: connected Wi-Fi (16) beats
                    // LTE (15), and Ethernet (17) beats both. The comparison is strict, so on a
                    // tie the first network found is kept.
                    if (bestNetwork == null || type.ordinal() > getType(bestNetwork.getType(), bestNetwork.getSubtype()).ordinal()) {
                        bestNetwork = networkInfo;
                    }
                }
            }
        }

        return bestNetwork;
    }

    /**
     * Check if there is any connectivity
     *
     * @return boolean
     */
    public static Boolean isNetworkAvailable() {

        // Without an application context there is no ConnectivityManager to ask, so the answer is
        // false.
        if (SlitteApp.Companion.getAppContext() == null) {
            return false;
        }

        ConnectivityManager connectivityManager = ((ConnectivityManager) SlitteApp.Companion.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE));

        // From Android 6.0 on, the active Network's capabilities are checked for one of four
        // transports. Earlier versions fall back to NetworkInfo.isConnected.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network activeNetwork = connectivityManager.getActiveNetwork();

            if (activeNetwork == null) {
                return false;
            }

            // Representation of the capabilities of an active network.
            NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(activeNetwork);

            // A network with any other transport counts as unavailable. This test does not ask
            // whether the network has validated internet access.
            return nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) // Indicates this network uses an Ethernet transport.
                    || nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || nc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH));
        } else {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        }
    }

}
