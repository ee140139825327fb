/*
 * Keeps one shared table of connection state codes per device ID behind a singleton, guarded by a
 * single lock. Callers report new codes through updateState, which stores them and broadcasts a
 * change notice. They read codes back as a raw code, an online flag or a display string. A device
 * with no entry reads as code 6, so removed or never-reported devices look the same as those
 * reported with 6. initDeviceStateCenter must run before updateState or the string lookups, which
 * use the stored Context.
 */
package com.dorsavik.s680;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class LuDeviceStateCenter {

	private static final String TAG = "LuDeviceStateCenter";

	private Map<String, Integer> stateByDevIDDictM = new HashMap<String, Integer>();
	private Object m_Lock = new Object();
	private static final LuDeviceStateCenter g_devStateCenter = new LuDeviceStateCenter();
	Context m_context = null;

	public static LuDeviceStateCenter getInstance() {
		return g_devStateCenter;
	}

	public void initDeviceStateCenter(Context context) {
		m_context = context;
	}

	public void updateState(int state, String devID) {
		synchronized (m_Lock) {
			// Unknown devices count as 6, so a first report of 6 broadcasts changed=false while
			// any other first code broadcasts true.
			int currState = 6;
			if (stateByDevIDDictM.containsKey(devID))
				currState = stateByDevIDDictM.get(devID).intValue();
			stateByDevIDDictM.put(devID, state);

			//广播设备状态变化
			Intent intent = new Intent();
			intent.setAction("camera_status_change");
			intent.putExtra("devid", devID);
			intent.putExtra("changed", currState != state);
			m_context.sendBroadcast(intent);

			Log.d(TAG, devID+"....................state update......." + state);
		}
	}

	public void resetState(String devID) {
		synchronized (m_Lock) {
			stateByDevIDDictM.remove(devID);
		}
	}

	public void resetState() {
		synchronized (m_Lock) {
			stateByDevIDDictM.clear();
		}
	}

	public boolean isOnlineForDevID(String devID) {
		synchronized (m_Lock) {
			int currState = 6;
			if (stateByDevIDDictM.containsKey(devID))
				currState = stateByDevIDDictM.get(devID).intValue();

			// Codes 2, 9 and 10 count as online; 10 has no case in errorForState and so shows the
			// unknown-status string.
			return (2 == currState ||
					9 == currState ||
					10 == currState);
		}
	}

	public int stateForDevID(String devID) {
		synchronized (m_Lock) {
			int currState = 6;
			if (stateByDevIDDictM.containsKey(devID))
				currState = stateByDevIDDictM.get(devID).intValue();

			return currState;
		}
	}

	public String errorForDevid(String devID) {
		return errorForState(stateForDevID(devID));
	}

	public String errorForState(int state) {
		String errorStr = "";
		switch (state) {
			case 2:
				errorStr = m_context.getString(R.string.p2p_status_online);
				break;
			case 0:
				errorStr = m_context.getString(R.string.p2p_status_connecting);
				break;
			case 1:
				errorStr = m_context.getString(R.string.p2p_status_initialing);
				break;
			case 6:
				errorStr = m_context.getString(R.string.p2p_status_offline);
				break;
			case 4:
				errorStr = m_context.getString(R.string.p2p_status_disconnect);
				break;
			case 5:
				errorStr = m_context.getString(R.string.p2p_status_invalid_id);
				break;
			case 3:
				errorStr = m_context.getString(R.string.p2p_status_connect_failed);
				break;
			case 7:
				errorStr = m_context.getString(R.string.p2p_status_connect_timeout);
				break;
			case 9:
				errorStr = m_context.getString(R.string.p2p_status_wrongpwd);
				break;
			default:
				errorStr = m_context.getString(R.string.p2p_status_unknown);
				break;
		}
		return errorStr;
	}
}
