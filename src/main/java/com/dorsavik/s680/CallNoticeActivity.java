/*
 * Full-screen incoming call alert for a camera, opened with the camera id and a date in its
 * intent. onCreate wakes and unlocks the screen, shows the camera's name and id, and registers
 * itself with BridgeService for snapshots. It also starts a thread that loops the default ringtone
 * and vibrates for 30 seconds. Accepting opens CameraViewerActivity for that camera only when the
 * camera reports status 2, and both buttons close this screen. The mDestroyed flag, guarded by the
 * activity's lock, stops a player that finishes preparing after onDestroy from ever starting.
 */
package com.dorsavik.s680;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.utils.DatabaseUtil;
import object.p2pipcam.utils.SnapshotCallback;

public class CallNoticeActivity extends BaseActivity implements View.OnClickListener, SnapshotCallback{
	private TextView device_name_tv;
	private TextView device_id_tv;

	private ImageButton call_accept_btn;
	private ImageButton call_reject_btn;

	private static final String TAG = "CallNoticeActivity";

	private ImageView alarm_image_iv;
	private String strDate;
	private String mUUID = "unknown";
	private int mChannel = 0;

	private MediaPlayer mMediaPlayer;
	private Vibrator mVibrator;
	private boolean mDestroyed = false;
	
	/**
	 * Read once when the activity object is built, so BridgeService.mSelf must already be set by
	 * then.
	 */
	private BridgeService mBridgeService = BridgeService.mSelf;
	
	private byte[] mAlarmSnapshotData = null;
	
