/*
 * Holds a list of push settings entries plus a flag for showing a caption, with lookup by location
 * id.
 */
package com.Renrivo.android.slitte.data.model;

import java.util.ArrayList;
import java.util.Iterator;

public class MyChaynsPushDatas {
    private ArrayList<MyChaynsPushData> datas;
    private boolean showChaynsCaption;

    public MyChaynsPushDatas() {
    }

    public ArrayList<MyChaynsPushData> getDatas() {
        return this.datas;
    }

    /**
     * Scans the list in order and returns the first entry whose location id matches, or null when
     * none does; the list must be set first, as a null list throws here.
     */
    public MyChaynsPushData getData(int locationId) {
        Iterator it = this.datas.iterator();
        MyChaynsPushData entry = null;
        while (it.hasNext()) {
            MyChaynsPushData entry1 = (MyChaynsPushData) it.next();
            if (entry1.getLocationId() == locationId) {
                entry = entry1;
                break;
            }
        }
        return entry;
    }

    public void setDatas(ArrayList<MyChaynsPushData> datas) {
        this.datas = datas;
    }

    public boolean isShowChaynsCaption() {
        return this.showChaynsCaption;
    }

    public void setShowChaynsCaption(boolean showChaynsCaption) {
        this.showChaynsCaption = showChaynsCaption;
    }
}
