package com.Renrivo.android.slitte.nlevellist;

import android.view.View;

/**
 * Interface for
 * the ListItem
 * Needs to return a view in
 * getView() Method
 */


public interface NLevelListItem {
    View getView();

    NLevelListItem getParent();

    boolean isExpanded();

    void toggle();
}