    /**
     * Created during construction on the main thread, so its callbacks, including the vibration
     * timeout below, run there. A message with what 0 carries image bytes in obj; they are kept in
     * mAlarmSnapshotData and decoded into the alarm image view.
     */
    private Handler displayHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	if(msg.what == 0){
				mAlarmSnapshotData = (byte [])msg.obj;
				int size = msg.arg1;
				int channel = msg.arg2;
				Log.d(TAG, "Display the picture...");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mAlarmSnapshotData != null) {
							final Bitmap localBitmap = BitmapFactory.decodeByteArray(mAlarmSnapshotData, 0, mAlarmSnapshotData.length);
							alarm_image_iv.setImageBitmap(localBitmap);
							Log.e("mAlarmSnapshotData", "mAlarmSnapshotData:++++++++"+mAlarmSnapshotData.toString());
						}
					}
				});
        	}
        }
    };

	private DatabaseUtil dbUtil = new DatabaseUtil(this);
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window win = getWindow();
		// These flags keep the screen on and let the window show over the lock screen, turn the
		// screen on and dismiss a non-secure keyguard.
		int attrParams = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
		win.addFlags(attrParams);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_call_notice_layout);
		wakeUpAndUnlock(this);
		getDataFromOther();
		initView();
		initListener();
		Log.i(TAG, "CallNoticeActivity");
		// The name comes from the camera BridgeService holds for mUUID, which was read from the
		// intent's "cameraid" extra.
		CameraParamsBean camera = mBridgeService.getCamera(mUUID);
		device_name_tv.setText(camera.name);
		device_id_tv.setText(mUUID);
		// Registers this screen so BridgeService delivers snapshots to OnSnapshot.
		mBridgeService.setSnapshotCallback(this);

		// Player setup and prepare() block, so they run on a separate thread rather than the UI
		// thread.
		new Thread() {
			public void run() {
				Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				try {
					MediaPlayer player = new MediaPlayer();
					player.setDataSource(CallNoticeActivity.this,alert);
					player.setAudioStreamType(AudioManager.STREAM_RING);
					player.setLooping(true);
					player.prepare();
					// onDestroy sets mDestroyed under the same lock, so if the screen closed while
					// prepare() ran, the new player is released here instead of being started with
					// nothing left to stop it.
					synchronized (CallNoticeActivity.this) {
						if (mDestroyed) {
							player.release();
						} else {
							mMediaPlayer = player;
							mMediaPlayer.start();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					mVibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
					// The pattern is off/on pairs in milliseconds with repeat from index 2: one
					// pass of 800 off and 150 on, then 400 off and 130 on repeated until
					// cancelled.
					long[] pattern = {800,150,400,130};//OFF/ON/OFF/ON....
					mVibrator.vibrate(pattern, 2);
				    // The repeating vibration is cancelled 30*1000 = 30000 ms after it starts,
				    // even if the screen is still open.
				    displayHandle.postDelayed(new Runnable() {

								@Override
								public void run() {
									if (mVibrator != null){
										mVibrator.cancel();
									}
								}
				    		}
				    	, 30*1000); 
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			};
		}.start();
	}
	/**
	 * Acquiring a wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on at that moment; it is
	 * released at once, and the window flags keep the screen on afterwards.
	 */
	public static void wakeUpAndUnlock(Context context){
		KeyguardManager km= (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		//获取电源管理器对象
		PowerManager pm=(PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl=pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
				|PowerManager.SCREEN_DIM_WAKE_LOCK, "bright");
		wl.acquire();
		wl.release();
	}
	private void getDataFromOther() {
		Intent intent = getIntent();
		if (intent != null) {
			// mUUID is replaced by whatever the extra holds, so an intent without "cameraid" sets
			// it to null.
			mUUID = intent.getStringExtra("cameraid");
			strDate = intent.getStringExtra("strDate");
			Log.d(TAG, "mChannel:" + mChannel);
		}
	}

	private void initView() {
		device_name_tv = (TextView) findViewById(R.id.device_name_tv);
		device_id_tv = (TextView) findViewById(R.id.device_id_tv);
		call_accept_btn = (ImageButton) findViewById(R.id.call_accept_btn);
		call_reject_btn = (ImageButton) findViewById(R.id.call_reject_btn);
		alarm_image_iv = (ImageView) findViewById(R.id.alarm_image_iv);
	}

	private void initListener() {
		call_accept_btn.setOnClickListener(this);
		call_reject_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.call_accept_btn:
			Log.d(TAG, "call_accept_btn");
			CameraParamsBean camera = mBridgeService.getCamera(mUUID);
			// Status 2 is treated as online. The viewer gets a one-item "didlist" and playmode 1,
			// and this screen finishes either way.
			if(camera!=null&&camera.getStatus()==2){
				ArrayList<String> didlist = new ArrayList();
				didlist.clear();
				didlist.add(mUUID);
				Intent intent = new Intent(this, CameraViewerActivity.class);
				intent.putStringArrayListExtra("didlist", didlist);
				intent.putExtra("playmode", 1);
				startActivityForResult(intent, 2);
			}else{
				Log.d(TAG, mUUID+"not online!");
			}
			finish();
			break;
		case R.id.call_reject_btn:
			Log.d(TAG, "call_reject_btn");
			finish();
			break;
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// The player is stopped if playing, then released. The vibrator is cancelled and cleared so
			// it is not used again.
			synchronized (this) {
				// Set inside the lock so the ringtone thread sees it before deciding whether to
				// start its player.
				mDestroyed = true;
				if (mMediaPlayer != null) {
					if (mMediaPlayer.isPlaying()) {
						mMediaPlayer.stop();
						Log.i(TAG, "ondestroy");
					}
					mMediaPlayer.release();
					mMediaPlayer = null;
				}
			}
			if (mVibrator != null) {
				mVibrator.cancel();
				// Clearing the field also makes the pending 30-second timeout skip its cancel
				// call.
				mVibrator = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
	}
	/**
	 * Saves a bitmap as a JPEG under the app's external files directory and records its path in
	 * the alarm log. The file index is one more than the camera's existing log count: with strDate
	 * "D", mUUID "ABC" and 4 logs, the file is "D_5ABC.jpg". Errors while writing or logging are
	 * dropped, and the stream is closed in finally.
	 */
	private  synchronized void savePicToSDcard(Bitmap bmp) {
	    FileOutputStream fos = null;
	    dbUtil.open();
	    int index = dbUtil.queryAllAlarmLog(mUUID).getCount()+1;
	    dbUtil.close();
	    try {
	        File sd = getExternalFilesDir("/S680/alarmpic");
	        if (!sd.exists()) {
	            sd.mkdirs();
	        }
	        File imageFile = new File(sd, strDate + "_" + index + mUUID + ".jpg");
	        fos = new FileOutputStream(imageFile);
	        bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
	        fos.flush();
	        
	      
	        dbUtil.open();
	        dbUtil.updateAlarmLogToDB(mUUID, strDate, imageFile.getAbsolutePath());
	        dbUtil.close();
	       
	    } catch (Exception e) {
	        // ignored; the stream is closed below
	    } finally {
	        if (fos != null) {
	            try {
	                fos.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	    }
	}

	@Override
	public void OnSnapshot(String uuid, int channel, byte[] imgBuf, int snapshotFlag) {
		Log.d(TAG, "uuid:" + uuid + " type:" + channel + " len:" + snapshotFlag);
		// Decodes the received bytes into a bitmap and shows it in the alarm image view; channel
		// and snapshotFlag are only logged.
		final Bitmap localBitmap2 = BitmapFactory.decodeByteArray(
				imgBuf, 0, imgBuf.length);
		alarm_image_iv.setImageBitmap(localBitmap2);
	}
}
