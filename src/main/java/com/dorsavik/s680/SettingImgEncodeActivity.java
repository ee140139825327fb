/*
 * Edits a camera's video encoding settings for two streams, index 0 main and index 1 sub, through
 * the P2P bridge service. onCreate registers a ServiceStub with the BridgeService and requests the
 * current settings. Replies reach the stub, are forwarded as Messages to P2PMsgHandler, and a
 * parsed settings reply fills mIPCNetVideoEncodeCfg_st and redraws the controls through
 * updateUIfromDevice. The combo boxes and seek bars write straight into the VideoEncode entry
 * picked by CurStreamIndex. Switching streams only re-reads the other entry, and Save sends the
 * whole structure, both streams, as one JSON string.
 */
package com.dorsavik.s680;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Silences deprecation warnings, such as those for Resources.getColor(int), which is called below
 * without a theme.
 */
@SuppressWarnings("deprecation")
public class SettingImgEncodeActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener{
	private static final String TAG = "SettingImgEncode";
	
	private ImageButton back;
	private Button main_stream_btn, sub_stream_btn, save_btn;
	private SeekBar encode_seekbar;
	private SeekBar framerate_seekbar;
	
	/**
	 * Each combo box reports a list position, and its listener maps that position back into the
	 * option arrays of the current stream's entry.
	 */
	private ComboBox encoder_cb, bitrate_control_cb, resolution_cb;
	private TextView pic_quality_tv, framerate_tv;

	/**
	 * Display arrays rebuilt by updateUIfromDevice for the stream on screen; their positions line
	 * up with that stream's option arrays, which the listeners index with the same position.
	 */
	private String[] mEncoderList;
	private String[] mRateCtrl;
	private String[] mResolutionList;
	//0主码流 1子码流
	private int CurStreamIndex = 0;
	
	/**
	 * Camera id taken from the "cameraid" intent extra; every command sent from this screen
	 * targets it.
	 */
	private String strDID = "";
	
	private View view;
	
	private CameraParamsBean mCameraParamsBean = null;
	
	//处理设备协议的东东
	private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
	/**
	 * One config object for both streams: parseJSON fills it on the 1057 reply, the controls edit
	 * it in place, and Save serialises it whole.
	 */
	private JSONStructProtocal.IPCNetVideoEncodeCfg_st mIPCNetVideoEncodeCfg_st = mJSONStructProtocal.new IPCNetVideoEncodeCfg_st();
	
	/**
	 * Captured from the static instance when the activity is built; onDestroy unregisters the stub
	 * and clears this reference.
	 */
	private BridgeService mBridgeService = BridgeService.mSelf;
	/**
	 * Does no work itself: it packs the message type and JSON text into a Message, so parsing and
	 * view updates run in P2PMsgHandler on the thread that handler belongs to.
	 */
	private ServiceStub mServiceStub = new ServiceStub() {
		@Override
		public void onMessageRecieve(String did, int type, String status){
			Log.d(TAG, "msg:" + type);
			Bundle bd = new Bundle();
			Message message = P2PMsgHandler.obtainMessage();
			message.what = type;		
			bd.putString("json", status);
			message.setData(bd);		
			P2PMsgHandler.sendMessage(message);
		}		
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView. The next steps make the status
		// bar translucent and add a view of status-bar height in the top colour to the decor view,
		// so that colour shows behind the bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		ViewGroup decorView = (ViewGroup) window.getDecorView();
		view = new View(this);
		view.setLayoutParams(new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(this)));
		view.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
		decorView.addView(view);	
		getDataFromOther();
		setContentView(R.layout.img_encode_setting_layout);	
		initData();		
		initView();
		setListener();
		
		// The stub is registered before the request goes out so the reply has a receiver when it
		// arrives.
		mBridgeService.setServiceStub(mServiceStub);
		
