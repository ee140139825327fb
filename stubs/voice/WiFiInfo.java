package voice;

/** Stand-in for the sound-wave library's Wi-Fi data (see voice.decoder.DataDecoder): an access point's MAC and password. */
public class WiFiInfo {
	public String mac;
	public String pwd;
}
