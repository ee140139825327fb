/*
 * Abstract base for one device component read from JSON; subclasses fill class_name and name in
 * parseJson, build their view in initUI and refresh it in updateUI, with the CLASS_NAME constants
 * giving the type strings to compare.
 */
package object.p2pipcam.bean;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

public abstract class DevComponentBase {
	public static final String CLASS_NAME_VIDEO_SOURCE = "VideoSource";
	public static final String CLASS_NAME_LIGHT = "Light";
	public static final String CLASS_NAME_INDICATOR = "Indicator";
	public static final String CLASS_NAME_SWITCH = "Switch";
	public static final String CLASS_NAME_GPS = "GPS";
	public static final String CLASS_NAME_WIFI = "WiFi";
	public static final String CLASS_NAME_MUX = "MUX";
	public static final String CLASS_NAME_TEMP = "Temp";
	public static final String CLASS_NAME_BATTERY = "Battery";
	public static final String CLASS_NAME_CHARGER = "Charger";
	public static final String CLASS_NAME_DISK = "Disk";
	
	public String class_name;
	public String name;
	
	public abstract View initUI(Context context);
	public abstract void updateUI();
	/**
	 * Returns Object, so callers must cast the copy back to the subclass.
	 */
	public abstract Object Clone();
	public abstract boolean parseJson(JSONObject obj);
}
