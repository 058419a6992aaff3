/*
 * Pairs a Tab with a level number; adapter lookups unwrap items through getTab.
 */
package com.Renrivo.android.slitte.nlevellist;

import com.Renrivo.android.slitte.data.model.Tab;

public class TabWrap {
    private Tab tab;
    private int tabLevel;

    public TabWrap(Tab tab, int tabLevel){
        this.tabLevel = tabLevel;
        this.tab = tab;
    }

    public Tab getTab() {
        return tab;
    }
}
