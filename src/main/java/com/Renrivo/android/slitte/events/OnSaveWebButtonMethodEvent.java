package com.Renrivo.android.slitte.events;

import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.manager.ActionBarWebButtonManager;

/**
 * Class containing the data to save the web button a) clicked b) show / not show a web button
 */
public class OnSaveWebButtonMethodEvent {

	/**
	 * All three values are fixed at construction. The data holder carries the web button data to
	 * save for the tab. m_bShow says whether the button is shown.
	 */
	private final ActionBarWebButtonManager.WebButtonDataHolder m_webButtonDataHolder;
	private final Tab m_tab;
	private final boolean m_bShow;


	public OnSaveWebButtonMethodEvent(ActionBarWebButtonManager.WebButtonDataHolder webButtonDataHolder, Tab tab, boolean bShow) {
		m_webButtonDataHolder = webButtonDataHolder;
		m_tab = tab;
		m_bShow = bShow;
	}


	public ActionBarWebButtonManager.WebButtonDataHolder getWebButtonDataHolder() {
		return m_webButtonDataHolder;
	}

	public Tab getTab() {
		return m_tab;
	}

	public boolean isShow() {
		return m_bShow;
	}
}
