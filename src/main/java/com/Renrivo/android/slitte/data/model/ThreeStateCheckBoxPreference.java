/*
 * Adapts a PushSetting to a checkbox row with three looks: unchecked, checked and a partial state.
 * The getters and setters for push, sound, vibration and speech pass straight through to the
 * settings object, so a change here changes the object the caller passed in. getDrawable and
 * getBackgroundDrawable derive the look from those flags. Key 0 is treated as a plain on/off row
 * that looks only at push.
 */
package com.Renrivo.android.slitte.data.model;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import com.Renrivo.android.chayns.api.models.PushSetting;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;

public class ThreeStateCheckBoxPreference {
	

	public enum States {
		UNCHECKED, CHECKED, TRISTATE
	}

	private String m_title = null;

	private String m_summary = null;
	
	private int key;

	private boolean enabled = true;
	
	private PushSetting settings;

	/**
	 * The sound label is fixed text; the other two come from string resources.
	 */
	private String m_sActiveSound = "Sound";
	private String m_sActiveVibrate = SlitteApp.Companion.getAppContext().getString(R.string.title_push_vibration);
	private String m_sText2Speech = SlitteApp.Companion.getAppContext().getString(R.string.title_push_language);

	/**
	 * The drawables load when the instance is created, so the app context must already be
	 * available.
	 */
	private Drawable m_dUnChecked = SlitteApp.Companion.getAppContext().getResources().getDrawable(R.drawable.checkbox_settings_unchecked);
	private Drawable m_dChecked = SlitteApp.Companion.getAppContext().getResources().getDrawable(R.drawable.checkbox_checked_transparent);
	private Drawable m_dTristate  = SlitteApp.Companion.getAppContext().getResources().getDrawable(R.drawable.checkbox_checked_2);
	private Drawable m_background  = SlitteApp.Companion.getAppContext().getResources().getDrawable(R.drawable.round_rectangle);
	


	public ThreeStateCheckBoxPreference(String title, String summary, int key,PushSetting settings) {
		m_title = title;
		m_summary = summary;
		this.key = key;
		this.settings=settings;

	}

	public String getTitle() {
		return m_title;
	}

	public String getSummary() {
		return m_summary;
	}

	public void setSummary(String text) {
		m_summary = text;
	}
	
	public int getKey(){
		return key;
	}

	public Drawable getDrawable() {
		Drawable rv = m_dUnChecked;

		// For key 0 only the push flag decides between checked and unchecked.
		if(key==0){
			if(getActivePush()) rv=m_dChecked;
			else rv = m_dUnChecked;
		}else if (getActiveSound() && getActiveVibrate() && getActivePush() && (getActiveSpeech() == null || getActiveSpeech())) {
			rv = m_dChecked;
		} else if (getActiveSound()) {
			rv = m_dTristate;
		} else if (getActiveVibrate()) {
			rv = m_dTristate;
		} else if (getActivePush()) {
			rv = m_dTristate;
		} else if(getActiveSpeech() != null && getActiveSpeech()){
			rv = m_dTristate;
		}

		if(!SlitteApp.Companion.isChaynsApp())
			rv.mutate().setColorFilter(ColorManager.getINSTANCE().getMenuActiveIcon(), PorterDuff.Mode.SRC_IN);

		return rv;
	}

	public Drawable getBackgroundDrawable() {
		// Stays null, meaning no background, when no flag is on, or for key 0 when push is off.
		Drawable rv = null;
		if(key==0){
			if(getActivePush()) rv= m_background;
		}else
		if(getActiveSound() || getActiveVibrate() || getActivePush() || 
				getActiveSpeech() != null && getActiveSpeech()){
			rv = m_background;
		} 
		return rv;
	}
	
	public boolean getActivePush(){
		return settings.isDisplay();
	}
	
	public void setActivePush(boolean b){
		settings.setDisplay(b);
	}

	public boolean getActiveSound() {
		return this.settings.isSound();
	}

	public void setActiveSound(boolean b) {
		settings.setSound(b);
	}

	public boolean getActiveVibrate() {
		return settings.isVibration();
	}

	/**
	 * May be null; every caller here checks for null before unboxing.
	 */
	public Boolean getActiveSpeech() {
		return settings.getVoice();
	}
	
	public void setActiveVibrate(boolean b) {
		settings.setVibration(b);
	}

	public void setActiveSpeech(boolean b) {
		settings.setVoice(b);
	}

	public String getActiveSoundString() {
		return m_sActiveSound;
	}

	public String getActiveVibrateString() {
		return m_sActiveVibrate;
	}

	public String getActiveSpeachString() {
		return m_sText2Speech;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Switches all flags together, and touches speech only when it is not null.
	 */
	public void setEnabled(boolean isEnable) {

		if (isEnable) {
			setActivePush(true);
			setActiveSound(true);
			setActiveVibrate(true);
			if(getActiveSpeech() != null)
				setActiveSpeech(true);
		} else {
			setActivePush(false);
			setActiveSound(false);
			setActiveVibrate(false);
			if(getActiveSpeech() != null)
				setActiveSpeech(false);
		}
	}

	public PushSetting getSettings() {
		return settings;
	}
	
	
}
