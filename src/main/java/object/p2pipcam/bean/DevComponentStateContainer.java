/*
 * Keeps the live state of a camera's add-on components (sensors, lights, storage, Wi-Fi, video
 * input and a channel switch), built from JSON replies and turned back into JSON commands sent
 * through NativeCaller with command 1547. A reply goes to addOrUpdateDevComponentState. A "list"
 * reply triggers one list request per named class. A state reply is matched against the prototype
 * array by class_name, parsed, and then either merged into an existing entry of mDevComponentList
 * by name or cloned into a new one. Each component class parses its own fields, snapshots itself
 * in Clone and draws into its own widget in updateUI.
 */
package object.p2pipcam.bean;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsavik.s680.R;

import fenzhi.nativecaller.NativeCaller;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DevComponentStateContainer {
	private static final String TAG = "DevCompo";
	/**
	 * Activity used to post UI refreshes. It stays null until setContext is called, and while it
	 * is null, merges into existing components update data without touching the screen.
	 */
	public  Activity mActivity = null;
	/**
	 * Device-wide indicator flag. It is read from the top level of a state reply when the
	 * Indicator prototype is processed, is reset to true when that key is absent, and is also set
	 * locally by IndicaEnable(boolean).
	 */
	public boolean IndicaEnable = true;
	/**
	 * Live components, one per reported name. Entries are clones of the prototypes below, so they
	 * start with no widget until their initUI or setter is called. Appends are guarded by
	 * synchronizing on this list.
	 */
	public List<DevComponentBase> mDevComponentList = new ArrayList<>();
	private CameraParamsBean mCameraParamsBean;
	/**
	 * Button whose background IndicaEnable(boolean) swaps. It is assigned from outside and may
	 * stay null.
	 */
	public Button lightbtn;
	public  void setContext(Activity activity){
		this.mActivity = activity;
	}

	/**
	 * One prototype per supported class. Each reply is scanned for every prototype's class_name in
	 * this order, and each prototype is reused as a scratch parser before being cloned, so its
	 * fields hold whatever item was parsed last.
	 */
	public DevComponentBase[] mDevComponentBaseList = new DevComponentBase[] {new TempInfo(),
																						new VideoSource(),
																						new BatteryInfo(),
																						new GpsInfo(),
																						new DevCompWiFiInfo(),
																						new ChargeInfo(),
																						new DevComponDiskInfo(),
																						new KeyInfo(),
	                                                       new LightInfo(),
	                                                       new IndicatorInfo(),
																						new Magnetic(),
	                                                       new MUXInfo(),
	                                                       new TmpHumInfo()};

	/**
	 * The camera bean supplies the did that every outgoing command is addressed to, so it must not
	 * be null before any operate or IndicaEnable call.
	 */
	DevComponentStateContainer(CameraParamsBean camera){
		mCameraParamsBean = camera;
	}

	/**
	 * Returns true if a live component already has this name, comparing names only and not
	 * classes, so the first entry with that name wins. When json is given, that entry re-parses
	 * it, and a full refresh of every component is posted to the UI thread if an activity is set.
	 */
	public boolean isDevComponentExisted(String name,JSONObject json){
		for (DevComponentBase dc : mDevComponentList) {
			if(dc.name.contentEquals(name)) {
				if(json != null) {
					dc.parseJson(json);
					if(mActivity != null)mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateUI();
						}
					});
				}
				return true;
			}
		}
		return false;
	}
	/**
	 * Handles one reply for device did. Example: {"list":["Light","Key"]} sends
	 * {"op":"list","Light":[]} and then {"op":"list","Key":[]} and returns. A reply without a
	 * "list" array is treated as component state.
	 */
	public  void addOrUpdateDevComponentState(String did,String strJson){
		String str;

		JSONObject json = null;
		// A reply that is not valid JSON is dropped with only a stack trace, and no state changes.
		try {
			json = new JSONObject(strJson);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		try {

			// getJSONArray throws when "list" is absent or not an array, which sends control past
			// this block to the state-parsing path.
			JSONArray jArry = json.getJSONArray("list");
			for(int i = 0;i< jArry.length();++i){
				str = jArry.getString(i);
				NativeCaller.IPCNetSendJsonCmd(did,1547,"{\"op\":\"list\",\""+str+"\":[]}");
			}
			// A list reply carries no state, so nothing below runs for it.
			return;
		} catch (JSONException e) {
			// no "list" array: the reply carries component states
		}

		for (DevComponentBase dc : mDevComponentBaseList) {
			try {
				// A class missing from the reply throws here and is skipped silently. A malformed
				// item also throws, which abandons the rest of that class's items.
				JSONArray jArry = json.getJSONArray(dc.class_name);
				for(int i = 0;i< jArry.length();++i){
					JSONObject item = jArry.getJSONObject(i);
					// Parsing into the prototype first gives it the item's name. That name is then
					// used for the lookup, and it is what the clone copies when the component is
					// new.
					dc.parseJson(item);
					Log.e(TAG, "dc name:"+dc.name+" class:"+dc.class_name);
					// Existing components re-parse the same item inside the lookup. Only unseen
					// names get a cloned snapshot appended.
					if(!isDevComponentExisted(dc.name,item)) {
						DevComponentBase ins = (DevComponentBase) dc.Clone();
						synchronized (mDevComponentList) {
							mDevComponentList.add(ins);
						}
					}

				}
			} catch (JSONException e) {
			}

			// The indicator's enable flag sits at the top level of the reply rather than inside
			// the "Indicator" array. It is read once per reply, whether or not that array was
			// present.
			if(dc.class_name.contentEquals("Indicator")){
				try {
					IndicaEnable = json.getBoolean("IndicaEnable");
                    Log.e(TAG,"IndicaEnable:"+IndicaEnable);
				} catch (JSONException e) {
					IndicaEnable = true;
				}
			}
		}
	}

	/**
	 * Sets the flag, swaps the shared button's background to match, and sends
	 * {"op":"set","IndicaEnable":true|false} to the camera. Nothing here waits for or checks the
	 * device's reply.
	 */
	public void IndicaEnable(boolean Enable){
		IndicaEnable = Enable;
		if(lightbtn != null){
			lightbtn.setBackgroundResource(IndicaEnable ? R.drawable.indicator_off : R.drawable.indicator_on);
		}
		NativeCaller.IPCNetSendJsonCmd(mCameraParamsBean.did,1547,"{\"op\":\"set\",\"IndicaEnable\":"+(Enable?"true":"false")+"}");
	}
	/**
	 * Storage status: state 0 shows no storage, 1 shows type, capacity and remaining space, and
	 * any other value shows a card error.
	 */
	public class DevComponDiskInfo extends DevComponentBase {
		public int state;
		public long capacity;
		public long remain;
		private String type;
		private TextView tv;
		@Override
		public void updateUI() {
			if(tv != null) {
				if (state == 0) {
					tv.setText("无存储器");
				} else if (state == 1) {
					tv.setText(type + " 容量" + capacity + " 剩余:" + remain);
				} else {
					tv.setText("存储卡错误");
				}
			}
		}

		@Override
		public View initUI(Context context) {
			// The cast requires an Activity. Passing any other Context throws ClassCastException.
			mActivity = (Activity)context;
			LinearLayout ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setPadding(5,5,5,5);
			ll.setGravity(Gravity.LEFT);
			tv = new TextView(context);
			tv.setTextSize(12);
			tv.setTextColor(Color.WHITE);
			tv.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams tv_layoutp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			tv_layoutp.setMargins(15,5,5,5);
			tv.setLayoutParams(tv_layoutp);

			ll.addView(tv);
			// Fills the new label at once from whatever fields were last parsed.
			updateUI();
			return ll;
		}
		@Override
		public  Object Clone(){
			DevComponDiskInfo ins = new DevComponDiskInfo();
			ins.state = state;
			ins.capacity = capacity;
			ins.remain = remain;
			ins.type = type;
			ins.name = name;
			return ins;
		}
		DevComponDiskInfo(){
			class_name = "Disk";
		}
		@Override
		public boolean parseJson(JSONObject json){
			try {
				state = json.getInt("state");
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			try {
				name = json.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			try {
				// getInt narrows the value into the long field, so any size beyond int range fails
				// or is truncated by the JSON library before it reaches capacity.
				capacity = json.getInt("capacity");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				type = json.getString("type");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				remain = json.getInt("remain");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return true;
		}
	}

	public class TmpHumInfo extends DevComponentBase {
		/**
		 * Starts as "off" so the label has a status before any reply sets one.
		 */
		public String status = "off";
		public float temp;
		public float hum;
		public TextView tv;
		TmpHumInfo(){
			class_name = "TmpHum";
		}
		@Override
		public  Object Clone(){
			TmpHumInfo ins = new TmpHumInfo();
			ins.name = name;
			ins.temp = temp;
			ins.hum = hum;
			ins.status = status;
			return ins;
		}
		@Override
		public void updateUI() {
			if(tv != null) {
				tv.setText(name+":"+status+"　温度:" + temp + "℃  湿度:" + hum + "%RH");
			}
		}

		@Override
		public View initUI(Context context) {
			mActivity = (Activity)context;
			LinearLayout ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setPadding(5,5,5,5);
			ll.setGravity(Gravity.LEFT);
			tv = new TextView(context);
			tv.setTextSize(12);
			tv.setTextColor(Color.WHITE);
			tv.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams tv_layoutp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			tv_layoutp.setMargins(15,5,5,5);
			tv.setLayoutParams(tv_layoutp);

			ll.addView(tv);
			updateUI();
			return ll;
		}
		@Override
		public boolean parseJson(JSONObject json){
			try {
				name = json.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				hum = (float) json.getDouble("hum");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				status = json.getString("status");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				temp = (float) json.getDouble("temp");
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
	}


	/**
	 * Push-button state: 0 shows "released" and any other value shows "pressed".
	 */
	public class KeyInfo extends DevComponentBase {
		public int state;
		private TextView tv;
		KeyInfo(){
			class_name = "Key";
		}
		@Override
		public void updateUI() {
			if(tv != null) {
				tv.setText(name+":"+ (state==0?"released":"pressed") );
			}
		}

		@Override
		public View initUI(Context context) {
			mActivity = (Activity)context;
			LinearLayout ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setPadding(5,5,5,5);
			ll.setGravity(Gravity.LEFT);
			tv = new TextView(context);
			tv.setTextSize(12);
			tv.setTextColor(Color.WHITE);
			tv.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams tv_layoutp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			tv_layoutp.setMargins(15,5,5,5);
			tv.setLayoutParams(tv_layoutp);

			ll.addView(tv);
			updateUI();
			return ll;
		}
		@Override
		public  Object Clone(){
			KeyInfo ins = new KeyInfo();
			ins.name = name;
			ins.state = state;
			return ins;
		}
		@Override
		public boolean parseJson(JSONObject json){
			try {
				name = json.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			try {
				state = json.getInt("state");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return true;
		}
	}



	/**
	 * Switchable light. It has no widget of its own and is drawn through a button handed in with
	 * setLightbtn, plus an optional tv.
	 */
	public class LightInfo extends DevComponentBase {
		public int onoff;
		public Button lightbtn;
		public TextView tv;
		/**
		 * Sends a toggle. The state written is the opposite of the last reported onoff: 0 sends 1,
		 * and any other value sends 0. The display itself changes only when a later reply updates
		 * onoff.
		 */
		public void operate(boolean onoff){
			NativeCaller.IPCNetSendJsonCmd(mCameraParamsBean.did,1547,"{\"op\":\"set\",\""+class_name+"\":[{\"name\":\""+name+"\",\"state\":"+(this.onoff==0?1:0)+"}]}");
		}
		LightInfo(){
			class_name = "Light";
		}
		@Override
		public void updateUI() {
			Log.d(TAG, class_name + " "  + name + "updateUI");
			if(tv != null) {
				tv.setText(name+":"+ (onoff==0?"灭":"亮") );
			}
			if(lightbtn != null) {
				lightbtn.setBackgroundResource(onoff==0?R.drawable.light_off:R.drawable.light_on);
			}
		}
		public void setLightbtn(Button btn){
			lightbtn = btn;
		}

		@Override
		public View initUI(Context context) {
			// Returns no view, so callers must attach a button through setLightbtn for this
			// component to appear.
			return null;
		}
		@Override
		public  Object Clone(){
			LightInfo ins = new LightInfo();
			ins.name = name;
			ins.onoff = onoff;
			return ins;
		}
		@Override
		public boolean parseJson(JSONObject json){
			try {
				name = json.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				onoff = json.getInt("state");
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
	}
	/**
	 * Indicator LED. It inherits the light's parsing and fields, and changes only the class_name,
	 * the command and the drawables.
	 */
	public class IndicatorInfo extends LightInfo {
		IndicatorInfo(){
			class_name = "Indicator";
		}
		@Override
		public  Object Clone(){
			IndicatorInfo ins = new IndicatorInfo();
			ins.name = name;
			ins.onoff = onoff;
			return ins;
		}
		@Override
		public void operate(boolean onoff){
			NativeCaller.IPCNetSendJsonCmd(mCameraParamsBean.did,1547,
				"{\"op\":\"set\",\"IndicaEnable\":"+(onoff?"true":"false")+",\""+class_name+"\":[{\"name\":\""+name+"\",\"state\":"+(this.onoff==0?1:0)+"}]}");
		}
		@Override
		public void updateUI() {
			Log.d(TAG, class_name + " "  + name + "updateUI");
			if(tv != null) {
				tv.setText(name+":"+ (onoff==0?"灭":"亮") );
			}
			if(lightbtn != null) {
				lightbtn.setBackgroundResource(onoff==0?R.drawable.indicator_off:R.drawable.indicator_on);
			}
		}

	}
	/**
	 * Video input description, shown as format plus a resolution code and a frame-rate letter.
	 */
	public class VideoSource extends DevComponentBase {
		public int width;
		public int height;
		public int fps;
		public String inputFormat;
		private TextView tv;
		@Override
		public void updateUI() {
			if(tv != null) {
				// Maps width to a code: 1280 gives 1, 1920 gives 2, and any other width gives 0.
				// Example: fmt "X", width 1920 and fps 25 show "X - 2P". Width 720 at 30 fps shows
				// "X - 0N".
				int resolution = 0;

				if(width == 1280) resolution = 1;
				else if(width == 1920) resolution = 2;

				String szFps = "N";
				if(fps == 25) szFps = "P";
				tv.setText(inputFormat + " - " + resolution+szFps);
			}
		}

		@Override
		public View initUI(Context context) {
			mActivity = (Activity)context;
			LinearLayout ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setPadding(5,5,5,5);
			ll.setGravity(Gravity.LEFT);
			tv = new TextView(context);
			tv.setTextSize(18);
			tv.setTextColor(Color.WHITE);
			tv.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams tv_layoutp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			tv_layoutp.setMargins(15,5,5,5);
			tv.setLayoutParams(tv_layoutp);

			ll.addView(tv);
			updateUI();
			return ll;
		}
		@Override
		public  Object Clone(){
			VideoSource ins = new VideoSource();
			ins.name = name;
			ins.width = width;
			ins.height = height;
			ins.fps = fps;
			ins.inputFormat = inputFormat;
			return ins;
		}

		VideoSource(){
			class_name = "VideoSource";
		}

		@Override
		public boolean parseJson(JSONObject json){
			try {
				name = json.getString("name");
				inputFormat = json.getString("fmt");
				width = json.getInt("width");
				height = json.getInt("height");
				fps = json.getInt("fps");
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
	}
	/**
	 * Channel switch. index is the active channel counted from 0, and state_num is how many
	 * channels the device reports.
	 */
	public class MUXInfo extends DevComponentBase {
		public int index;
		public int state_num;
		private Button muxbtn;
		private TextView muxStateTv;
		MUXInfo(){
			class_name = "MUX";
			index = 0;
			state_num = 0;
		}
		/**
		 * Rejects any index at or above state_num. Since state_num starts at 0, every request is
		 * refused until a reply has set state_num.
		 */
		public void operate(int index){
			if(index >= state_num){
				Log.e(TAG,"param invalid! idx("+index+")>= state_num("+state_num+")");
				return;
			}
			NativeCaller.IPCNetSendJsonCmd(mCameraParamsBean.did,1547,
				"{\"op\":\"set\",\""+class_name+"\":[{\"name\":\""+name+"\",\"index\":"+index+"}]}");
		}

		@Override
		public  Object Clone(){
			MUXInfo ins = new MUXInfo();
			ins.name = name;
			ins.index = index;
			ins.state_num = state_num;
			return ins;
		}
		/**
		 * Both widgets come from the caller. Only muxStateTv is written by updateUI.
		 */
		public void setCtrlUI(Button muxbtn,TextView muxStateTv){
			this.muxStateTv = muxStateTv;
			this.muxbtn = muxbtn;
		}
		@Override
		public void updateUI() {
			Log.d(TAG, class_name + " "  + name + "updateUI");
			if(muxStateTv != null) {
				// Shows the channel counted from 1, so index 0 displays as channel 1. The plain
				// "ch" text is used when no activity is available for resources.
				if(mActivity != null)
					muxStateTv.setText(mActivity.getResources().getString(R.string.setting_channel)+(index+1) );
				else
					muxStateTv.setText("ch"+(index+1) );
			}
		}

		@Override
		public View initUI(Context context) {
			mActivity = (Activity)context;
			return null;
		}
		@Override
		public boolean parseJson(JSONObject json){
			try {
				name = json.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				index = json.getInt("index");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				state_num = json.getInt("state_num");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return true;
		}
	}
	/**
	 * Battery readout: remaining percent and voltage in mV, with a charging note when the device
	 * reports charging as 1.
	 */
	public class BatteryInfo extends DevComponentBase {
		public int volt;
		public int capacity;
		public int remain;
		private TextView tv;
		private boolean charging;
		@Override
		public void updateUI() {
			if(tv != null) {
				tv.setText("电量:"+remain+"% 电压:" + volt + "mV "+(charging?"正在充电":""));
			}
		}

		@Override
		public View initUI(Context context) {
			mActivity = (Activity)context;
			LinearLayout ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setPadding(5,5,5,5);
			ll.setGravity(Gravity.LEFT);
			tv = new TextView(context);
			tv.setTextSize(12);
			tv.setTextColor(Color.WHITE);
			tv.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams tv_layoutp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			tv_layoutp.setMargins(15,5,5,5);
			tv.setLayoutParams(tv_layoutp);

			ll.addView(tv);
			updateUI();
			return ll;
		}
		@Override
		public  Object Clone(){
			BatteryInfo ins = new BatteryInfo();
			ins.capacity = capacity;
			ins.remain = remain;
			ins.name = name;
			ins.volt = volt;
			ins.charging = charging;
			return ins;
		}

		BatteryInfo(){
			class_name = "Battery";
		}
		@Override
		public boolean parseJson(JSONObject json){
			try {
				capacity = json.getInt("capacity");
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			try {
				remain = json.getInt("remain");
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			try {
				name = json.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			try {
				volt = json.getInt("volt");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				charging = json.getInt("charging") == 1;
			} catch (JSONException e) {
				e.printStackTrace();
				charging = false;
			}
			return true;
		}
	}
	/**
	 * Temperature pair: the ambient reading and a target value.
	 */
	public  class TempInfo extends DevComponentBase {
		public float targetTemp;
		public float envTemp;
		public TextView tv;
		@Override
		public  Object Clone(){
			TempInfo ins = new TempInfo();
			ins.name = name;
			ins.targetTemp = targetTemp;
			ins.envTemp = envTemp;
			return ins;
		}

		@Override
		public void updateUI() {
			if(tv != null) {
				tv.setText("环境温度:" + envTemp + "℃ 目标温度:" + targetTemp + "℃");
			}
		}

		@Override
		public View initUI(Context context) {
			mActivity = (Activity)context;
			LinearLayout ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setPadding(5,5,5,5);
			ll.setGravity(Gravity.LEFT);
			tv = new TextView(context);
			tv.setTextSize(12);
			tv.setTextColor(Color.WHITE);
			tv.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams tv_layoutp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			tv_layoutp.setMargins(15,5,5,5);
			tv.setLayoutParams(tv_layoutp);

			ll.addView(tv);
			updateUI();
			return ll;
		}

		TempInfo(){
			class_name = "Temp";
		}
		@Override
		public boolean parseJson(JSONObject json){
			try {
				name = json.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				targetTemp = json.getInt("target");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				envTemp = json.getInt("env");
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
	}
	/**
	 * Position report. The fields are stored as the strings the device sends, with no numeric
	 * parsing.
	 */
	public class GpsInfo extends DevComponentBase {
		/**
		 * Starts empty so the label shows no timestamp, rather than the word null, before the
		 * first fix.
		 */
		public String ts = "";
		public String status;
		public String Latitude;
		public String Longitude;
		public TextView tv;

		GpsInfo(){
			class_name = "GPS";
		}
		@Override
		public  Object Clone(){
			GpsInfo ins = new GpsInfo();
			ins.name = name;
			ins.Latitude = Latitude;
			ins.Longitude = Longitude;
			ins.ts = ts;
			ins.status = status;
			return ins;
		}

		@Override
		public void updateUI() {
			if(tv != null) {
				tv.setText("模块名:"+name+" 状态:"+status+"\nGPS时间:"+ts+"\n" + Latitude + "-"+ Longitude);
			}
		}

		@Override
		public View initUI(Context context) {
			mActivity = (Activity)context;
			LinearLayout ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setPadding(5,5,5,5);
			ll.setGravity(Gravity.LEFT);
			tv = new TextView(context);
			tv.setTextSize(12);
			tv.setTextColor(Color.WHITE);
			LinearLayout.LayoutParams tv_layoutp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			tv_layoutp.setMargins(15,5,5,5);
			tv.setLayoutParams(tv_layoutp);

			ll.addView(tv);
			updateUI();
			return ll;
		}
		@Override
		public boolean parseJson(JSONObject json){
			try {
				name = json.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
				name = "gps";
			}
			try {
				ts = json.getString("ts");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				Latitude = json.getString("Latitude");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				Longitude = json.getString("Longitude");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				status = json.getString("status");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return true;
		}
	}
	/**
	 * Wi-Fi link. Example: ssid "home", mode "STA" and signal 80 display "home(STA) 80%". Any
	 * other mode leaves the percentage off.
	 */
	public class DevCompWiFiInfo extends DevComponentBase {
		public String mode;
		public String ssid;
		public int signal;
		private TextView tv;
		@Override
		public void updateUI() {
			if(tv != null) {
				// signal strength is only shown in station mode
				tv.setText(ssid+"("+mode+") "+(mode.contentEquals("STA")?signal+"%":""));
			}
		}

		@Override
		public View initUI(Context context) {
			mActivity = (Activity)context;
			LinearLayout ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setPadding(5,5,5,5);
			ll.setGravity(Gravity.LEFT);
			tv = new TextView(context);
			tv.setTextSize(12);
			tv.setTextColor(Color.WHITE);
			tv.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams tv_layoutp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			tv_layoutp.setMargins(15,5,5,5);
			tv.setLayoutParams(tv_layoutp);

			ll.addView(tv);
			updateUI();
			return ll;
		}
		@Override
		public  Object Clone(){
			DevCompWiFiInfo ins = new DevCompWiFiInfo();
			ins.mode = mode;
			ins.name = name;
			ins.ssid = ssid;
			ins.signal = signal;
			return ins;
		}

		DevCompWiFiInfo(){
			class_name = "WiFi";
		}
		@Override
		public boolean parseJson(JSONObject json){
			try {
				mode = json.getString("mode");
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			try {
				name = json.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			try {
				ssid = json.getString("ssid");
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			try {
				signal = json.getInt("signal");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return true;
		}
	}


	/**
	 * Charging circuit: state 0 is not charging, 1 is charging, 2 is full, and any other value
	 * shows an unknown-error text without the voltage.
	 */
	public class ChargeInfo extends DevComponentBase {
		public int volt;
		public int state;
		private TextView tv;
		@Override
		public void updateUI() {
			if(tv != null) {
				if(state == 0) {
					tv.setText("未充电 电压:"+volt+"mV");
				}else if(state == 1) {
					tv.setText("正在充电 电压:"+volt+"mV");
				}else if(state == 2) {
					tv.setText("电量已满 电压:"+volt+"mV");
				}else {

					tv.setText("充电未知错误");
				}
			}
		}

		@Override
		public View initUI(Context context) {
			mActivity = (Activity)context;
			LinearLayout ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setPadding(5,5,5,5);
			ll.setGravity(Gravity.LEFT);
			tv = new TextView(context);
			tv.setTextSize(12);
			tv.setTextColor(Color.WHITE);
			tv.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams tv_layoutp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			tv_layoutp.setMargins(15,5,5,5);
			tv.setLayoutParams(tv_layoutp);

			ll.addView(tv);
			updateUI();
			return ll;
		}
		@Override
		public  Object Clone(){
			ChargeInfo ins = new ChargeInfo();
			ins.state = state;
			ins.volt = volt;
			ins.name = name;
			return ins;
		}
		ChargeInfo(){
			class_name = "Charge";
		}
		@Override
		public boolean parseJson(JSONObject json){
			try {
				state = json.getInt("state");
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			try {
				name = json.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			try {
				volt = json.getInt("volt");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return true;
		}
	}

	/**
	 * Magnetic sensor. It shows the raw adc reading with no scaling.
	 */
	public class Magnetic extends DevComponentBase {
		public int adc;
		public TextView tv;
		@Override
		public  Object Clone(){
			Magnetic ins = new Magnetic();
			ins.name = name;
			ins.adc = adc;
			return ins;
		}

		@Override
		public void updateUI() {
			if(tv != null) {
				tv.setText("磁场强度:" + adc);
			}
		}

		@Override
		public View initUI(Context context) {
			mActivity = (Activity)context;
			LinearLayout ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setPadding(5,5,5,5);
			ll.setGravity(Gravity.LEFT);
			tv = new TextView(context);
			tv.setTextSize(12);
			tv.setTextColor(Color.WHITE);
			tv.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams tv_layoutp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			tv_layoutp.setMargins(15,5,5,5);
			tv.setLayoutParams(tv_layoutp);

			ll.addView(tv);
			updateUI();
			return ll;
		}

		Magnetic(){
			class_name = "Magnetic";
		}
		@Override
		public boolean parseJson(JSONObject json){
			try {
				name = json.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				adc = json.getInt("adc");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return true;
		}
	}
	/**
	 * Converts dp to pixels by rounding half up. Example: 3 dp at density 1.5 gives 3 × 1.5 + 0.5
	 * = 5.0, which becomes 5 px.
	 */
	public int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	/**
	 * Refreshes every live component. Each one skips drawing when its widget is null. This touches
	 * views, so it must run on the UI thread, which is where the merge path posts it.
	 */
	public void updateUI(){
		for(DevComponentBase dc:mDevComponentList){
			dc.updateUI();
		}
	}
}
