/*
 * Holds a list of area entries and a flag for whether to show the caption. The list stays null
 * until setDatas is called, and the getter returns the list it holds, not a copy.
 */
package com.Renrivo.android.slitte.data.model;

import java.util.ArrayList;

public class ChaynsIDAreaDatas
{
    private ArrayList<ChaynsIDAreaData> datas;
    private boolean showChaynsCaption;

    public ChaynsIDAreaDatas() {
    }

    public ArrayList<ChaynsIDAreaData> getDatas()
    {
        return datas;
    }

    public void setDatas(ArrayList<ChaynsIDAreaData> datas)
    {
        this.datas = datas;
    }

    public boolean isShowChaynsCaption()
    {
        return showChaynsCaption;
    }

    public void setShowChaynsCaption(boolean showChaynsCaption)
    {
        this.showChaynsCaption = showChaynsCaption;
    }
}
