package com.Renrivo.android.slitte.widgets.dialogs.callbacks;

import com.Renrivo.android.slitte.widgets.dialogs.models.ChaynsSelectDialogListItem;

import java.util.ArrayList;

/**
 * Result of the ChaynsSelectDialog: the pressed button (1 positive, 0 negative, -1 cancelled) and the selected items.
 */
public class SelectDialogCallback {

    private int m_buttonType;
    private ArrayList<ChaynsSelectDialogListItem> m_selection;

    /**
     * The selection list is stored as given and may be null if the caller passes null.
     */
    public SelectDialogCallback(int buttonType, ArrayList<ChaynsSelectDialogListItem> selection) {
        m_buttonType = buttonType;
        m_selection = selection;
    }

    public int getButtonType() {
        return m_buttonType;
    }

    /**
     * Returns the constructor's list itself, not a copy.
     */
    public ArrayList<ChaynsSelectDialogListItem> getSelection() {
        return m_selection;
    }
}
