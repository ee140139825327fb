package fenzhi.nativecaller;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the camera stand-in (see NativeCaller): the LAN search. While it runs, each powered
 * camera of the stand-in's LAN answers about once a second through OnIPCNetSearchResult.
 */
final class StandInSearch implements Runnable {
	private static StandInSearch sRunning;
	private volatile boolean running = true;

	static synchronized void start() {
		if (sRunning == null) {
			sRunning = new StandInSearch();
			Thread t = new Thread(sRunning, "standin-search");
			t.setDaemon(true);
			t.start();
		}
	}

	static synchronized void stop() {
		if (sRunning != null) {
			sRunning.running = false;
			sRunning = null;
		}
	}

	@Override
	public void run() {
		while (running) {
			for (StandInCamera c : StandInCamera.all()) {
				if (!running) {
					return;
				}
				if (c.lan && !c.ap && c.poweredOn && !c.rebooting) {
					try {
						NativeCaller.post("OnIPCNetSearchResult", new JSONObject().put("MAC", c.mac).put("devName", c.name)
								.put("UID", c.did).put("IP", c.ip).put("devType", c.devType).toString());
					} catch (JSONException e) {
						throw new IllegalStateException(e);
					}
				}
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
