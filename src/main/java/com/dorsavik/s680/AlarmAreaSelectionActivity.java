package com.dorsavik.s680;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.AlarmSelectionView;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.ServiceStub;
import object.p2pipcam.utils.SnapshotCallback;

/**
 * The motion-detection area: a 16x12 grid over the picture, in which the user drags rectangles to
 * mark cells. It gets "cameraid", "camera_alarm_area" (cells row by row, 1 = marked) and
 * "camera_alarm_sen" from SettingAlarmActivity and answers result 2 with the marked cells, the
 * channel and the sensitivity. The grid stands over a snapshot of the camera.
 */
public class AlarmAreaSelectionActivity extends Activity implements View.OnClickListener, SnapshotCallback {
	private AlarmSelectionView area_view;
	private String strDID;
	/** Sends the snapshot request; the picture comes back through OnSnapshot. */
	private final ServiceStub mServiceStub = new ServiceStub() {
		@Override
		public void onMessageRecieve(String did, int msgType, String json) {
		}
	};
	private int[] mArea;
	private int mSensitive;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		strDID = intent.getStringExtra("cameraid");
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
		// setImg scales the picture to the view's size, so the picture is asked for once it has one.
		area_view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				area_view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				BridgeService.mSelf.setSnapshotCallback(AlarmAreaSelectionActivity.this);
				JSONStructProtocal.IPCNetSnapShoot_st snapshot = new JSONStructProtocal().new IPCNetSnapShoot_st();
				Cmds.IPCNetSnapshot(mServiceStub, strDID, snapshot.toJSONString());
			}
		});
	}

	@Override
	public void OnSnapshot(String uuid, int channel, byte[] jpg, int jpglen) {
		final Bitmap picture = BitmapFactory.decodeByteArray(jpg, 0, jpglen);
		if (picture != null && uuid.equals(strDID)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					area_view.setImg(picture);
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		BridgeService.mSelf.setSnapshotCallback(null);
		super.onDestroy();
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
