package com.tordalia.simpleconfig;

import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the simple-config library's password file (the library is not served by a
 * registry): the passwords of the networks configured before, one "ssid TAB password" line each,
 * kept in SCParams.PasswdText and in a file of the app's temporary folder, scrambled with the
 * key (the phone's MAC).
 */
public class FileOps {
	private static final String TAG = "FileOps";
	private static final String FILE_NAME = "simpleconfig_profiles";

	private byte[] key = new byte[] { 0 };

	public void SetKey(String key) {
		if (key != null && key.length() > 0) {
			this.key = key.getBytes(StandardCharsets.UTF_8);
		}
	}

	/** Reads the file into SCParams.PasswdText. */
	public void UpgradeSsidPasswdFile() {
		File file = file();
		if (!file.exists()) {
			SCParams.PasswdText = "";
			return;
		}
		byte[] data = new byte[(int) file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			in.readFully(data);
			SCParams.PasswdText = new String(scramble(data), StandardCharsets.UTF_8);
		} catch (IOException e) {
			Log.e(TAG, "cannot read " + file, e);
			SCParams.PasswdText = "";
		}
	}

	/** Keeps the connected network's password (SCParams.ConnectedSSID, ConnectedPasswd) and writes the file. */
	public void UpdateSsidPasswdFile() {
		if (SCParams.ConnectedSSID == null) {
			return;
		}
		StringBuilder text = new StringBuilder();
		String old = SCParams.PasswdText == null ? "" : SCParams.PasswdText;
		for (String line : old.split("\n")) {
			if (line.length() > 0 && !line.startsWith(SCParams.ConnectedSSID + "\t")) {
				text.append(line).append('\n');
			}
		}
		text.append(SCParams.ConnectedSSID).append('\t')
				.append(SCParams.ConnectedPasswd == null ? "" : SCParams.ConnectedPasswd).append('\n');
		SCParams.PasswdText = text.toString();
		try (OutputStream out = new FileOutputStream(file())) {
			out.write(scramble(SCParams.PasswdText.getBytes(StandardCharsets.UTF_8)));
		} catch (IOException e) {
			Log.e(TAG, "cannot write " + file(), e);
		}
	}

	private byte[] scramble(byte[] data) {
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			out[i] = (byte) (data[i] ^ key[i % key.length]);
		}
		return out;
	}

	private static File file() {
		return new File(System.getProperty("java.io.tmpdir"), FILE_NAME);
	}
}
