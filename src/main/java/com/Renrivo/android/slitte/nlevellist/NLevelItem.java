package com.Renrivo.android.slitte.nlevellist;

import android.view.View;

/**
 * One entry of the drawer list: the wrapped object (a TabWrap), its parent entry (null at the top
 * level) and the view maker. Its children show while it is expanded.
 */
public class NLevelItem implements NLevelListItem {

    private final Object wrappedObject;
    private final NLevelItem parent;
    private final NLevelView nLevelView;
    private boolean isExpanded = false;
    boolean isEnabled = true;
    public boolean hasChilds = false;
    private int parentId;

    public NLevelItem(Object wrappedObject, NLevelItem parent, NLevelView nLevelView) {
        this.wrappedObject = wrappedObject;
        this.parent = parent;
        this.nLevelView = nLevelView;
    }

    public Object getWrappedObject() {
        return wrappedObject;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    @Override
    public boolean isExpanded() {
        return isExpanded;
    }

    @Override
    public NLevelListItem getParent() {
        return parent;
    }

    @Override
    public View getView() {
        // The view is built anew by nLevelView on every call, from this item.
        return nLevelView.getView(this);
    }

    @Override
    public void toggle() {
        // Only flips the flag.
        isExpanded = !isExpanded;
    }
}
