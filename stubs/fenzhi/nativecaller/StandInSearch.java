package fenzhi.nativecaller;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the camera stand-in (see NativeCaller): the LAN search. While it runs, each powered
 * camera of the stand-in's LAN answers about once a second through OnIPCNetSearchResult.
 */
final class StandInSearch implements Runnable {
	private static ScheduledFuture<?> sRunning;

	static synchronized void start() {
		if (sRunning == null) {
			sRunning = NativeCaller.CALLBACKS.scheduleWithFixedDelay(new StandInSearch(), 0, 1, TimeUnit.SECONDS);
		}
	}

	static synchronized void stop() {
		if (sRunning != null) {
			sRunning.cancel(false);
			sRunning = null;
		}
	}

	@Override
	public void run() {
		for (StandInCamera c : StandInCamera.all()) {
			if (c.lan && !c.ap && c.poweredOn && !c.rebooting) {
				try {
					NativeCaller.callback("OnIPCNetSearchResult", new JSONObject().put("MAC", c.mac).put("devName", c.name)
							.put("UID", c.did).put("IP", c.ip).put("devType", c.devType).toString());
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}
}
