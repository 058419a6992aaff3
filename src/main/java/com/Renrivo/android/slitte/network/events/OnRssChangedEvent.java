/*
 * Event that carries a list of tapp names, stored by reference and returned as given.
 */
package com.Renrivo.android.slitte.network.events;

import java.util.ArrayList;

public class OnRssChangedEvent {

    private ArrayList<String> m_tappNames;

    public OnRssChangedEvent(ArrayList<String> tappNames) {
        m_tappNames = tappNames;
    }

    public ArrayList<String> getTappNames() {
        return m_tappNames;
    }
}
