/*
 * Holds the app-mode settings and writes each change to the FileManager file log. The settings are
 * the enable flag, tap count, tapp id, password, automatic close and reload, and the login, logout
 * and NFC switches. Every setter logs the old and new value before assigning, so each entry shows
 * the transition. setEnabled drives three flags at once, and isEnabled reports true if any of them
 * is set.
 */
package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.slitte.data.FileManager;

public class AppModeSettings {

    private boolean enabled;
    /**
     * Defaults are five taps and an automatic close of 0; the other fields start at false, 0 or
     * null.
     */
    private int tapCount = 5;
    private int tappId;
    private String password;
    private int automaticClose = 0;
    private boolean deactivateLogin;
    private boolean deactivateLogout;
    private boolean nfcAlwaysEnabled;

    private int automaticReload;

    /**
     * Only setEnabled writes these two, so they stay equal to enabled; they have no getters of
     * their own.
     */
    private boolean tappFullscreen;
    private boolean tappNotLeaving;
    private boolean forceRestartAfterLeaving;

    public boolean isDeactivateLogin() {
        return deactivateLogin;
    }

    public int getTappId() {
        return tappId;
    }

    public void setDeactivateLogin(boolean _bDeactivateLogin) {
        // Logging reads the field before the assignment below; swapping the two lines would log
        // the new value as the old one.
        writeLog("DeactivateLogin", deactivateLogin, _bDeactivateLogin);

        this.deactivateLogin = _bDeactivateLogin;
    }

    public void setTappId(int _iTappId) {
        writeLog("Tapp", tappId, _iTappId);

        this.tappId = _iTappId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String _strPassword) {
        // the password itself is never written to the file log
        writeLog("Passwort", "***", "***");

        this.password = _strPassword;
    }

    public int getTapCount() {
        return tapCount;
    }

    public void setTapCount(int _iTapCount) {
        writeLog("TappCount", tapCount, _iTapCount);

        this.tapCount = _iTapCount;
    }

    public int getAutomaticClose() {
        return automaticClose;
    }

    public void setAutomaticClose(int _iAutomaticClose) {
        writeLog("AutomaticClose", automaticClose, _iAutomaticClose);

        this.automaticClose = _iAutomaticClose;
    }

    public boolean isDeactivateLogout() {
        return deactivateLogout;
    }

    public void setDeactivateLogout(boolean _bDeactivateLogout) {
        writeLog("DeactivateLogout", deactivateLogout, _bDeactivateLogout);

        this.deactivateLogout = _bDeactivateLogout;
    }

    public void setNfcAlwaysEnabled(boolean _bNfcAlwaysEnabled) {
        writeLog("NFCAlwaysEnabled", nfcAlwaysEnabled, _bNfcAlwaysEnabled);

        this.nfcAlwaysEnabled = _bNfcAlwaysEnabled;
    }

    public boolean isNFCAlwaysEnabled() {
        return nfcAlwaysEnabled;
    }

    public void setEnabled(boolean _bEnabled) {
        writeLog("Enabled", enabled, _bEnabled);

        this.enabled = _bEnabled;
        tappFullscreen = _bEnabled;
        tappNotLeaving = _bEnabled;
    }

    /**
     * True if any of the three flags is set; since setEnabled writes all three, this matches the
     * last value passed to it.
     */
    public boolean isEnabled() {
        return enabled || tappFullscreen || tappNotLeaving;
    }

    public void setForceRestartAfterLeaving(boolean _bForceRestartAfterLeaving) {
        writeLog("ForceRestartAfterLeaving", forceRestartAfterLeaving, _bForceRestartAfterLeaving);

        this.forceRestartAfterLeaving = _bForceRestartAfterLeaving;
    }

    public boolean isForceRestartAfterLeaving() {
        return forceRestartAfterLeaving;
    }

    public void setAutomaticReload(int _iAutomaticReload) {
        writeLog("AutomaticReload", automaticReload, _iAutomaticReload);

        this.automaticReload = _iAutomaticReload;
    }

    public int getAutomaticReload() {
        return automaticReload;
    }

    /**
     * An entry reads like "KioskModeSettings Change TappCount old:5 new:3 Time: " followed by
     * System.currentTimeMillis in milliseconds.
     */
    private void writeLog(String _strName, Object _objOld, Object _objNew) {
        FileManager.writeFileLog("KioskModeSettings Change " + _strName + " old:" + _objOld + " new:" + _objNew + " Time: " + System.currentTimeMillis());
    }
}
