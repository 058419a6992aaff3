/*
 * Names a tapp by id and display name, with a callback string and a list of URL parameter strings.
 * getUrlParams returns the stored list itself.
 */
package com.Renrivo.android.chayns.api.models;

import java.util.ArrayList;

public class ChaynsIDAreaTapp
{
    private int id;

    private String showName;

    private String callback;

    private ArrayList<String> urlParams;

    public int getId()
    {
        return id;
    }

    public String getCallback()
    {
        return callback;
    }

    public ArrayList<String> getUrlParams()
    {
        return urlParams;
    }

    public String getShowName()
    {
        return showName;
    }
}
