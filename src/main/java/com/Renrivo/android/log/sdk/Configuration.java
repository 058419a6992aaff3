package com.Renrivo.android.log.sdk;

/***
 * Einstellungen des Loggings: was gesendet und ausgegeben wird, wann und über welches Netz.
 */
public class Configuration {

	/**
	 * -1 switches sending off. allowSending must test for it explicitly, because -1 is below every
	 * level and would otherwise let all levels pass.
	 */
	public static final int SENDING_LEVEL_DISABLE = -1;

	public static final int FLUSH_MODE_AUTO = 0;
	public static final int FLUSH_MODE_COUNT = 1;
	public static final int FLUSH_MODE_TIME = 2;

	public enum NETWORK_TYPE {
		WLAN, ALWAYS
	}

	public interface IConfiguration {
		void onConfigurationChanged(Configuration configuration);
	}

	private IConfiguration listener;
	/**
	 * Sending starts at WARNING: INFORMATION stays local, while WARNING to CRITICAL are sent.
	 */
	private int sendingLevel = LogLevel.WARNING.getValue();
	private int consoleLevel = LogLevel.INFORMATION.getValue();
	private boolean printSend = false;
	private int maxEntries = 500;
	private NETWORK_TYPE networkType = NETWORK_TYPE.ALWAYS;
	private boolean gzip = true;
	private String identifier;
	private boolean testServer = false;
	private int flushMode = FLUSH_MODE_AUTO;
	private int flushCount = 20;
	private int flushTime = 60;
	private String personId;
	private Integer locationId;

	public Configuration(IConfiguration listener) {
		this.listener = listener;
	}

	public boolean allowSending(LogLevel level) {
		// A null level is never sent.
		return sendingLevel != SENDING_LEVEL_DISABLE && level != null && level.getValue() >= sendingLevel;
	}

	public boolean allowPrintConsole(LogLevel level) {
		return level != null && level.getValue() >= consoleLevel;
	}

	public boolean allowPrintSend(LogLevel level) {
		return printSend;
	}

	public int getMaxEntries() {
		return maxEntries;
	}

	public NETWORK_TYPE getNetworkType() {
		return networkType;
	}

	public boolean useGZIP() {
		return gzip;
	}

	public String getIdentifier() {
		return identifier;
	}

	public boolean isTestServer() {
		return testServer;
	}

	public int getSendingLevel() {
		return sendingLevel;
	}

	/**
	 * The only setter here; it notifies the listener, if one is set, after storing the value.
	 */
	public void setSendingLevel(int sendingLevel) {
		this.sendingLevel = sendingLevel;
		if (listener != null)
			listener.onConfigurationChanged(this);
	}

	public int getFlushMode() {
		return flushMode;
	}

	public int getFlushCount() {
		return flushCount;
	}

	public int getFlushTime() {
		return flushTime;
	}

	public String getPersonId() {
		return personId;
	}

	public Integer getLocationId() {
		return locationId;
	}
}
