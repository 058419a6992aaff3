package com.Renrivo.android.slitte.nlevellist;

import android.view.View;

/**
 * needs to return a View in
 * get View
 */


public interface NLevelView {
    View getView(NLevelItem item);
}
