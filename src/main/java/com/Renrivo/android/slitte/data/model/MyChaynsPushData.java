/*
 * Push settings entry that extends MyChaynsPushContents and also keeps the contents it was built
 * from.
 */
package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.chayns.api.models.MyChaynsPushContents;

public class MyChaynsPushData extends MyChaynsPushContents {

    private MyChaynsPushContents data;

    public MyChaynsPushData() {
    }

    public MyChaynsPushData(MyChaynsPushContents myChaynsPushContents) {
        this.data = myChaynsPushContents;
        // Copies only the enabled flag and the location from the wrapped contents into the
        // inherited fields; a null argument throws here.
        setEnabled(data.getEnabled());
        setLocation(this.data.getLocation());
    }

    public MyChaynsPushContents getData() {
        return data;
    }

    public void setData(MyChaynsPushContents data) {
        this.data = data;
    }
}
