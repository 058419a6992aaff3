package com.Renrivo.android.log.sdk;

import android.content.Context;

import com.Renrivo.android.log.sdk.exceptions.EmptyMetaDataException;
import com.Renrivo.android.log.sdk.exceptions.NotInitializedException;

import java.util.UUID;

public class TobitLogger {

	private static Context mContext;
	private static String applicationUUID;
	private static String appName;
	private static int appVersion;
	private static String deviceID;
	private static String apiToken;
	private static String sessionUID;
	private static IStatusCallbacks statusCallbacks;
	private static Tracker tracker;
	private static boolean loggingAllowed = true;
	
	/******
	 * Initialisiert den Loggingdienst einmalig. Liest AppUUID und AppName aus den MetaData der Manifest und errechnet den Api-Token.
	 * @param c Ihr Context
	 * @throws EmptyMetaDataException Wenn die MetaData AppUUID oder AppName fehlen oder leer sind
	 */
	public static void initialize(Context c) throws EmptyMetaDataException {
		if (mContext == null) {
			mContext = c;
			sessionUID = UUID.randomUUID().toString();
			tracker = new Tracker();
			tracker.setConfiguration(new Configuration(tracker));
			allowLogging(loggingAllowed);
			
			applicationUUID = Utils.getMetaData(mContext, "com.Renrivo.android.log.sdk.AppUUID");
			appName = Utils.getMetaData(mContext, "com.Renrivo.android.log.sdk.AppName");
			if (applicationUUID == null || applicationUUID.trim().length() == 0 || appName == null || appName.trim().length() == 0) {
				throw new EmptyMetaDataException("declare com.Renrivo.android.log.sdk.AppUUID and com.Renrivo.android.log.sdk.AppName in your manifest");
			}
			appVersion = Utils.getAppVersion(mContext);
			deviceID = Utils.getDeviceUUID(mContext);
			apiToken = Utils.md5(applicationUUID + "-" + deviceID);
		}
	}
	
	public static String getSessionUID() {
		return sessionUID;
	}
	
	/***
	 * @return {@link Configuration}
	 * @throws NotInitializedException
	 */
	public static Configuration getConfiguration() throws NotInitializedException {
		return getTracker().getConfiguration();
	}

	/***
	 * Das Context Objekt mit dem die SDK über die initialize Methode initialisiert wurde.
	 * @return Context
	 */
	static Context getContext() {
		return mContext;
	}

	/***
	 * Eine Referenz zu dem von Ihnen zuvor gesetzten CallBack Object.
	 * @return IStatusCallbacks
	 */
	static IStatusCallbacks getStatusCallbacks() {
		return statusCallbacks;
	}

	/***
	 * UUID des Systems. Wird benötigt um sich gegenüber dem Server auszuweisen
	 * @return String
	 */
	static String getApplicationUUID() {
		return applicationUUID;
	}

	/***
	 * Name der Applikation, wie in Ihrer Manifest angegeben.
	 * @return String
	 */
	static String getAppName() {
		return appName;
	}

	/***
	 * Versionsnummer der Applikation, wie von Android in Ihrer Manifest angegeben.
	 * @return int
	 */
	static int getAppVersion() {
		return appVersion;
	}

	/***
	 * Geräte-ID, bei der Initialisierung ermittelt.
	 * @return String
	 */
	static String getDeviceID() {
		return deviceID;
	}

	/***
	 * Wird über die Initalisierung / initialize automatisch errechnet.
	 * Errechnung über: Eine Hash die nur auf Basis der Applikations UUID und der Geräte ID errechnet wird.
	 * @return String
	 */
	static String getApiToken() {
		return apiToken;
	}
	
	/*****
	 * Tracker für erweiterte funktionen wie Stats, aber auch für Konfigurationsfunktionen.
	 * @return Tracker {@link Tracker}
	 * @throws NotInitializedException
	 */
	public static Tracker getTracker() throws NotInitializedException {
		if (tracker == null) {
			throw new NotInitializedException();
		}
		return tracker;
	}

	/***
	 * Diese Funktion kann genutzt werden um komplett das Loggen abzuschalten.
	 * @param allow
	 */
	public static void allowLogging(boolean allow) {
		loggingAllowed = allow;
		if (tracker != null) {
			tracker.getConfiguration().setSendingLevel(allow ? LogLevel.WARNING.getValue() : Configuration.SENDING_LEVEL_DISABLE);
		}
	}
	
	/***
	 * Über diese Methode kann ein Callback gesetzt werden um näheres über den Verlauf zu erfahren, z.B. welche Einträge zum Senden an den Service übergeben werden. Übergeben sie setStatusCallbacks(null) um einen Callback zu unterbinden.
	 * @param s Objekt mit dem das Interface {@link IStatusCallbacks} implementiert wurde.
	 */
	public static void setStatusCallbacks(IStatusCallbacks s) {
		statusCallbacks = s;
	}
}
