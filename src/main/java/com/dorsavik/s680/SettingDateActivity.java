/*
 * Edits the camera clock by holding it in mCal as one instant that is shown in the phone's zone.
 * At start the phone's own clock and zone are shown and command 1402 asks the device for its
 * settings. The 1403 reply turns the device's Europe/London wall-clock fields into that instant,
 * and OK turns the instant back into Europe/London fields in mDateBean, with the NTP flag, the
 * server and the chosen zone. Replies reach the ServiceStub and are only re-posted to
 * P2PMsgHandler, which updates the views. mZones runs parallel to the spinner's entries.
 */
package com.dorsavik.s680;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import object.p2pipcam.bean.DateBean;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The camera's date, time, time zone and NTP server: read with 1402 (reply 1403), saved with 1404
 * (reply 1405). The device's Date and Time are Europe/London wall-clock time, as SettingActivity
 * reads them from Dev.Info, so this screen shows and edits them in the phone's zone. TimeZone
 * counts steps of 12 minutes: the phone's raw offset / 720000, as SettingActivity computes it.
 */
public class SettingDateActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "SettingDateActivity";
	/**
	 * Twelve minutes in milliseconds: an hour is 3600000 / 720000 = 5 steps, so GMT+08:00 is zone
	 * 40.
	 */
	private static final int ZONE_STEP_MS = 720000;
	/**
	 * Europe/London moves by an hour in summer, so conversions go through this zone rather than
	 * through a fixed GMT offset.
	 */
	private static final TimeZone DEVICE_CLOCK = TimeZone.getTimeZone("Europe/London");

	private String strDID;
	private String cameraName;
	private TextView date_tv, time_tv;
	private Spinner timezone_sp;
	private CheckBox ntp_cb;
	private EditText ntp_server_et;
	/** The device's clock in the phone's zone. */
	private Calendar mCal = Calendar.getInstance();
	/**
	 * Zone values in spinner order; the selected position indexes this list when saving.
	 */
	private ArrayList<Integer> mZones = new ArrayList<Integer>();
	private DateBean mDateBean = new DateBean();
	private BridgeService mBridgeService = BridgeService.mSelf;

	/**
	 * Passes the reply code and the JSON text to P2PMsgHandler; views are touched only in
	 * handleMessage.
	 */
	private ServiceStub mServiceStub = new ServiceStub() {
		@Override
		public void onMessageRecieve(String did, int what, String json) {
			Bundle bd = new Bundle();
			Message msg = P2PMsgHandler.obtainMessage();
			msg.what = what;
			bd.putString("json", json);
			msg.setData(bd);
			P2PMsgHandler.sendMessage(msg);
		}
	};

	/**
	 * "GMT+08:00" for zone 40: the zone counts 12-minute steps east of GMT.
	 */
	public static String getTimeZoneString(int zone) {
		// Taking the magnitude first keeps the minutes positive: zone -22 gives 22*720000/60000 =
		// 264 minutes, i.e. "GMT-04:24".
		int minutes = Math.abs(zone) * ZONE_STEP_MS / 60000;
		return String.format(Locale.US, "GMT%s%02d:%02d", zone < 0 ? "-" : "+", minutes / 60, minutes % 60);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		strDID = intent.getStringExtra("cameraid");
		cameraName = intent.getStringExtra("camera_name");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_date);

		((TextView) findViewById(R.id.tv_camera_setting)).setText(cameraName + "  " + getString(R.string.setting_time));
		date_tv = (TextView) findViewById(R.id.date_tv);
		time_tv = (TextView) findViewById(R.id.time_tv);
		timezone_sp = (Spinner) findViewById(R.id.timezone_sp);
		ntp_cb = (CheckBox) findViewById(R.id.ntp_cb);
		ntp_server_et = (EditText) findViewById(R.id.ntp_server_et);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.ok_btn).setOnClickListener(this);
		date_tv.setOnClickListener(this);
		time_tv.setOnClickListener(this);
		// Until the device answers, the phone's clock and zone are shown.
		showZones(TimeZone.getDefault().getRawOffset() / ZONE_STEP_MS);
		showDateTime();

		mBridgeService.setServiceStub(mServiceStub);
		// Sent after the stub is registered, so the 1403 reply can reach this screen.
		Cmds.getDevTimeInfo(mServiceStub, strDID);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBridgeService.unbindSetNull(mServiceStub);
	}

	/**
	 * Whole-hour zones from GMT-12 to GMT+14, plus the given one when it is between them.
	 */
	private void showZones(int zone) {
		mZones.clear();
		ArrayList<String> names = new ArrayList<String>();
		// Steps of 5 (one hour) from -60 to 70 give 27 entries, GMT-12:00 to GMT+14:00. A zone
		// from -64 to 69 that is not a multiple of 5 is inserted just before the next whole hour,
		// e.g. 27 between 25 and 30. Any other zone gets no entry, so indexOf returns -1 and the
		// first entry is selected.
		for (int z = -60; z <= 70; z += 5) {
			if (zone > z - 5 && zone < z) {
				mZones.add(zone);
			}
			mZones.add(z);
		}
		for (int z : mZones) {
			names.add(getTimeZoneString(z));
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		timezone_sp.setAdapter(adapter);
		timezone_sp.setSelection(Math.max(0, mZones.indexOf(zone)));
	}

	private void showDateTime() {
		// Calendar months count from 0, so 1 is added before showing them.
		date_tv.setText(String.format(Locale.US, "%d/%d/%d", mCal.get(Calendar.YEAR), mCal.get(Calendar.MONTH) + 1, mCal.get(Calendar.DAY_OF_MONTH)));
		time_tv.setText(String.format(Locale.US, "%d:%02d:%02d", mCal.get(Calendar.HOUR_OF_DAY), mCal.get(Calendar.MINUTE), mCal.get(Calendar.SECOND)));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.date_tv:
			new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int month, int day) {
					// The picker's month is 0-based like Calendar's, and the time of day is kept.
					mCal.set(year, month, day);
					showDateTime();
				}
			}, mCal.get(Calendar.YEAR), mCal.get(Calendar.MONTH), mCal.get(Calendar.DAY_OF_MONTH)).show();
			break;
		case R.id.time_tv:
			new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hour, int minute) {
					mCal.set(Calendar.HOUR_OF_DAY, hour);
					mCal.set(Calendar.MINUTE, minute);
					// The picker has no seconds, so they are zeroed.
					mCal.set(Calendar.SECOND, 0);
					showDateTime();
				}
			}, mCal.get(Calendar.HOUR_OF_DAY), mCal.get(Calendar.MINUTE), true).show();
			break;
		case R.id.ok_btn: {
			// Turns the instant back into the device's wall clock: 15:30 on a GMT+08:00 phone in
			// winter becomes 07:30.
			Calendar c = Calendar.getInstance(DEVICE_CLOCK);
			c.setTimeInMillis(mCal.getTimeInMillis());
			mDateBean.year = c.get(Calendar.YEAR);
			mDateBean.mon = c.get(Calendar.MONTH) + 1;
			mDateBean.day = c.get(Calendar.DAY_OF_MONTH);
			mDateBean.hour = c.get(Calendar.HOUR_OF_DAY);
			mDateBean.min = c.get(Calendar.MINUTE);
			mDateBean.sec = c.get(Calendar.SECOND);
			mDateBean.ntpEnable = ntp_cb.isChecked();
			mDateBean.ntpSer = ntp_server_et.getText().toString().trim();
			// The spinner position indexes mZones because both are built from the same list.
			mDateBean.timeZone = mZones.get(timezone_sp.getSelectedItemPosition());
			Cmds.setDevTimeInfo(mServiceStub, strDID, mDateBean);
			break;
		}
		}
	}

	private Handler P2PMsgHandler = new Handler() {
		public void handleMessage(Message msg) {
			JSONObject json = null;
			try {
				// Text that is not valid JSON leaves json null and the message is dropped.
				json = new JSONObject(msg.getData().getString("json"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (json == null)
				return;
			switch (msg.what) {
			case 1403: // time settings
				try {
					JSONObject conf = json.getJSONObject("Time.Conf");
					JSONObject date = conf.getJSONObject("Date");
					JSONObject time = conf.getJSONObject("Time");
					Calendar c = Calendar.getInstance(DEVICE_CLOCK);
					// clear() drops the current time, milliseconds included, that getInstance
					// filled in.
					c.clear();
					// The device's Mon counts from 1, Calendar's from 0.
					c.set(date.getInt("Year"), date.getInt("Mon") - 1, date.getInt("Day"),
							time.getInt("Hour"), time.getInt("Min"), time.getInt("Sec"));
					// Only the instant is copied, so mCal stays in the phone's zone: device 07:30
					// in winter shows 15:30 on a GMT+08:00 phone.
					mCal.setTimeInMillis(c.getTimeInMillis());
					showDateTime();
					ntp_cb.setChecked(conf.getBoolean("NtpEnable"));
					ntp_server_et.setText(conf.getString("NtpServ"));
					// Rebuilding the list makes sure the device's zone has an entry and is
					// selected, even when it is not a whole hour.
					showZones(conf.getInt("TimeZone"));
				} catch (JSONException e) {
					// A missing key stops the rest of the update; fields already set stay as they
					// are.
					Log.e(TAG, "bad time settings", e);
				}
				break;
			case 1405: // save result
				// A reply without "ret" counts as failure through the -1 default.
				if (json.optInt("ret", -1) == 0) {
					Toast.makeText(SettingDateActivity.this, R.string.date_setting_success, Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(SettingDateActivity.this, R.string.date_setting_failed, Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};
}
