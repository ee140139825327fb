package com.dorsavik.s680;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import object.p2pipcam.utils.AlarmSelectionView;

/**
 * The motion-detection area: a 16x12 grid over the picture, in which the user drags rectangles to
 * mark cells. It gets "camera_alarm_area" (cells row by row, 1 = marked) and "camera_alarm_sen"
 * from SettingAlarmActivity and answers result 2 with the marked cells, the channel and the
 * sensitivity.
 */
public class AlarmAreaSelectionActivity extends Activity implements View.OnClickListener {
	private AlarmSelectionView area_view;
	private int[] mArea;
	private int mSensitive;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mArea = intent.getIntArrayExtra("camera_alarm_area");
		if (mArea == null || mArea.length < 16 * 12) {
			mArea = new int[32 * 8];
		}
		mSensitive = intent.getIntExtra("camera_alarm_sen", -1);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alarm_area_selection);
		area_view = (AlarmSelectionView) findViewById(R.id.area_view);
		// The view builds its marked rectangles from this array once it knows its size.
		area_view.initArea(16, 12, mArea);
		area_view.enableEditArea(true);
		area_view.setOnTouchListener(area_view);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.ok_btn).setOnClickListener(this);
		findViewById(R.id.clear_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.clear_btn:
			area_view.clearArea();
			break;
		case R.id.ok_btn: {
			area_view.getArea(mArea);
			Intent data = new Intent();
			data.putExtra("camera_alarm_area", mArea);
			data.putExtra("camera_alarm_ch", 0);
			data.putExtra("camera_alarm_sen", mSensitive);
			setResult(2, data);
			finish();
			break;
		}
		}
	}
}
