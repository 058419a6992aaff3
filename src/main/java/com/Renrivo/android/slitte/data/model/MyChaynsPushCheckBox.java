/*
 * Wraps one MyChaynsPushData entry as a checkbox item with a title, a site id and a checked or
 * unchecked image. The enabled state is copied from the data on construction and written back to
 * it by setEnabled. The item and its data therefore stay in step only when changes go through this
 * class.
 */
package com.Renrivo.android.slitte.data.model;

import android.graphics.drawable.Drawable;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;

public class MyChaynsPushCheckBox {
	public enum States { UNCHECKED, CHECKED }


	
	private String			m_title			= null;
	private boolean         enabled         = true;
	/**
	 * Both images are loaded from application resources for every instance at creation, so the
	 * application context must already be available.
	 */
	private Drawable		m_dUnChecked	= SlitteApp.Companion.getAppContext().getResources().getDrawable(R.drawable.checkbox_normal);
	private Drawable		m_dChecked		= SlitteApp.Companion.getAppContext().getResources().getDrawable(R.drawable.checkbox_checked);
	private String          siteID;

	private Drawable		m_siteIcon		= null;

	MyChaynsPushData myChaynsPushData;
	
	public MyChaynsPushCheckBox(MyChaynsPushData myChaynsPushData) {
		this.myChaynsPushData = myChaynsPushData;

		m_title	= myChaynsPushData.getName();
        enabled = this.myChaynsPushData.getEnabled();

        m_siteIcon = null;

        siteID =  this.myChaynsPushData.getSiteId();
	}
	
	public String getTitle() {
		return m_title;
	}
	
	public Drawable getDrawable() {
		Drawable dRet = m_dUnChecked;
		if(enabled) {
			dRet = m_dChecked;
		}
		return dRet;
	}
	
	public String getSiteID() {
        return siteID;
	}
	
	public MyChaynsPushData getMyChaynsPushContents() {
		return myChaynsPushData;
	}

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Updates both the local flag and the wrapped data, so getDrawable and the stored push data
     * both reflect the new state.
     */
    public void setEnabled(boolean checked) {
        this.enabled = checked;
        myChaynsPushData.setEnabled(checked);
    }

    public Drawable getSiteIcon() {
        return m_siteIcon;
    }
}
