package fenzhi.nativecaller;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import voice.SSIDWiFiInfo;
import voice.decoder.DataDecoder;
import voice.decoder.VoiceRecognizer;
import voice.decoder.VoiceRecognizerListener;
import voice.encoder.VoicePlayer;

/**
 * Part of the camera stand-in (see NativeCaller): the Wi-Fi provisioning of the cameras that wait
 * for a network ({@code "ap": true} in cameras.json). Runs only when the system property
 * {@code standin.provisioning} is true (it binds fixed UDP ports), from IPCNetInit until Free.
 * <ul>
 * <li>AP mode, UDP 8600: a {@code 'D' 'H' 0x11 0x01} packet (network name at 4, password at 68)
 *     is answered with an 8-byte header and {@code {"pwd","uuid"}}; the camera joins the network
 *     three seconds later; {@code 'D' 'H' 0x12 0x01 uuid} is answered with
 *     {@code {"uuid","type","wifiStatus"}}, wifiStatus 10 while the camera is still in AP mode,
 *     1 once it has joined.</li>
 * <li>Simple config, UDP 8864 (as the SCLibrary stand-in sends it): the profile
 *     {@code {"ssid","pwd",...}}, or the sound wave (voice.* stand-in, the tones 4000 Hz + n x 150
 *     Hz) of a network's name and password, heard in this process; the camera joins and reports
 *     {@code {"SmLinkReport":{"Status":"IpSetting"|"IpOk","DID","IP"}}} to port 8601 of the address
 *     the setting {@code s680.broadcast.address} names.</li>
 * </ul>
 */
final class StandInProvisioning implements Runnable {
	static final int AP_PORT = 8600, SC_PORT = 8864, REPORT_PORT = 8601;
	private static StandInProvisioning sAp, sSc;
	/** The cameras' microphone: it hears the sound waves played in this process. */
	private static VoiceRecognizer sEar;
	private static final Set<String> JOINING = ConcurrentHashMap.newKeySet();

	private final DatagramSocket socket;
	private final boolean ap;

	private StandInProvisioning(DatagramSocket socket, boolean ap) {
		this.socket = socket;
		this.ap = ap;
		Thread t = new Thread(this, "standin-provisioning-" + socket.getLocalPort());
		t.setDaemon(true);
		t.start();
	}

	static synchronized void start() {
		if (!Boolean.getBoolean("standin.provisioning") || sAp != null) {
			return;
		}
		try {
			sAp = new StandInProvisioning(new DatagramSocket(AP_PORT), true);
			sSc = new StandInProvisioning(new DatagramSocket(SC_PORT), false);
		} catch (IOException e) {
			System.err.println("standin camera: provisioning ports busy: " + e);
			stop();
			return;
		}
		sEar = new VoiceRecognizer(VoicePlayer.SAMPLE_RATE);
		int[] freqs = new int[19];
		for (int i = 0; i < freqs.length; i++) {
			freqs[i] = 4000 + i * 150;
		}
		sEar.setFreqs(freqs);
		sEar.setListener(new VoiceRecognizerListener() {
			@Override
			public void onRecognizeStart(float magnitude) {
			}

			@Override
			public void onRecognizeEnd(float magnitude, int errorCode, String text) {
				byte[] data = text == null ? new byte[0] : text.getBytes(StandardCharsets.US_ASCII);
				StandInCamera c = waiting();
				if (errorCode == 0 && c != null && DataDecoder.decodeInfoType(data) == 1) {
					SSIDWiFiInfo wifi = DataDecoder.decodeSSIDWiFi(0, data);
					if (wifi.ssid != null) {
						join(c, wifi.ssid, wifi.pwd == null ? "" : wifi.pwd, true);
					}
				}
			}
		});
		sEar.start();
	}

	static synchronized void stop() {
		for (StandInProvisioning p : new StandInProvisioning[] {sAp, sSc}) {
			if (p != null) {
				p.socket.close();
			}
		}
		if (sEar != null) {
			sEar.stop();
		}
		sAp = sSc = null;
		sEar = null;
	}