		Cmds.IPCNetGetVideoEncodeSetting(mServiceStub, strDID);
	}
	
	/**
	 * Looks up the platform dimension "status_bar_height" by name and returns it in pixels; it is
	 * read twice, once for the log line.
	 */
	private static int getStatusBarHeight(Activity activity) {
	    Resources resources = activity.getResources();
	    int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
	    Log.e("TAG", resourceId + " -> " + resources.getDimensionPixelOffset(resourceId));
	    return resources.getDimensionPixelOffset(resourceId);
	}

	/**
	 * Reads the camera id and fetches its parameter bean; a null bean ends the activity with
	 * finish().
	 */
	private void getDataFromOther(){
		Intent itt = getIntent();
		
		strDID = itt.getStringExtra("cameraid");
		Log.i("info", "did:" + strDID);
		
		mCameraParamsBean = BridgeService.getCameraBean(strDID);
		if(mCameraParamsBean == null){
			//参数错误 返回
			finish();
		}
	}
	
	private void initView(){
		back = (ImageButton)findViewById(R.id.back);
		main_stream_btn = (Button)findViewById(R.id.main_stream_btn);
		sub_stream_btn = (Button)findViewById(R.id.sub_stream_btn);
		encoder_cb = (ComboBox)findViewById(R.id.encoder_cb);
		bitrate_control_cb = (ComboBox)findViewById(R.id.bitrate_control_cb);
		resolution_cb = (ComboBox)findViewById(R.id.resolution_cb);

		encode_seekbar = (SeekBar)findViewById(R.id.encode_seekbar);
		framerate_seekbar = (SeekBar)findViewById(R.id.framerate_seekbar);
		pic_quality_tv = (TextView)findViewById(R.id.pic_quality_tv);
		framerate_tv = (TextView)findViewById(R.id.framerate_tv);
		// Bitrate runs from 0 to 8192 in Kbit/s, as its label shows, and frame rate from 0 to 30.
		// Progress values are stored unchanged, so dragging to 2048 sets Bitrate to 2048.
		encode_seekbar.setMax(8192);
		framerate_seekbar.setMax(30);
		
		save_btn = (Button)findViewById(R.id.save_btn);
	}
	
	
	private void setListener(){
		back.setOnClickListener(this);
		save_btn.setOnClickListener(this);
		main_stream_btn.setOnClickListener(this);
		sub_stream_btn.setOnClickListener(this);
		findViewById(R.id.cancel_btn).setOnClickListener(this);
		
		// Position indexes the current stream's OpionEncode, the same array updateUIfromDevice
		// copied into the list, so position i stores the codec string shown at i. Choosing
		// ENC_MJPEG still stores it, but also shows a warning toast.
		encoder_cb.setListViewOnClickListener(new ComboBox.ListViewItemClickListener() {
			@Override
			public void onItemClick(int position) {
				mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].Encode = 
					mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].OpionEncode[position];
				if(mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].Encode.contentEquals("ENC_MJPEG")){
					Toast.makeText(SettingImgEncodeActivity.this, R.string.str_change_not_support, Toast.LENGTH_LONG).show();
				}
			}
		});
		
		// The position itself becomes RateCtrl, so 0 means VBR and 1 means CBR, the order
		// updateUIfromDevice lists them in.
		bitrate_control_cb.setListViewOnClickListener(new ComboBox.ListViewItemClickListener() {
			@Override
			public void onItemClick(int position) {
				mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].RateCtrl = position;
			}
		});
		
		// Copies width and height from the chosen option instead of storing an index;
		// updateUIfromDevice finds the index again by matching both values.
		resolution_cb.setListViewOnClickListener(new ComboBox.ListViewItemClickListener() {
			@Override
			public void onItemClick(int position) {
				mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].Height = mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].VideoResolutionOpt[position].Height;
				mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].Witdh = mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].VideoResolutionOpt[position].Witdh;
			}
		});
		
		// Fires for user drags and also for the setProgress calls in updateUIfromDevice; the
		// SeekBar keeps progress within 0..8192, and that value is what lands in Bitrate.
		encode_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				pic_quality_tv.setText(progress + "Kbit/s");
				mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].Bitrate = progress;
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}			
		});
		
		// Same pattern for the frame rate, within 0..30.
		framerate_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				framerate_tv.setText("" + progress);
				mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].FrameRate = progress;
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}			
		});
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
		case R.id.cancel_btn:
			finish();
			break;
		// Each stream button gives itself the filled style and the other the bordered one, sets
		// CurStreamIndex, and reloads every control from that stream. Edits already made to the
		// other stream stay in the config object and are sent on Save.
		case R.id.main_stream_btn:
			sub_stream_btn.setBackgroundResource(R.drawable.btn_rect_border);
			sub_stream_btn.setTextColor(getResources().getColor(R.color.color_top_bg));
			main_stream_btn.setBackgroundResource(R.drawable.btn_rect);
			main_stream_btn.setTextColor(getResources().getColor(R.color.white));
			CurStreamIndex = 0;
			updateUIfromDevice();
			break;
		case R.id.sub_stream_btn:
			sub_stream_btn.setBackgroundResource(R.drawable.btn_rect);
			sub_stream_btn.setTextColor(getResources().getColor(R.color.white));
			main_stream_btn.setBackgroundResource(R.drawable.btn_rect_border);
			main_stream_btn.setTextColor(getResources().getColor(R.color.color_top_bg));
			CurStreamIndex = 1;
			updateUIfromDevice();
			break;
		case R.id.save_btn:
			// Sends both streams' settings as one JSON string; the result comes back as message
			// 1055.
			Cmds.IPCNetSetVideoEncodeSetting(mServiceStub, strDID, mIPCNetVideoEncodeCfg_st.toJSONString());
		break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {	
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Unregisters the stub so later replies are no longer posted to this activity's handler;
		// nulling the field makes a second pass skip this block.
		if(mBridgeService != null){
			mBridgeService.removeServiceStub(mServiceStub);
			mBridgeService = null;
		}
	}
	
	private void initData(){	
		
	}
	
	/**
	 * Rebuilds every control from VideoEncode[CurStreamIndex]. The encoder list copies OpionEncode
	 * and selects the last entry equal to Encode, or 0 if none matches; for example, options
	 * [ENC_H264, ENC_MJPEG] with Encode ENC_MJPEG give cur_sel 1.
	 */
	private void updateUIfromDevice(){
		int cur_sel = 0;
		int res_sel = 0;		
		mEncoderList = new String[mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].OpionEncode.length];
		for(int i = 0;i < mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].OpionEncode.length;i++){
			mEncoderList[i] = mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].OpionEncode[i];
			Log.e(TAG, i + ":" + mEncoderList[i] + " cur:" + mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].Encode);
			if(mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].Encode.contentEquals(mEncoderList[i])){
				cur_sel = i;
			}
		}
		Log.d(TAG, "cur_sel:" + cur_sel);
		encoder_cb.setData(mEncoderList);
		encoder_cb.setCurPos(cur_sel);		
		
		// RateCtrl is used directly as the list position, so it is expected to be 0 or 1.
		mRateCtrl = new String[2];
		mRateCtrl[0] = "VBR";
		mRateCtrl[1] = "CBR";
		bitrate_control_cb.setData(mRateCtrl);
		bitrate_control_cb.setCurPos(mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].RateCtrl);
		
		// Each resolution is shown as width "x" height, and the option matching both current
		// dimensions is selected; for example, Witdh 1280 and Height 720 select the "1280x720"
		// entry.
		mResolutionList = new String[mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].VideoResolutionOptNum];
		for(int i = 0;i < mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].VideoResolutionOpt.length;i++){
			JSONStructProtocal.IPCNetVideoResolutionOpt_st mIPCNetVideoResolutionList = mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].VideoResolutionOpt[i];
			mResolutionList[i] = mIPCNetVideoResolutionList.Witdh + "x" + mIPCNetVideoResolutionList.Height;
			if(mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].Height == mIPCNetVideoResolutionList.Height
					&& mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].Witdh == mIPCNetVideoResolutionList.Witdh){
				res_sel = i;
			}
		}
		resolution_cb.setData(mResolutionList);
		resolution_cb.setCurPos(res_sel);
		// setProgress triggers the seek bar listeners, which write the same values back into the
		// current entry.
		pic_quality_tv.setText(mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].Bitrate + "Kbit/s");
		encode_seekbar.setProgress(mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].Bitrate);
		framerate_tv.setText("" + mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].FrameRate);
		framerate_seekbar.setProgress(mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].FrameRate);
	}
	
	/**
	 * Created with the activity, so it handles on the main thread the messages the stub posts.
	 * Text that does not parse as JSON is logged and dropped.
	 */
	private Handler P2PMsgHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			Bundle bd = msg.getData();
			int mtype = msg.what;
			String status = bd.getString("json");
			
			JSONObject jsonObj = null;
			try{
				jsonObj = new JSONObject(status);
			}catch (JSONException e2){
				e2.printStackTrace();
			}
			
			if(jsonObj == null){
				return;
			}	
			switch(mtype){
			case 1057: // video encode settings received
				Log.d(TAG, "Parse json");
				// The redraw runs only when parseJSON returns true; otherwise the controls keep
				// their earlier values.
				if(mIPCNetVideoEncodeCfg_st.parseJSON(jsonObj)){
					Log.d(TAG, "IPC_VIDEO_ENC_GET_RESP");
					updateUIfromDevice();
				}
				break;
			case 1055: // result of saving video encode settings
				try {
					// A ret of 0 means success and closes the screen, any other value leaves it
					// open for another try, and a missing ret lands in the catch.
					if(jsonObj.getInt("ret") == 0){
						Toast.makeText(getApplicationContext(), getString(R.string.setting_ok), Toast.LENGTH_LONG).show();
						finish();
					}else{
						Toast.makeText(getApplicationContext(), getString(R.string.setting_failed), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), getString(R.string.unknow_error), Toast.LENGTH_LONG).show();
				}
			default :
				break;
			}
		}
	};
}
