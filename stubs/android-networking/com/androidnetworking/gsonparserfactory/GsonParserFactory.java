/*
 * Stand-in for Fast Android Networking's gson parser factory (com.amitshekhar.android:gson-android-networking
 * is not served here): turns an object into its JSON text with Gson.
 */
package com.androidnetworking.gsonparserfactory;

import com.google.gson.Gson;

public class GsonParserFactory {

    private final Gson gson;

    public GsonParserFactory() {
        this.gson = new Gson();
    }

    public String getString(Object object) {
        return gson.toJson(object);
    }
}