	@Override
	public void run() {
		byte[] buf = new byte[2048];
		while (!socket.isClosed()) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(p);
				if (ap) {
					apPacket(p);
				} else {
					JSONObject profile = new JSONObject(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
					StandInCamera c = waiting();
					if (c != null && profile.has("ssid")) {
						join(c, profile.optString("ssid"), profile.optString("pwd"), true);
					}
				}
			} catch (IOException e) {
				return;
			} catch (JSONException | RuntimeException e) {
				// not a packet of ours
			}
		}
	}

	private void apPacket(DatagramPacket p) throws IOException, JSONException {
		byte[] d = p.getData();
		if (p.getLength() < 36 || d[0] != 'D' || d[1] != 'H' || d[3] != 0x01) {
			return;
		}
		if (d[2] == 0x11 && p.getLength() >= 132) {
			StandInCamera c = waiting();
			if (c != null) {
				String pwd = text(d, 68, 64);
				answer(p.getSocketAddress(), 0x11, new JSONObject().put("pwd", pwd).put("uuid", c.did));
				join(c, text(d, 4, 64), pwd, false);
			}
		} else if (d[2] == 0x12) {
			StandInCamera c = StandInCamera.find(text(d, 4, 32));
			if (c != null) {
				answer(p.getSocketAddress(), 0x12,
						new JSONObject().put("uuid", c.did).put("type", c.devType).put("wifiStatus", c.ap ? 10 : 1));
			}
		}
	}

	/** An 8-byte header ('D' 'H', the command | 0x0800, the length) and the JSON. */
	private void answer(SocketAddress to, int cmd, JSONObject json) throws IOException {
		byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
		byte[] out = new byte[8 + body.length];
		out[0] = 'D';
		out[1] = 'H';
		out[2] = (byte) cmd;
		out[3] = 0x08;
		out[4] = (byte) body.length;
		out[5] = (byte) (body.length >> 8);
		System.arraycopy(body, 0, out, 8, body.length);
		socket.send(new DatagramPacket(out, out.length, to));
	}

	private static String text(byte[] d, int off, int max) {
		int end = off;
		while (end < off + max && end < d.length && d[end] != 0) {
			end++;
		}
		return new String(d, off, end - off, StandardCharsets.UTF_8).trim();
	}

	/** The first camera that waits for a network. */
	private static StandInCamera waiting() {
		for (StandInCamera c : StandInCamera.all()) {
			if (c.ap && c.poweredOn) {
				return c;
			}
		}
		return null;
	}

	/** The camera joins the network a few seconds later and, after simple config, says so on 8601. */
	private static void join(final StandInCamera c, final String ssid, final String pwd, final boolean report) {
		if (!JOINING.add(c.did)) {
			return; // the profile comes again and again until the camera has joined
		}
		NativeCaller.CALLBACKS.schedule(new Runnable() {
			@Override
			public void run() {
				JOINING.remove(c.did);
				try {
					JSONObject wifi = StandInCamera.objectWith(c.settings.get(1050), "SSID");
					if (wifi != null) {
						wifi.put("SSID", ssid).put("Password", pwd);
					}
					c.ap = false;
					c.lan = true;
					if (report) {
						report(c, "IpSetting");
						report(c, "IpOk");
					}
				} catch (JSONException | IOException e) {
					System.err.println("standin camera: provisioning of " + c.did + ": " + e);
				}
			}
		}, 3, TimeUnit.SECONDS);
	}

	private static void report(StandInCamera c, String status) throws JSONException, IOException {
		byte[] b = new JSONObject().put("SmLinkReport", new JSONObject().put("Status", status).put("DID", c.did).put("IP", c.ip))
				.toString().getBytes(StandardCharsets.UTF_8);
		InetAddress to = InetAddress.getByName(System.getProperty("s680.broadcast.address", "255.255.255.255"));
		try (DatagramSocket s = new DatagramSocket()) {
			s.setBroadcast(true);
			s.send(new DatagramPacket(b, b.length, to, REPORT_PORT));
		}
	}
}
