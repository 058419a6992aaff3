/*
 * Mutable holder for a show flag and a list of ChaynsIDAreaContent entries. setContent stores the
 * given list reference as it is, so later changes to that list show through getContent.
 */
package com.Renrivo.android.chayns.api.models;

import java.util.ArrayList;

public class ChaynsCaption {
    private boolean showChaynsCaption;
    private ArrayList<ChaynsIDAreaContent> content;

    public boolean isShowChaynsCaption() {
        return showChaynsCaption;
    }

    public void setShowChaynsCaption(boolean showChaynsCaption) {
        this.showChaynsCaption = showChaynsCaption;
    }

    public ArrayList<ChaynsIDAreaContent> getContent() {
        return content;
    }

    public void setContent(ArrayList<ChaynsIDAreaContent> content) {
        this.content = content;
    }
}
