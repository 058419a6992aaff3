package com.Renrivo.android.slitte.fragments.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.Renrivo.android.slitte.R;

/**
 * Developer options: the debug switches the app reads (web view debugging, dark mode test, test
 * services, login v2).
 */
public class SlitteAdvancedPreferenceFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());
        CustomPreferenceCategory developerCatView = new CustomPreferenceCategory(getActivity(), true, true, false);
        developerCatView.setTitle(getString(R.string.STR_SETTINGS_DEVLOPER_OPTIONS));
        root.addPreference(developerCatView);

        addSwitch(developerCatView, "PREF_WEBVIEW_DEBUGGING", "WebView debugging", true);
        addSwitch(developerCatView, "PREF_DARK_MODE_TEST", "Dark mode", false);
        addSwitch(developerCatView, "PREF_DEBUG_TEST_SERVICE", "Test services", false);
        addSwitch(developerCatView, "PREF_DEBUG_LOGIN_V2", "Login v2", false);

        setPreferenceScreen(root);
    }

    private void addSwitch(CustomPreferenceCategory category, String key, String title, boolean defaultValue) {
        CustomCheckBoxPreference preference = new CustomCheckBoxPreference(getActivity());
        preference.setKey(key);
        preference.setTitle(title);
        preference.setDefaultValue(defaultValue);
        category.addPreference(preference);
    }
}
