/*
 * Shows one SD-card recording as a stream of still frames on a single ImageView, with a
 * played/total time line under it. onCreate registers this activity with BridgeService as the
 * playback receiver, turns on soft decoding and starts playback, and onDestroy stops it.
 * callBackH264Data runs on the camera library's thread and only wraps each frame of this camera in
 * a Message. mHandler then draws the frame on the UI thread and takes the played time from the
 * frame timestamps, counted from the first frame drawn.
 */
package com.dorsavik.s680;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.util.Locale;

import fenzhi.nativecaller.NativeCaller;
import object.p2pipcam.utils.VideoAudioDataCallback;

/**
 * Plays one recording of the camera's SD card, chosen in RemoteVideoListActivity: "did",
 * "filepath" on the card, "duration" in seconds and "videotime" (its start, or "null"). The camera
 * decodes (soft decoding) and sends each frame as RGB565 pixels (type 1) or an encoded picture.
 */
public class PlayBackActivity extends Activity implements VideoAudioDataCallback, View.OnClickListener {
	private String strDID, strFilePath;
	private int mDuration;
	private ImageView playback_img;
	private TextView cur_time_tv;
	/**
	 * Reused for raw frames and replaced only when the frame size changes, so the same bitmap is
	 * refilled frame after frame.
	 */
	private Bitmap bmp;
	/** The second of the day of the first frame; -1 before it. */
	private long mStartSec = -1;
	/**
	 * Read once, when the activity is constructed; the same reference is used to register in
	 * onCreate and to unbind in onDestroy.
	 */
	private BridgeService mBridgeService = BridgeService.mSelf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		strDID = intent.getStringExtra("did");
		strFilePath = intent.getStringExtra("filepath");
		mDuration = intent.getIntExtra("duration", 0);
		String time = intent.getStringExtra("videotime");
		// requestWindowFeature has to come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.playback_file);
		((TextView) findViewById(R.id.tv_title)).setText(time == null || "null".equals(time)
				? strFilePath.substring(strFilePath.lastIndexOf('/') + 1) : time);
		playback_img = (ImageView) findViewById(R.id.playback_img);
		cur_time_tv = (TextView) findViewById(R.id.cur_time_tv);
		findViewById(R.id.back).setOnClickListener(this);
		// Shows the total before any frame arrives, e.g. a duration of 125 gives "00:00 / 02:05".
		showTime(0);

		// The receiver is set before playback is started, so frames sent once it begins are routed
		// to callBackH264Data.
		mBridgeService.setPlayBackVideo(this);
		NativeCaller.SetSoftDecode(strDID, 1);
		NativeCaller.IPCNetStartPlayback(strDID, strFilePath);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		NativeCaller.IPCNetStopPlayback(strDID);
		mBridgeService.unbindSetNull("PlayBackActivity");
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			finish();
		}
	}

	/** "mm:ss / mm:ss", played and whole. */
	private void showTime(long played) {
		// Minutes are not wrapped into hours: 83 seconds shows "01:23" and 3725 shows "62:05".
		cur_time_tv.setText(String.format(Locale.US, "%02d:%02d / %02d:%02d", played / 60, played % 60, mDuration / 60, mDuration % 60));
	}

	/* Called on the camera library's thread: the frame goes to the UI thread. */
	@Override
	public void callBackH264Data(String did, byte[] data, int type, int size, int width, int height, long timestamp) {
		if (!strDID.equals(did))
			return;
		// Message has only two int slots, so width and height go in arg1 and arg2 and the byte
		// count and timestamp travel in the Bundle. The array itself is passed as obj.
		Message msg = mHandler.obtainMessage(type == 1 ? 1 : 2, width, height, data);
		Bundle bd = new Bundle();
		bd.putInt("len", size);
		bd.putLong("t", timestamp);
		msg.setData(bd);
		mHandler.sendMessage(msg);
	}

	@Override
	public void setVideoData(String did, byte[] data, int what, int len, int width, int height, int type, long timestamp) {
	}

	@Override
	public void setAudioData(byte[] pcm, int len, int mark) {
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			byte[] data = (byte[]) msg.obj;
			if (msg.what == 1) {
				// RGB565 uses 2 bytes per pixel, so a 640x360 frame needs 460800 bytes. Shorter
				// data or a zero size drops the frame and leaves the time as it was.
				if (msg.arg1 <= 0 || msg.arg2 <= 0 || data.length < msg.arg1 * msg.arg2 * 2)
					return;
				if (bmp == null || bmp.getWidth() != msg.arg1 || bmp.getHeight() != msg.arg2) {
					bmp = Bitmap.createBitmap(msg.arg1, msg.arg2, Bitmap.Config.RGB_565);
				}
				// Only width*height*2 bytes are copied, so any trailing bytes in the array are
				// ignored.
				bmp.copyPixelsFromBuffer(ByteBuffer.wrap(data, 0, msg.arg1 * msg.arg2 * 2));
				playback_img.setImageBitmap(bmp);
			} else {
				// Only the first "len" bytes are decoded. A null result, for data BitmapFactory
				// cannot read, drops the frame.
				Bitmap b = BitmapFactory.decodeByteArray(data, 0, msg.getData().getInt("len"));
				if (b == null)
					return;
				playback_img.setImageBitmap(b);
			}
			long t = msg.getData().getLong("t");
			// The first drawn frame is the zero point. If it has t=36000, a later frame with
			// t=36083 shows 83, i.e. "01:23"; max keeps an earlier timestamp from going negative.
			if (mStartSec < 0)
				mStartSec = t;
			showTime(Math.max(0, t - mStartSec));
		}
	};
}
