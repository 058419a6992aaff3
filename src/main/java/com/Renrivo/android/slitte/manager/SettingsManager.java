/*
 * Holds one process-wide cache of location settings, device settings and per-type push settings,
 * all backed by stored JSON preference strings. The first getINSTANCE call builds the instance
 * from those preferences. If no location JSON is stored yet, the bundled raw locationsettings
 * resource is parsed and saved instead. The getters read the cached objects and return null, 0, -1
 * or false when data is missing. Every push change rewrites the full list to preferences, and
 * sendPushSettings hands the upload to SlitteDataService.
 */
package com.Renrivo.android.slitte.manager;

import android.content.Context;
import android.content.Intent;

import com.Renrivo.android.chayns.api.models.DeviceSettings;
import com.Renrivo.android.chayns.api.models.Imprint;
import com.Renrivo.android.chayns.api.models.LocationSettings;
import com.Renrivo.android.chayns.api.models.Logging;
import com.Renrivo.android.chayns.api.models.PushCategory;
import com.Renrivo.android.chayns.api.models.PushCategoryButton;
import com.Renrivo.android.chayns.api.models.PushSetting;
import com.Renrivo.android.chayns.api.models.PushType;
import com.Renrivo.android.chayns.api.models.VersionInfo;
import com.Renrivo.android.chayns.api.models.response.DeviceSettingsResponse;
import com.Renrivo.android.chayns.api.models.response.LocationSettingsResponse;
import com.Renrivo.android.chayns.calls.data.push.JsonPushCategory;
import com.Renrivo.android.chayns.calls.data.push.JsonPushCategoryButton;
import com.Renrivo.android.chayns.calls.data.push.JsonPushCategoryIcon;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.utils.Preferences;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SettingsManager {

	private static final String TAG = SettingsManager.class.getSimpleName();
	private static SettingsManager INSTANCE;
	/**
	 * Replaced on every getINSTANCE call, so all later preference reads and writes use the most
	 * recently passed context.
	 */
	private static Context context;
	private Gson gson;
	private LocationSettings locationSettings;
	private DeviceSettings deviceSettings;
	private List<PushSetting> pushSettings;
	private boolean pushSaved;
	private boolean chaynsIDVisible;

	/**
	 * Relies on getINSTANCE having set the static context before construction.
	 */
	private SettingsManager() {
		gson = new Gson();

		String json = Preferences.getPreference(context, "PREF_SETTINGS_LOCATION", null);
		// A stored response is adopted only if it parses and reports success; otherwise
		// locationSettings stays null and the bundled file is not consulted.
		if (json != null) {
			LocationSettingsResponse locationSettingsResponse = gson.fromJson(json, LocationSettingsResponse.class);
			if (locationSettingsResponse != null && locationSettingsResponse.isSuccess()) {
				locationSettings = locationSettingsResponse.getData();
			}
		} else {
			// saveLocationSettingsResponse ignores a null or unsuccessful response, so if the raw
			// resource fails to parse, nothing is cached or stored.
			saveLocationSettingsResponse(getLocalSettings());
		}

		String deviceSettingsJson = Preferences.getPreference(context, "PREF_SETTINGS_DEVICE", null);
		if (deviceSettingsJson != null) {
			DeviceSettingsResponse deviceSettingsResponse = gson.fromJson(deviceSettingsJson, DeviceSettingsResponse.class);
			if (deviceSettingsResponse != null && deviceSettingsResponse.isSuccess()) {
				deviceSettings = deviceSettingsResponse.getData();
			}
		}

		Preferences.getPreference(context, "PREF_SETTINGS_MYCHAYNS_PUSH", null);

		String pushJson = Preferences.getPreference(context, "PREF_SETTINGS_PUSH", null);
		if (pushJson != null) {
			// A TypeToken is needed because Gson cannot see the element type of a generic list at
			// runtime.
			Type listType = new TypeToken<ArrayList<PushSetting>>() {
			}.getType();
			pushSettings = gson.fromJson(pushJson, listType);
		} else {
			pushSettings = new ArrayList<>();
		}

		pushSaved = Preferences.getPreference(context, "PREF_SETTINGS_PUSH_SAVED", false);
	}

	private LocationSettingsResponse getLocalSettings(){
		LocationSettingsResponse locationSettingsResponse = null;

		try {
			// The buffer is sized by available() and filled with one read; any exception is
			// printed and null is returned.
			InputStream is = context.getResources().openRawResource(R.raw.locationsettings);
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			String json = new String(buffer);

			locationSettingsResponse = new Gson().fromJson(json, LocationSettingsResponse.class);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return locationSettingsResponse;
	}

	/**
	 * Lazily creates the single instance without locking; later calls only swap the context.
	 */
	public static SettingsManager getINSTANCE(Context ctx) {
		SettingsManager.context = ctx;
		if (INSTANCE == null) {
			INSTANCE = new SettingsManager();
		}
		return INSTANCE;
	}

	public LocationSettings getLocationSettings() {
		return locationSettings;
	}

	public void saveLocationSettingsResponse(LocationSettingsResponse locationSettingsResponse) {
		if (locationSettingsResponse != null && locationSettingsResponse.isSuccess()) {
			this.locationSettings = locationSettingsResponse.getData();
			Preferences.setPreference(context, "PREF_SETTINGS_LOCATION", gson.toJson(locationSettingsResponse));
		}
	}

	public void saveDeviceSettingsResponse(DeviceSettingsResponse deviceSettingsResponse) {
		if (deviceSettingsResponse != null && deviceSettingsResponse.isSuccess()) {
			deviceSettings = deviceSettingsResponse.getData();

			Preferences.setPreference(context, "PREF_SETTINGS_DEVICE", gson.toJson(deviceSettingsResponse));
		}
	}

	public void saveUserPushSettings(List<PushSetting> userPushSettings) {
		this.pushSettings = userPushSettings;

		Preferences.setPreference(context, "PREF_SETTINGS_PUSH", gson.toJson(userPushSettings));
	}

	public int getFacebookConnect() {
		// Returns 1 or 0 instead of a boolean; 0 also when no location settings are held.
		return locationSettings != null && locationSettings.isFacebookConnect() ? 1 : 0;
	}

	public String getStreamURL() {
		return this.locationSettings != null ? this.locationSettings.getRadioStream() : null;
	}

	public String getLocationPersonID() {

		return this.locationSettings != null ? this.locationSettings.getLocationPersonId() : null;
	}

	public String getLocationName() {
		return this.locationSettings != null ? this.locationSettings.getLocationName() : null;
	}

	public boolean showLoginButton() {
		return this.locationSettings != null && this.locationSettings.isShowLoginButton();
	}

	public String getCheckInNotice() {
		return this.locationSettings != null ? this.locationSettings.getCheckInNotice() : null;
	}

	public String getFacebookID() {
		return this.locationSettings != null ? this.locationSettings.getFacebookId() : null;
	}

	public int getMaxCheckInDistance() {
		// Returns -1 when no location settings are held.
		return this.locationSettings != null ? this.locationSettings.getMaxCheckInDistance() : -1;
	}

	public double getLatitude() {
		return this.locationSettings != null && this.locationSettings.getPosition() != null ? this.locationSettings.getPosition().getLatitude() : 0;
	}

	public double getLongitude() {
		return this.locationSettings != null && this.locationSettings.getPosition() != null ? this.locationSettings.getPosition().getLongitude() : 0;
	}

	public boolean isChaynsProLicence() {
		return this.locationSettings != null && this.locationSettings.isChaynsProLicence();
	}

	public boolean isChaynsIDEnabled() {
		// Always false, whatever the location settings say.
		return false;
	}

	public boolean isAllowGoogleAnalytics() {
		return this.locationSettings != null && this.locationSettings.isAllowGoogleAnalytics();
	}

	public int getLayoutMode() {
		return this.locationSettings != null && this.locationSettings.getDesign() != null ? this.locationSettings.getDesign().getLayoutMode() : 0;
	}

	public boolean isResourceCaching() {
		// Defaults to true when no location settings are held, unlike the other flags here.
		return this.locationSettings == null || this.locationSettings.isResourceCaching();
	}

	public VersionInfo getVersionInfo() {
		return locationSettings != null ? locationSettings.getVersionInfo() : null;
	}

	public String getDomain() {
		return locationSettings != null ? locationSettings.getDomain() : null;
	}

	public String getThemeColor() {
		// Prepends '#' to the stored design color, e.g. "336699" becomes "#336699".
		return locationSettings != null && locationSettings.getDesign() != null && locationSettings.getDesign().getColor() != null ? "#" + locationSettings.getDesign().getColor() : null;
	}

	public String getActionBarColor() {
		return locationSettings != null && locationSettings.getDesign() != null && locationSettings.getDesign().getHeaderBarColor() != null ? locationSettings.getDesign().getHeaderBarColor() : null;
	}

	public String getHeaderBarFrontColor() {
		return locationSettings != null && locationSettings.getDesign() != null && locationSettings.getDesign().getHeaderBarFrontColor() != null ? locationSettings.getDesign().getHeaderBarFrontColor() : null;
	}

	/**
	 * Maps colorMode 0 to LIGHT, 1 to DARK and 2 to PURE, and any other value to LIGHT. Inside the
	 * chayns app the result is DARK whatever the settings say.
	 */
	public ColorManager.MODE getThemeMode() {
		ColorManager.MODE colorMode = ColorManager.MODE.LIGHT;

		if (locationSettings != null && locationSettings.getDesign() != null) {
			switch (locationSettings.getDesign().getColorMode()) {
				default:
				case 0:
					colorMode = ColorManager.MODE.LIGHT;
					break;
				case 1:
					colorMode = ColorManager.MODE.DARK;
					break;
				case 2:
					colorMode = ColorManager.MODE.PURE;
			}
		}

		if (SlitteApp.Companion.isChaynsApp()) {
			return ColorManager.MODE.DARK;
		}

		return colorMode;
	}

	public Imprint getImprint() {
		return locationSettings != null && locationSettings.getImprint() != null ? locationSettings.getImprint() : null;
	}

	public Logging getLogging() {
		// Never returns null; it falls back to a new default Logging.
		return deviceSettings != null && deviceSettings.getLogging() != null ? deviceSettings.getLogging() : new Logging();
	}

	public List<PushSetting> getPushSettings() {
		// When the list is null or empty and push types are known, it adds one default PushSetting
		// per type id, e.g. types 3 and 7 give two settings. The filled list is kept in memory but
		// not written to preferences.
		if ((pushSettings == null || pushSettings.size() == 0) && getPushTypes() != null) {
			if (pushSettings == null) {
				pushSettings = new ArrayList<>();
			}
			for (int i = 0; i < getPushTypes().size(); i++) {

				int pushId = getPushTypes().get(i).getId();

				PushSetting setting = new PushSetting();
				setting.setId(pushId);

				pushSettings.add(setting);
			}
		}
		return pushSettings;
	}

	/**
	 * Linear search by id. A missing id yields a new setting that is not added to the list, so the
	 * caller must call savePushSetting to keep it.
	 */
	public PushSetting getPushSetting(int id) {

		for (int i = 0; i < pushSettings.size(); i++) {
			if (id == pushSettings.get(i).getId()) {
				return pushSettings.get(i);
			}
		}

		PushSetting newTypeSetting = new PushSetting();
		newTypeSetting.setId(id);

		return newTypeSetting;
	}

	public void sendPushSettings() {
		// The false flag is persisted before the service starts, so the unsaved state survives a
		// restart until setPushSaved(true) is called.
		pushSaved = false;

		Preferences.setPreference(context, "PREF_SETTINGS_PUSH_SAVED", pushSaved);

		Intent intent = new Intent(context, SlitteDataService.class);
		intent.putExtra("SLITTE_SETTING", 1);
		try {
			context.startService(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the first entry with the same id or appends one, then persists the whole list; a
	 * null setting is ignored.
	 */
	public void savePushSetting(PushSetting setting) {

		if (setting != null) {

			boolean found = false;

			for (int i = 0; i < pushSettings.size(); i++) {
				if (setting.getId() == pushSettings.get(i).getId()) {
					pushSettings.set(i, setting);
					found = true;
					break;
				}
			}

			if (!found) {
				pushSettings.add(setting);
			}

			Preferences.setPreference(context, "PREF_SETTINGS_PUSH", gson.toJson(pushSettings));
		}
	}

	public void setPushSaved(boolean pushSaved) {
		this.pushSaved = pushSaved;
		Preferences.setPreference(context, "PREF_SETTINGS_PUSH_SAVED", pushSaved);
	}

	public boolean isPushSaved() {
		return pushSaved;
	}

	public List<PushType> getPushTypes() {
		return locationSettings != null ? locationSettings.getPushTypes() : null;
	}

	public List<PushCategory> getPushCategories() {
		return locationSettings != null ? locationSettings.getPushCategories() : null;
	}

	public PushCategory getPushCategory(String key) {
		if (getPushCategories() != null) {
			for (PushCategory category : getPushCategories()) {
				// Matches keys case-insensitively and returns the first match, or null when none
				// match or no categories are held.
				if (category.getKey().equalsIgnoreCase(key)) {
					return category;
				}
			}
		}

		return null;
	}

	/**
	 * Uses the same key lookup as getPushCategory, then copies the category and its buttons into
	 * the Json types. A button without an icon gets a null icon, and an unknown key yields null.
	 */
	public JsonPushCategory getJsonPushCategory(String key) {
		PushCategory pushCategory = null;

		if (getPushCategories() != null) {
			for (PushCategory category : getPushCategories()) {
				if (category.getKey().equalsIgnoreCase(key)) {
					pushCategory = category;
					break;
				}
			}
		}

		JsonPushCategory jsonPushCategory = null;

		if (pushCategory != null) {

			List<JsonPushCategoryButton> buttons = new ArrayList<>();

			for (PushCategoryButton button : pushCategory.getButtons()) {
				JsonPushCategoryIcon jsonPushCategoryIcon = null;

				if (button.getIcon() != null) {
					jsonPushCategoryIcon = new JsonPushCategoryIcon(button.getIcon().getValue(), button.getIcon().getColor());
				}

				buttons.add(new JsonPushCategoryButton(button.getId(), button.getTitle(), button.isActiveMode(), jsonPushCategoryIcon));
			}

			jsonPushCategory = new JsonPushCategory(pushCategory.getKey(), pushCategory.getTextInput(), buttons);
		}

		return jsonPushCategory;
	}

	public long getBeaconTimestamp() {
		return locationSettings != null ? locationSettings.getBeaconTimestamp() : 0;
	}

	public String getLoginDialogUrl() {
		return locationSettings != null ? locationSettings.getLoginDialogUrl() : null;
	}

	public List<String> getGaIds() {
		return locationSettings != null ? locationSettings.getGaIds() : null;
	}

	public boolean isEnabledAds() {
		return locationSettings != null && locationSettings.isEnableAds();
	}

	public int getFont() {
		// A stored internal font choice wins over the location design font; both default to 1.
		if (Preferences.exists(context, "PREF_INTERNAL_FONT_SELECTION")) {
			return Preferences.getPreference(context, "PREF_INTERNAL_FONT_SELECTION", 1);
		} else {
			return locationSettings != null && locationSettings.getDesign() != null && locationSettings.getDesign().getFont() != null ? locationSettings.getDesign().getFont().getId() : 1;
		}
	}

	public String getLocationLanguage(){
		return locationSettings != null ? locationSettings.getLanguage() : null;
	}

	public boolean isForceLogin() {
		return locationSettings != null && locationSettings.isForceLogin();
	}
}
