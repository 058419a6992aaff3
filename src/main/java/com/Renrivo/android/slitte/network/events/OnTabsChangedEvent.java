/*
 * Event describing a change to the tabs. Each constructor sets one kind of payload: drawer
 * show/close flags, a left-menu-only flag, or a tapp name. The fields that constructor does not
 * set keep their defaults of false or null, so a reader should check only the payload matching how
 * the event was built.
 */
package com.Renrivo.android.slitte.network.events;

public class OnTabsChangedEvent {

    private boolean m_onlyLeftMenuChange = false;
    private String m_tappName;
    private boolean m_showDrawer;
    private boolean m_closeDrawer;

    public OnTabsChangedEvent(boolean showDrawer, boolean closeDrawer) {
        m_showDrawer = showDrawer;
        m_closeDrawer = closeDrawer;
    }

    public OnTabsChangedEvent(boolean onlyLeftMenuChange) {
        m_onlyLeftMenuChange = onlyLeftMenuChange;
    }

    public OnTabsChangedEvent(String tappName) {
        m_tappName = tappName;
    }

    public boolean forceShowDrawer() {
        return m_showDrawer;
    }

    public boolean forceCloseDrawer() {
        return m_closeDrawer;
    }

    public boolean isOnlyLeftMenuChange() {
        return m_onlyLeftMenuChange;
    }

    public String getTappName() {
        return m_tappName;
    }
}
