/*
 * The profile fields are filled by the setters. rtk_sc_start then builds its packet once and
 * starts a thread. That thread keeps sending while the sender field still points to it, so a later
 * start or stop replaces or clears the field and ends the old loop at its next check. rtk_sc_reset
 * keeps the default PIN. The Wifi methods use the manager that WifiInit fetches, so WifiInit has
 * to come first.
 */
package com.tordalia.simpleconfiglib;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the simple-config sender (the library is not served by a registry). A camera
 * waiting for its network hears the profile (network name, password, BSSID, PIN) that
 * rtk_sc_start sends until rtk_sc_stop or TotalConfigTimeMs: ProfileSendRounds rounds
 * ProfileSendTimeIntervalMs apart, each packet EachPacketSendCounts times,
 * PacketSendTimeIntervalMs apart. Here a packet is that profile as JSON, sent over UDP to port
 * SC_PORT of the address the setting s680.broadcast.address names (the LAN's broadcast address
 * by default). The Wi-Fi helpers read and drive the phone's WifiManager.
 */
public class SCLibrary {
	private static final String TAG = "SCLibrary";
	public static final int SC_PORT = 8864;

	public static int TotalConfigTimeMs = 120000;
	public static int OldModeConfigTimeMs = 0;
	public static byte ProfileSendRounds = 1;
	public static int ProfileSendTimeIntervalMs = 1000;
	public static int PacketSendTimeIntervalMs = 0;
	public static byte EachPacketSendCounts = 1;

	public Handler TreadMsgHandler;

	private WifiManager wifiManager;
	private String defaultPin;
	private String pin;
	private String ssid;
	private String password;
	private String bssid;
	private boolean packetTypeB;
	private volatile Thread sender;

	public void rtk_sc_init() {
		rtk_sc_reset();
	}

	public void rtk_sc_exit() {
		rtk_sc_stop();
	}

	public void rtk_sc_reset() {
		rtk_sc_stop();
		pin = null;
		ssid = null;
		password = null;
		bssid = null;
	}

	public void rtk_sc_set_default_pin(String pin) {
		defaultPin = pin;
	}

	public void rtk_sc_set_pin(String pin) {
		this.pin = pin;
	}

	public void rtk_sc_set_ssid(String ssid) {
		this.ssid = ssid;
	}

	public void rtk_sc_set_password(String password) {
		this.password = password;
	}

	public void rtk_sc_set_bssid(String bssid) {
		this.bssid = bssid;
	}

	public void rtk_sc_set_packet_type(boolean typeB) {
		packetTypeB = typeB;
	}

	public void rtk_sc_start(String deviceName, String devicePin) {
		final byte[] packet;
		try {
			packet = new JSONObject().put("ssid", ssid).put("pwd", password).put("bssid", bssid)
					.put("pin", pin != null ? pin : defaultPin).put("type", packetTypeB ? "B" : "A")
					.toString().getBytes(StandardCharsets.UTF_8);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		final long end = System.currentTimeMillis() + TotalConfigTimeMs;
		Thread thread = new Thread("SCLibrary") {
			@Override
			public void run() {
				try (DatagramSocket socket = new DatagramSocket()) {
					socket.setBroadcast(true);
					InetAddress address = InetAddress.getByName(System.getProperty("s680.broadcast.address", "255.255.255.255"));
					while (sender == this && System.currentTimeMillis() < end) {
						for (int round = 0; round < ProfileSendRounds && sender == this; round++) {
							for (int i = 0; i < EachPacketSendCounts; i++) {
								socket.send(new DatagramPacket(packet, packet.length, address, SC_PORT));
								Thread.sleep(PacketSendTimeIntervalMs);
							}
						}
						Thread.sleep(ProfileSendTimeIntervalMs);
					}
				} catch (Exception e) {
					Log.e(TAG, "simple config stopped: " + e);
				}
			}
		};
		sender = thread;
		thread.start();
	}

	public void rtk_sc_stop() {
		Thread thread = sender;
		sender = null;
		if (thread != null) {
			thread.interrupt();
		}
	}

	public void WifiInit(Context context) {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public String WifiGetMacStr() {
		WifiInfo info = wifiManager.getConnectionInfo();
		return info != null ? info.getMacAddress() : null;
	}

	public int WifiStatus() {
		return wifiManager.getWifiState();
	}

	public void WifiStartScan() {
		wifiManager.startScan();
	}

	public void WifiOpen() {
		wifiManager.setWifiEnabled(true);
	}

	public int WifiGetIpInt() {
		WifiInfo info = wifiManager.getConnectionInfo();
		return info != null ? info.getIpAddress() : 0;
	}

	public String getConnectedWifiSSID() {
		WifiInfo info = wifiManager.getConnectionInfo();
		return info != null ? info.getSSID() : null;
	}

	public String getConnectedWifiBSSID() {
		WifiInfo info = wifiManager.getConnectionInfo();
		return info != null ? info.getBSSID() : null;
	}
}
