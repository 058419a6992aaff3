/*
 * Builds an in-code preference screen for the app-mode settings and keeps them as a single
 * Gson-serialized JSON string under the key "PREF_SETTINGS_APP_MODE". onCreate must run first,
 * because it loads or creates the m_appModeSettings object that every listener on the screen reads
 * and changes. Each change updates that object, refreshes the affected title or summary, and
 * rewrites the whole JSON through saveAppModeSettings. Choosing a tapp goes through
 * showTappSelectDialog. It loads and filters the tabs on a background thread, shows a select
 * dialog on the UI thread, and hands the caller a Tab that carries only an id and a text.
 */
package com.Renrivo.android.slitte.fragments.preference;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.AppModeSettings;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.manager.ChaynsDialogManager;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.widgets.dialogs.callbacks.SelectDialogCallback;
import com.Renrivo.android.slitte.widgets.dialogs.models.ChaynsSelectDialogListItem;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Settings page with three categories: the enable switch with the tapp options, the dialog
 * options, and the global login, logout and NFC options.
 */
public class AppModePreferenceFragment extends PreferenceFragment {

    /**
     * The single in-memory copy of the settings that all listeners share; it is set in onCreate
     * and is non-null from then on.
     */
    private AppModeSettings m_appModeSettings;
    private Gson m_gson;
    /**
     * The progress dialog of the current tapp load; showTappSelectDialog also uses it as a guard
     * against starting a second load.
     */
    private ProgressDialog m_progressDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_gson = new Gson();
        // Reads with a null default, so a missing entry can be told apart from a stored one.
        String appModeSettings = Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_SETTINGS_APP_MODE", null);
        if (appModeSettings != null) {
            m_appModeSettings = m_gson.fromJson(appModeSettings, AppModeSettings.class);
        } else {
            // Nothing stored yet, so the screen starts from a fresh AppModeSettings with whatever
            // defaults that class gives.
            m_appModeSettings = new AppModeSettings();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_preference_pg, container, false);

        // The hierarchy is built here rather than in onCreate, so it reflects m_appModeSettings as
        // loaded when the view is created.
        setPreferenceScreen(createPreferenceHierarchy());

