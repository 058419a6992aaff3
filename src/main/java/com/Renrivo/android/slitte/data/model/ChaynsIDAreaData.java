/*
 * Combines a chayns ID area with its content. The copy constructor takes the id, highlight, icon,
 * tapp and URL from the area but not the content, which must be set with setData before getText is
 * called.
 */
package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.chayns.api.models.ChaynsIDArea;
import com.Renrivo.android.chayns.api.models.ChaynsIDAreaContent;

public class ChaynsIDAreaData extends ChaynsIDArea
{
    private ChaynsIDAreaContent data;

    public ChaynsIDAreaData(){}

    public ChaynsIDAreaData(ChaynsIDArea area) {
        setId(area.getId());
        setHighlight(area.isHighlight());
        setIcon(area.getIcon());
        setTapp(area.getTapp());
        setUrl(area.getUrl());
    }

    public ChaynsIDAreaContent getData()
    {
        return data;
    }

    /**
     * Reads the text from the content, so it throws while the content is still null.
     */
    public String getText() {
        return data.getText();
    }

    public void setData(ChaynsIDAreaContent content) {
        data = content;
    }
}
