package com.Renrivo.android.chayns.calls.data;

/**
 * A command the BLE server sends to a registered peripheral (see {@link Ble.BleCommands})
 */
public class BleCommand {
	private int command;
	/**
	 * This is an Integer so that commands without a device keep deviceId null.
	 */
	private Integer deviceId;
	private WifiConfiguration wifiConfiguration;
	private LanConfiguration lanConfiguration;

	/**
	 * This creates a command with no target device, so deviceId stays null.
	 */
	public BleCommand(int command) {
		this.command = command;
	}

	/**
	 * The int is boxed, so getDeviceId returns non-null for commands built with this constructor.
	 */
	public BleCommand(int command, int deviceId) {
		this.command = command;
		this.deviceId = deviceId;
	}

	public int getCommand() {
		return command;
	}

	public Integer getDeviceId() {
		return deviceId;
	}

	public WifiConfiguration getWifiConfiguration() {
		return wifiConfiguration;
	}

	/**
	 * Wifi and LAN configuration are independent. Either, both or neither may be set.
	 */
	public void setWifiConfiguration(WifiConfiguration wifiConfiguration) {
		this.wifiConfiguration = wifiConfiguration;
	}

	public LanConfiguration getLanConfiguration() {
		return lanConfiguration;
	}

	public void setLanConfiguration(LanConfiguration lanConfiguration) {
		this.lanConfiguration = lanConfiguration;
	}

	public static class WifiConfiguration {
		private String ssid;
		/**
		 * security is an integer code kept as given and is not checked here.
		 */
		private int security;
		private String key;
		private String username;
		private String password;

		public WifiConfiguration(String ssid, int security, String key, String username, String password) {
			this.ssid = ssid;
			this.security = security;
			this.key = key;
			this.username = username;
			this.password = password;
		}

		public String getSsid() {
			return ssid;
		}

		public int getSecurity() {
			return security;
		}

		public String getKey() {
			return key;
		}

		public String getUsername() {
			return username;
		}

		public String getPassword() {
			return password;
		}
	}

	public static class LanConfiguration {
		private boolean activeDhcp;
		private String ipAddress;
		private String defaultGateway;
		private String dnsServer;
		private String subnetMask;

		/**
		 * The address strings are not validated or cleared here, whatever activeDhcp is.
		 */
		public LanConfiguration(boolean activeDhcp, String ipAddress, String defaultGateway, String dnsServer, String subnetMask) {
			this.activeDhcp = activeDhcp;
			this.ipAddress = ipAddress;
			this.defaultGateway = defaultGateway;
			this.dnsServer = dnsServer;
			this.subnetMask = subnetMask;
		}

		public boolean isActiveDhcp() {
			return activeDhcp;
		}

		public String getIpAddress() {
			return ipAddress;
		}

		public String getDefaultGateway() {
			return defaultGateway;
		}

		public String getDnsServer() {
			return dnsServer;
		}

		public String getSubnetMask() {
			return subnetMask;
		}
	}
}