        return view;
    }

    /**
     * Creates every preference in code, with no XML and no preference keys, so the framework
     * stores nothing itself and all state lives in m_appModeSettings.
     */
    private PreferenceScreen createPreferenceHierarchy() {
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());

        final PreferenceCategory prefCatTapp = new PreferenceCategory(getActivity());
        final SwitchPreference prefEnabled = new SwitchPreference(getActivity());
        prefEnabled.setTitle("Aktivieren");
        prefEnabled.setChecked(m_appModeSettings.isEnabled());
        prefEnabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Turning the switch on needs a chosen tapp; turning it off needs a confirmation.
                if ((boolean) newValue) {
                    // A stored tapp id is used as it is. Otherwise the select dialog opens first,
                    // and the switch is only checked once a tab has been picked.
                    if (m_appModeSettings.getTappId() > 0) {
                        m_appModeSettings.setEnabled(true);
                        prefEnabled.setChecked(true);
                        saveAppModeSettings();
                    } else {
                        showTappSelectDialog(new IValueCallback<Tab>() {
                            @Override
                            public void callback(Tab tab) {
                                if (tab != null) {
                                    prefCatTapp.setTitle(getString(R.string.STR_SETTINGS_APPMODE_CAT_TAPP, "(" + tab.getText() + ")"));
                                    m_appModeSettings.setTappId(tab.getTappID());
                                    m_appModeSettings.setEnabled(true);
                                    prefEnabled.setChecked(true);
                                    saveAppModeSettings();
                                } else {
                                    // No tab was chosen, so the switch is explicitly left off.
                                    prefEnabled.setChecked(false);
                                }
                            }
                        });
                    }
                } else {
                    // The settings are only changed from the yes-handler, so dismissing the prompt
                    // leaves mode and switch as they were.
                    DialogManager.showYesNoDialog(getActivity(), -1, "Den KioskModus wirklich deaktivieren?", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            prefEnabled.setChecked(false);
                            m_appModeSettings.setEnabled(false);
                            saveAppModeSettings();
                        }
                    }, null, true);
                }

                // Returning false stops the framework from flipping the switch itself. The
                // branches above set the checked state only once the change has really been made,
                // which can be later, from a dialog callback.
                return false;
            }
        });
        root.addPreference(prefEnabled);

        // The category title starts with an empty suffix and gains the tab text in parentheses
        // once a tab is known, for example "(Home)" for a tab named Home.
        prefCatTapp.setTitle(getString(R.string.STR_SETTINGS_APPMODE_CAT_TAPP, ""));
        if (m_appModeSettings.getTappId() > 0) {
            Tab tab = TabManager.getINSTANCE().getTapp(m_appModeSettings.getTappId());
            if (tab != null) {
                prefCatTapp.setTitle(getString(R.string.STR_SETTINGS_APPMODE_CAT_TAPP, "(" + tab.getText() + ")"));
            } else {
                // The stored id matches no known tab, so it is reset to -1 and saved, and the next
                // enable has to go through the select dialog.
                m_appModeSettings.setTappId(-1);
                saveAppModeSettings();
            }
        }
        root.addPreference(prefCatTapp);

        Preference prefTappSelect = new Preference(getActivity());
        prefTappSelect.setTitle(R.string.STR_SETTINGS_APPMODE_TAPP_CHOOSE);
        prefTappSelect.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Picks or changes the tapp without touching the enabled flag; a null result
                // (nothing selected) changes nothing.
                showTappSelectDialog(new IValueCallback<Tab>() {
                    @Override
                    public void callback(Tab tab) {
                        if (tab != null) {
                            prefCatTapp.setTitle(getString(R.string.STR_SETTINGS_APPMODE_CAT_TAPP, "(" + tab.getText() + ")"));
                            m_appModeSettings.setTappId(tab.getTappID());
                            saveAppModeSettings();
                        }
                    }
                });
                return false;
            }
        });
        prefCatTapp.addPreference(prefTappSelect);

        final SwitchPreference prefForceRestart = new SwitchPreference(getActivity());
        prefForceRestart.setTitle("Automatischer Neustart");
        prefForceRestart.setSummary("App startet neu, wenn sie in den Hintergrund geht");
        prefForceRestart.setChecked(m_appModeSettings.isForceRestartAfterLeaving());
        prefForceRestart.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Stores the new value and then mirrors it onto the switch by hand, because the
                // listener returns false.
                m_appModeSettings.setForceRestartAfterLeaving((boolean) newValue);
                prefForceRestart.setChecked(m_appModeSettings.isForceRestartAfterLeaving());
                saveAppModeSettings();
                return false;
            }
        });
        prefCatTapp.addPreference(prefForceRestart);

        final Preference prefTappAutomaticReload = new Preference(getActivity());
        prefTappAutomaticReload.setTitle("Automatischer Reload");
        // The summary is the stored reload interval with an "s" suffix, for example "30s".
        prefTappAutomaticReload.setSummary(m_appModeSettings.getAutomaticReload() + "s");
        prefTappAutomaticReload.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DialogManager.showInputDialog(getActivity(), new IValueCallback<String>() {
                    @Override
                    public void callback(String callback) {
                        if (callback != null) {
                            // The typed text is parsed as an int; values below 5 are dropped, so
                            // "4" leaves the old interval and summary while "30" stores 30 and
                            // shows "30s".
                            int time = Integer.parseInt(callback);
                            if (time >= 5) {
                                m_appModeSettings.setAutomaticReload(time);
                                prefTappAutomaticReload.setSummary(m_appModeSettings.getAutomaticReload() + "s");
                                saveAppModeSettings();
                            }
                        }
                    }
                }, m_appModeSettings.getAutomaticReload() + "", true, 60);
                return false;
            }
        });
        prefCatTapp.addPreference(prefTappAutomaticReload);

        PreferenceCategory prefCatDialog = new PreferenceCategory(getActivity());
        prefCatDialog.setTitle(R.string.STR_SETTINGS_APPMODE_CAT_DIALOG);
        root.addPreference(prefCatDialog);

        final Preference prefPassword = new Preference(getActivity());
        prefPassword.setTitle(R.string.STR_SETTINGS_APPMODE_PASSWORD);
        // the summary shows the password masked, one '*' per character
        String password = "";
        if (m_appModeSettings.getPassword() != null) {
            for (int i = 0; i < m_appModeSettings.getPassword().length(); i++) {
                password += "*";
            }
        }
        prefPassword.setSummary(password);
        prefPassword.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DialogManager.showInputDialog(getActivity(), new IValueCallback<String>() {
                    @Override
                    public void callback(String callback) {
                        if (callback != null) {
                            // An empty entry clears the password: it is stored as null, and the
                            // masked summary becomes empty. Entering "abc" instead stores it and
                            // shows "***".
                            if (callback.length() == 0) {
                                callback = null;
                            }

                            m_appModeSettings.setPassword(callback);
                            saveAppModeSettings();

                            // Rebuilds the mask from the value just stored, in the same way as
                            // when the screen is built.
                            String password = "";
                            if (m_appModeSettings.getPassword() != null) {
                                for (int i = 0; i < m_appModeSettings.getPassword().length(); i++) {
                                    password += "*";
                                }
                            }
                            prefPassword.setSummary(password);
                        }
                    }
                }, m_appModeSettings.getPassword());
                return false;
            }
        });
        prefCatDialog.addPreference(prefPassword);

        final Preference prefDialogCount = new Preference(getActivity());
        prefDialogCount.setTitle(R.string.STR_SETTINGS_APPMODE_TAPCOUNT);
        prefDialogCount.setSummary(m_appModeSettings.getTapCount() + "");
        prefDialogCount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DialogManager.showInputDialog(getActivity(), new IValueCallback<String>() {
                    @Override
                    public void callback(String callback) {
                        if (callback != null) {
                            // The tap count is stored as parsed, with no lower bound, and the
                            // summary shows the bare number, for example "3".
                            int count = Integer.parseInt(callback);
                            m_appModeSettings.setTapCount(count);
                            prefDialogCount.setSummary(m_appModeSettings.getTapCount() + "");
                            saveAppModeSettings();
                        }
                    }
                }, m_appModeSettings.getTapCount() + "", true, 10);
                return false;
            }
        });
        prefCatDialog.addPreference(prefDialogCount);

        final Preference prefDialogAutomaticClose = new Preference(getActivity());
        prefDialogAutomaticClose.setTitle(R.string.STR_SETTINGS_APPMODE_DIALOG_AUTO_CLOSE);
        // The auto-close value is put into a string resource rather than shown as a bare number.
        prefDialogAutomaticClose.setSummary(getString(R.string.STR_SETTINGS_APPMODE_DIALOG_AUTO_CLOSE_SUMMARY, m_appModeSettings.getAutomaticClose() + ""));
        prefDialogAutomaticClose.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DialogManager.showInputDialog(getActivity(), new IValueCallback<String>() {
                    @Override
                    public void callback(String callback) {
                        if (callback != null) {
                            // Like the tap count, the auto-close value is stored without a range
                            // check.
                            int count = Integer.parseInt(callback);
                            m_appModeSettings.setAutomaticClose(count);
                            prefDialogAutomaticClose.setSummary(getString(R.string.STR_SETTINGS_APPMODE_DIALOG_AUTO_CLOSE_SUMMARY, m_appModeSettings.getAutomaticClose() + ""));
                            saveAppModeSettings();
                        }
                    }
                }, m_appModeSettings.getAutomaticClose() + "", true, 60);
                return false;
            }
        });
        prefCatDialog.addPreference(prefDialogAutomaticClose);

        PreferenceCategory prefCatGlobal = new PreferenceCategory(getActivity());
        prefCatGlobal.setTitle(R.string.STR_SETTINGS_APPMODE_CAT_GLOBAL);
        root.addPreference(prefCatGlobal);

        CheckBoxPreference prefLogin = new CheckBoxPreference(getActivity());
        prefLogin.setTitle(R.string.STR_SETTINGS_APPMODE_NO_LOGIN);
        // Unlike the switches, these checkboxes return true from their listeners, so the framework
        // toggles their checked state itself.
        prefLogin.setChecked(m_appModeSettings != null ? m_appModeSettings.isDeactivateLogin() : false);
        prefLogin.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                m_appModeSettings.setDeactivateLogin((boolean) newValue);
                saveAppModeSettings();
                // The setting is saved before logging out, so an active session is ended as soon
                // as login becomes disallowed.
                if (m_appModeSettings.isDeactivateLogin() && LoginManager.Companion_2.getInstance().isLoggedIn()) {
                    LoginManager.Companion_2.getInstance().logout(false, "AppModePreference login not allowed");
                }
                return true;
            }
        });
        prefCatGlobal.addPreference(prefLogin);

        CheckBoxPreference prefLogout = new CheckBoxPreference(getActivity());
        prefLogout.setTitle(R.string.STR_SETTINGS_APPMODE_NO_LOGOUT);
        prefLogout.setChecked(m_appModeSettings != null ? m_appModeSettings.isDeactivateLogout() : false);
        prefLogout.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                m_appModeSettings.setDeactivateLogout((boolean) newValue);
                saveAppModeSettings();
                return true;
            }
        });
        prefCatGlobal.addPreference(prefLogout);

        CheckBoxPreference prefNFC = new CheckBoxPreference(getActivity());
        prefNFC.setTitle("NFC immer aktiv");
        prefNFC.setChecked(m_appModeSettings != null ? m_appModeSettings.isNFCAlwaysEnabled() : false);
        prefNFC.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The checkbox title reads "NFC immer aktiv". The value is stored through
                // setNfcAlwaysEnabled and read back through isNFCAlwaysEnabled.
                m_appModeSettings.setNfcAlwaysEnabled((boolean) newValue);
                saveAppModeSettings();
                return true;
            }
        });
        prefCatGlobal.addPreference(prefNFC);

        return root;
    }

    /**
     * Calls back with a Tab built from the chosen dialog entry, or with null when the dialog
     * returns no selection. If the filtered list is empty, no dialog opens and the callback is
     * never called.
     */
    private void showTappSelectDialog(final IValueCallback<Tab> callback) {
        // Does nothing for a null callback or while an earlier load still shows its progress
        // dialog, which stops repeated clicks from stacking loads and dialogs.
        if (callback != null && (m_progressDialog == null || !m_progressDialog.isShowing())) {
            m_progressDialog = DialogManager.showProgressDialog(getActivity(), null, null);

            new AsyncTask<Void, Void, ArrayList<Tab>>() {
                @Override
                protected ArrayList<Tab> doInBackground(Void... voids) {
                    // Runs off the UI thread, so it only reads and filters the tabs and touches no
                    // views.
                    ArrayList<Tab> tapps = TabManager.getINSTANCE().getTapps();
                    if (tapps != null && tapps.size() > 0) {
                        // The filtered list may end up empty; onPostExecute treats that the same
                        // as a null result.
                        ArrayList<Tab> fixedTapps = new ArrayList<>();

                        // skip the built-in Albums/Articles/Ticker tabs, type 6 and tabs without a tapp id
                        for (Tab tapp : tapps) {
                            if (tapp != null && tapp.getName() != null &&
                                    !tapp.getName().equalsIgnoreCase("Albums") &&
                                    !tapp.getName().equalsIgnoreCase("Articles") &&
                                    !tapp.getName().equalsIgnoreCase("Ticker") &&
                                    tapp.getType() != 6 &&
                                    tapp.getTappID() > 0) {
                                fixedTapps.add(tapp);
                            }
                        }
                        return fixedTapps;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(ArrayList<Tab> tapps) {
                    // Back on the UI thread: the progress dialog is closed whatever the result,
                    // which also clears the guard in showTappSelectDialog.
                    m_progressDialog.dismiss();

                    if (tapps != null && tapps.size() > 0) {
                        ArrayList<ChaynsSelectDialogListItem> dialogItems = new ArrayList<>();

                        for (Tab tapp : tapps) {
                            if (tapp != null) {
                                // Each list item is keyed by the tapp id and labelled with the tab
                                // text; it is preselected when its id equals the stored tapp id.
                                ChaynsSelectDialogListItem dialogItem = new ChaynsSelectDialogListItem(tapp.getIcon(), null,
                                        tapp.getTappID(), tapp.getText(), m_appModeSettings.getTappId() == tapp.getTappID());
                                dialogItems.add(dialogItem);
                            }
                        }

                        // Most arguments are left as null or Integer.MIN_VALUE; the cancel label
                        // comes from resources and the list of items built above is passed in.
                        ChaynsDialogManager.showSelectDialog(getActivity(), null, null, true, null, Integer.MIN_VALUE, Integer.MIN_VALUE,
                                null, getActivity().getString(R.string.cancel), Integer.MIN_VALUE, Integer.MIN_VALUE,
                                null, false, true, dialogItems, 0, 0, new IValueCallback<SelectDialogCallback>() {
                                    @Override
                                    public void callback(SelectDialogCallback param) {
                                        // The Tab passed on is a new object holding only the first
                                        // selected key, cast to int, and its value as text, not
                                        // the TabManager instance.
                                        Tab tab = null;
                                        if (param != null && param.getSelection() != null && param.getSelection().size() > 0) {
                                            tab = new Tab();
                                            tab.setTappID((int) param.getSelection().get(0).getKey());
                                            tab.setText(param.getSelection().get(0).getValue());
                                        }

                                        // This callback runs in every case, so callers see null
                                        // when nothing was picked.
                                        callback.callback(tab);
                                    }
                                });
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void saveAppModeSettings() {
        // The whole object is written each time, so the latest call always stores the complete
        // current state.
        String jsonAppModeSettings = m_gson.toJson(m_appModeSettings);
        Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_SETTINGS_APP_MODE", jsonAppModeSettings);
    }
}
