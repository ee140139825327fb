package voice;

/** Stand-in for the sound-wave library's Wi-Fi data (see voice.decoder.DataDecoder): a network's name and password. */
public class SSIDWiFiInfo {
	public String ssid;
	public String pwd;
}
