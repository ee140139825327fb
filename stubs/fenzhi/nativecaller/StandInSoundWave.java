package fenzhi.nativecaller;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import voice.SSIDWiFiInfo;
import voice.decoder.DataDecoder;
import voice.decoder.VoiceRecognizer;
import voice.decoder.VoiceRecognizerListener;

/**
 * Part of the camera stand-in (see NativeCaller): the ear of the cameras that wait for a network
 * ({@code "ap": true} in cameras.json). The add-device screens play the network's name and
 * password as tones (voice.encoder.VoicePlayer, 19 tones from 4000 Hz 150 Hz apart); a waiting
 * camera beside the phone hears them (voice.decoder.VoiceRecognizer) and takes that profile the
 * way it takes one sent by simple config: it hands it to its provisioning (StandInProvisioning,
 * UDP {@link StandInProvisioning#SC_PORT} on this machine), so it joins the network and reports
 * {@code SmLinkReport} IpOk on 8601. Like the provisioning, it runs only when the system property
 * {@code standin.provisioning} is true; start() may be called any number of times.
 */
public final class StandInSoundWave {
	private static VoiceRecognizer sEar;

	private StandInSoundWave() {
	}

	public static synchronized void start() {
		if (!Boolean.getBoolean("standin.provisioning") || sEar != null) {
			return;
		}
		int[] freqs = new int[19];
		for (int i = 0; i < freqs.length; i++) {
			freqs[i] = 4000 + i * 150;
		}
		sEar = new VoiceRecognizer(44100);
		sEar.setFreqs(freqs);
		sEar.setListener(new VoiceRecognizerListener() {
			@Override
			public void onRecognizeStart(float magnitude) {
			}

			@Override
			public void onRecognizeEnd(float magnitude, int errorCode, String text) {
				byte[] data = text.getBytes(StandardCharsets.US_ASCII);
				if (errorCode == 0 && DataDecoder.decodeInfoType(data) == 1) {
					SSIDWiFiInfo wifi = DataDecoder.decodeSSIDWiFi(0, data);
					if (wifi.ssid != null && wifi.pwd != null) {
						provision(wifi.ssid, wifi.pwd);
					}
				}
			}
		});
		sEar.start();
	}

	public static synchronized void stop() {
		if (sEar != null) {
			sEar.stop();
			sEar = null;
		}
	}

	private static void provision(String ssid, String pwd) {
		try (DatagramSocket socket = new DatagramSocket()) {
			byte[] profile = new JSONObject().put("ssid", ssid).put("pwd", pwd).toString().getBytes(StandardCharsets.UTF_8);
			socket.send(new DatagramPacket(profile, profile.length, InetAddress.getLoopbackAddress(), StandInProvisioning.SC_PORT));
		} catch (IOException | JSONException e) {
			System.err.println("standin camera: heard a network but cannot take it: " + e);
		}
	}
}
