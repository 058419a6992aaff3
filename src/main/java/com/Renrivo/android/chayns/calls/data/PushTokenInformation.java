/*
 * Push-token data mapped by Gson: a list of trusted servers, a token id, and the app's version
 * name and code. Each field is bound to the key named in its SerializedName.
 */
package com.Renrivo.android.chayns.calls.data;

import com.google.gson.annotations.SerializedName;

public class PushTokenInformation{

    @SerializedName("trustedServers")
    public String[] trustedServers;
    @SerializedName("PushTokenId")
    public String pushTokenId;

    @SerializedName("VersionName")
    public String versionName;
    @SerializedName("VersionCode")
    public int versionCode;

}
