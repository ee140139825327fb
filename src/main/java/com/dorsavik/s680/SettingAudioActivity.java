/*
 * Lets the user view and change the audio settings of one camera, which is identified by the
 * "cameraid" Intent extra. onCreate shows a spinner, registers mServiceStub with the bridge
 * service and requests the current audio configuration. Replies arrive in onMessageRecieve and are
 * handed to P2PMsgHandler, where event 1061 fills mIPCNetAudioCfg_st and updateAudioUI copies it
 * into the widgets. Toggles, seek bars and drop-down lists then edit that same struct in place,
 * and the OK button sends the whole struct back as JSON. Event 1059 reports the outcome with a
 * toast and closes the screen.
 */
package com.dorsavik.s680;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the buttons and for the rows that open lists. It is also the
 * touch listener of the scroll view, so scrolling closes any open drop-down list.
 */
public class SettingAudioActivity extends Activity implements View.OnClickListener,View.OnTouchListener{
	private static String TAG = "SettingDateActivity";
	/**
	 * Camera id read from the "cameraid" extra; each Cmds request is addressed with it.
	 */
	private String strDID;
	private String cameraName;

	private Button btnOk;
	private ImageButton btnCancel;
	private TextView tvCameraName;
	
	private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
	/**
	 * The one in-memory copy of the camera's audio configuration: the 1061 reply fills it, the
	 * widgets edit it and OK serializes it. It is an inner-class instance, so it needs the
	 * enclosing mJSONStructProtocal object to be built.
	 */
	private JSONStructProtocal.IPCNetAudioCfg_st mIPCNetAudioCfg_st = mJSONStructProtocal.new IPCNetAudioCfg_st();
	/**
	 * Read by runnable; while it is false, the timeout closes the spinner.
	 */
	private boolean successFlag;
	
	private final int FAIL = 0;
	private final int SUCCESS = 1;
	private final int PARAMS = 3;
	/**
	 * Delay in milliseconds before runnable closes the loading spinner.
	 */
	private final int TIMEOUT = 3000;
	private ProgressDialog progressDialog;
	/**
	 * Read from a static field when the activity object is built. onCreate calls it directly, so
	 * the bridge service instance has to be set before this screen opens.
	 */
	private BridgeService mBridgeService = BridgeService.mSelf;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Intent extras are read first, so strDID and cameraName are set before the request and
		// the title use them.
		getDataFromOther();
		
		// requestWindowFeature has to run before setContentView, which Android otherwise rejects.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		 Window window = getWindow();
		 //透明状态栏
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		// A plain view with the system status bar's height is added to the decor view and painted
		// with the top bar colour. This colours the strip behind the translucent status bar.
		ViewGroup contentView = (ViewGroup) window.getDecorView();
		
		View statusBarView = new View(this);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(this));
		statusBarView.setLayoutParams(layoutParams);
		statusBarView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
		contentView.addView(statusBarView);
		
		
		setContentView(R.layout.setting_audio);
		// The spinner stays up until the 1061 reply arrives or TIMEOUT passes.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.date_get_params));
		progressDialog.show();
		mHandler.postDelayed(runnable, TIMEOUT);
		
		// findView must run before setListener, which dereferences the widget fields that findView
		// assigns.
		findView();
		setListener();
		
		// The stub is registered with the bridge service before the request is sent; onDestroy
		// hands it back.
		mBridgeService.setServiceStub(mServiceStub);
		Cmds.IPCNetGetAudioCfg(mServiceStub, strDID);
		tvCameraName.setText(cameraName + "  " +getResources().getString(R.string.setting_audio));
	}
	
	
	
	  /**
	   * Looks up the platform dimension resource "status_bar_height" by name and returns it in
	   * pixels, logging the value as well.
	   */
	  private static int getStatusBarHeight(Activity mActivity) {  
	        // 获取状态栏高度的资源id  
	        Resources rs = mActivity.getResources();
	        int resourceId = rs.getIdentifier("status_bar_height", "dimen", "android");  
	        Log.e("TAG", resourceId+" -> "+rs.getDimensionPixelOffset(resourceId));  
	        return rs.getDimensionPixelOffset(resourceId);
	    }
	
	private void getDataFromOther(){
		Intent infoIntent = getIntent();
		strDID = infoIntent.getStringExtra("cameraid");
		cameraName = infoIntent.getStringExtra("camera_name");
	}
	
	private void setListener() {
		btnOk.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		
		input_mute_btn.setOnClickListener(this);
		
		// Consuming the back key stops the user from dismissing the loading spinner; other keys
		// fall through.
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if( keyCode == KeyEvent.KEYCODE_BACK ){
					return true;
				}else{
					return false;
				}
			}
		});
		
		findViewById(R.id.andio_encode_lay).setOnClickListener(this);

		// While dragging, the label follows the thumb. The value is written into AudioInCfg.Vol
		// only on release, on the 0 to 100 scale set in findView.
		input_vol_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {
				int progress = seekBar.getProgress();
				mIPCNetAudioCfg_st.AudioInCfg.Vol = progress;
				input_vol_tv.setText(""+progress);
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				input_vol_tv.setText(""+progress);
			}
		});
		
		findViewById(R.id.audio_channel_lay).setOnClickListener(this);
		
		findViewById(R.id.audio_sample_rate_lay).setOnClickListener(this);
		
		// The bar counts whole thousands above BitrateMin. During a drag the label shows the raw
		// step count. On release, Bitrate becomes BitrateMin + progress*1000: BitrateMin 8000 and
		// progress 24 give 32000, shown as "32Kbps". If BitrateMax is not above BitrateMin, the
		// release leaves Bitrate unchanged.
		bitrate_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {
				int progress = seekBar.getProgress();
				if (mIPCNetAudioCfg_st.AudioInCfg.BitrateMax > mIPCNetAudioCfg_st.AudioInCfg.BitrateMin) {
					mIPCNetAudioCfg_st.AudioInCfg.Bitrate = mIPCNetAudioCfg_st.AudioInCfg.BitrateMin+progress*1000;
					bitrate_tv.setText(mIPCNetAudioCfg_st.AudioInCfg.Bitrate/1000+"Kbps");
				}
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				bitrate_tv.setText(""+progress);
			}
		});
		
		// Same pattern as the input volume: the label updates live while dragging, and
		// AudioOutCfg.Vol is set on release.
		audio_output_vol_seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {
				int progress = seekBar.getProgress();
				mIPCNetAudioCfg_st.AudioOutCfg.Vol = progress;
				output_vol_tv.setText(""+progress);
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				output_vol_tv.setText(""+progress);
			}
		});
		
		findViewById(R.id.audio_decode_lay).setOnClickListener(this);
		
		audio_aec_enable_btn.setOnClickListener(this);
		
		audio_output_mute_btn.setOnClickListener(this);
		
		// Touches on the scroll view go to onTouch, which closes an open drop-down list.
		scrollView.setOnTouchListener(this);
		
		// The cancel view and back_btn both finish without sending anything, so unsent edits are
		// dropped.
		findViewById(R.id.cancel).setOnClickListener(this);
	}
	private TextView input_vol_tv ;
	private SeekBar input_vol_sb;
	private SeekBar bitrate_sb;
	private SeekBar audio_output_vol_seek;
	private TextView andio_encode_tv;
	private Button input_mute_btn;
	private TextView audio_channel_tv;
	private TextView audio_sample_rate_tv;
	private TextView bitrate_tv;
	private TextView output_vol_tv;
	private TextView audio_decode_tv;
	private Button audio_aec_enable_btn;
	private Button audio_output_mute_btn;
	private ScrollView scrollView;
	private void findView() {
		btnOk = (Button) findViewById(R.id.ok_btn);
		btnCancel = (ImageButton) findViewById(R.id.back_btn);
		tvCameraName = (TextView) findViewById(R.id.tv_camera_setting);
		
		input_mute_btn = (Button) findViewById(R.id.input_mute_btn);
		audio_output_mute_btn = (Button) findViewById(R.id.audio_output_mute_btn);
		andio_encode_tv = (TextView) findViewById(R.id.andio_encode_tv);
		
		input_vol_sb = (SeekBar) findViewById(R.id.input_vol_sb);
		input_vol_sb.setMax(100);
		
		input_vol_tv = (TextView) findViewById(R.id.input_vol_tv);
		audio_channel_tv = (TextView) findViewById(R.id.audio_channel_tv);
		audio_sample_rate_tv = (TextView) findViewById(R.id.audio_sample_rate_tv);
		
		bitrate_sb = (SeekBar) findViewById(R.id.bitrate_sb);
		// Starting range only; updateAudioUI replaces the maximum using the camera's bitrate
		// limits.
		bitrate_sb.setMax(256);
		
		bitrate_tv = (TextView) findViewById(R.id.bitrate_tv);
		output_vol_tv = (TextView) findViewById(R.id.output_vol_tv);
		
		audio_output_vol_seek = (SeekBar) findViewById(R.id.audio_output_vol_seek);
		audio_output_vol_seek.setMax(100);
		
		audio_decode_tv = (TextView) findViewById(R.id.audio_decode_tv);
		audio_aec_enable_btn = (Button) findViewById(R.id.audio_aec_enable_btn);
		
		scrollView = (ScrollView) findViewById(R.id.scrollView);
	}
	
	//========================================声明变量===========
	private PopupWindow popWindow = null;
	/**
	 * Holds the row handler of the list currently shown; showListPopWindow replaces it, and a row
	 * click clears it.
	 */
	private AdapterView.OnItemClickListener onListListener = null;
	//================================================
	public void onClick(View v) {
		int id = v.getId();
		int len = 0;
		List<String> list = null;
		switch (id) {
		case R.id.input_mute_btn:
			mIPCNetAudioCfg_st.AudioInCfg.Mute = !mIPCNetAudioCfg_st.AudioInCfg.Mute;
			input_mute_btn.setBackgroundResource(mIPCNetAudioCfg_st.AudioInCfg.Mute?R.drawable.btn_enable:R.drawable.btn_disable);
			break;
		case R.id.audio_decode_lay:
			if (mIPCNetAudioCfg_st.AudioOutCfg.DecList != null && mIPCNetAudioCfg_st.AudioOutCfg.DecList.length > 0) {
				list = new ArrayList<String>();
				len = mIPCNetAudioCfg_st.AudioOutCfg.DecList.length;
				for (int i = 0; i < len; i++) {
					list.add(mIPCNetAudioCfg_st.AudioOutCfg.DecList[i]);
				}
			}
			// The row handler re-checks DecList and the position, so clicking the "not supported"
			// placeholder at position 0 changes nothing.
			showListPopWindow(v, list,new AdapterView.OnItemClickListener() {
				
		        public void onItemClick(AdapterView<?> parent, View view, int position,
		                long id) {
		        	if ( mIPCNetAudioCfg_st.AudioOutCfg.DecList != null && position < mIPCNetAudioCfg_st.AudioOutCfg.DecList.length) {
		        		mIPCNetAudioCfg_st.AudioOutCfg.Dec = mIPCNetAudioCfg_st.AudioOutCfg.DecList[position];
		        		audio_decode_tv.setText(mIPCNetAudioCfg_st.AudioOutCfg.Dec);
		        	}
		        }
		    });
			break;
			
		case R.id.audio_aec_enable_btn:
			mIPCNetAudioCfg_st.AecEnable = !mIPCNetAudioCfg_st.AecEnable;
			audio_aec_enable_btn.setBackgroundResource(mIPCNetAudioCfg_st.AecEnable?R.drawable.btn_enable:R.drawable.btn_disable);
			break;
		case R.id.audio_output_mute_btn:
			mIPCNetAudioCfg_st.AudioOutCfg.Mute = !mIPCNetAudioCfg_st.AudioOutCfg.Mute;
			audio_output_mute_btn.setBackgroundResource(mIPCNetAudioCfg_st.AudioOutCfg.Mute?R.drawable.btn_enable:R.drawable.btn_disable);
			break;
		case R.id.ok_btn:
			// Sends the whole struct, whether edited or not; the 1059 reply then closes the
			// screen.
			Cmds.IPCNetSetAudioCfg(mServiceStub, strDID, mIPCNetAudioCfg_st.toJSONString());
			break;

		case R.id.cancel:
		case R.id.back_btn:
			finish();
			break;
		case R.id.audio_sample_rate_lay:
			if (mIPCNetAudioCfg_st.AudioInCfg.SampleFreqList != null && mIPCNetAudioCfg_st.AudioInCfg.SampleFreqList.length > 0 ) {
				list = new ArrayList<String>();
				len = mIPCNetAudioCfg_st.AudioInCfg.SampleFreqList.length;
				for (int i = 0; i < len; i++) {
					list.add("" + mIPCNetAudioCfg_st.AudioInCfg.SampleFreqList[i]);
				}
			}
			
			showListPopWindow(v, list,new AdapterView.OnItemClickListener() {
				
		        public void onItemClick(AdapterView<?> parent, View view, int position,
		                long id) {
		        	if ( mIPCNetAudioCfg_st.AudioInCfg.SampleFreqList != null && position < mIPCNetAudioCfg_st.AudioInCfg.SampleFreqList.length) {
		        		mIPCNetAudioCfg_st.AudioInCfg.SampleFreq = mIPCNetAudioCfg_st.AudioInCfg.SampleFreqList[position];
		        		audio_sample_rate_tv.setText(""+mIPCNetAudioCfg_st.AudioInCfg.SampleFreq);
		        	}
		        }
		    });
			break;
		// A channel list is built only when ChnlMax is above 1; otherwise the placeholder row is
		// shown.
		case R.id.audio_channel_lay:
				if (mIPCNetAudioCfg_st.AudioInCfg.ChnlMax > 1) {
					list = new ArrayList<String>();
					len = mIPCNetAudioCfg_st.AudioInCfg.ChnlMax;
					// The loop starts at 1 and runs up to ChnlMax, so ChnlMax 3 lists three
					// entries, mono, stereo and 3 channels.
					for (int i = 1; i <= len; i++) {
						if (i == 1) {
							list.add(getResources().getString(R.string.str_audio_mono));
						}else if( i== 2){
							list.add(getResources().getString(R.string.str_audio_stereo));
						}else{
							list.add(i+getResources().getString(R.string.str_audio_channel));
						}
					}
				}
			
			showListPopWindow(v, list,new AdapterView.OnItemClickListener() {
				
		        public void onItemClick(AdapterView<?> parent, View view, int position,
		                long id) {
		        	if ( mIPCNetAudioCfg_st.AudioInCfg.ChnlMax > 1 && position < mIPCNetAudioCfg_st.AudioInCfg.ChnlMax) {
		        		Log.d(TAG, "position:"+position);
		        		// Rows are numbered from 1, so position 0 becomes a channel count of 1
		        		// (mono) and position 2 becomes 3 channels.
		        		mIPCNetAudioCfg_st.AudioInCfg.Chnl = position+1;
		        		if( mIPCNetAudioCfg_st.AudioInCfg.Chnl == 1){
		        			audio_channel_tv.setText(R.string.str_audio_mono);
		        		}else if ( mIPCNetAudioCfg_st.AudioInCfg.Chnl == 2) {
		        			audio_channel_tv.setText(R.string.str_audio_stereo);
						}else{
							audio_channel_tv.setText(mIPCNetAudioCfg_st.AudioInCfg.Chnl+getResources().getString(R.string.str_audio_channel));
						}
		        	}
		        }
		    });
			break;
		case R.id.andio_encode_lay:
			// Encoder choices come from EncList, with the same null and placeholder handling as
			// the decoder list.
			if (mIPCNetAudioCfg_st.AudioInCfg.EncList != null && mIPCNetAudioCfg_st.AudioInCfg.EncList.length > 0 ) {
				list = new ArrayList<String>();
				len = mIPCNetAudioCfg_st.AudioInCfg.EncList.length;
				for (int i = 0; i < len; i++) {
					list.add(mIPCNetAudioCfg_st.AudioInCfg.EncList[i]);
				}
			}
			showListPopWindow(v, list,new AdapterView.OnItemClickListener() {
				
		        public void onItemClick(AdapterView<?> parent, View view, int position,
		                long id) {
		        	if ( mIPCNetAudioCfg_st.AudioInCfg.EncList != null && position < mIPCNetAudioCfg_st.AudioInCfg.EncList.length) {
		        		mIPCNetAudioCfg_st.AudioInCfg.Enc = mIPCNetAudioCfg_st.AudioInCfg.EncList[position];
		        		andio_encode_tv.setText(mIPCNetAudioCfg_st.AudioInCfg.Enc);
		        	}
		        }
		    });
			break;
		default:
			break;
		}
	}
	
	/**
	 * Copies the struct's current values into the widgets and is called after each 1061 reply.
	 * Setting a seek bar's progress here also fires its onProgressChanged, which only rewrites the
	 * label.
	 */
	private void updateAudioUI(){
		//AudioInCfg 输入
		//vol 音量
		input_vol_tv.setText(mIPCNetAudioCfg_st.AudioInCfg.Vol+"");
		input_vol_sb.setProgress(mIPCNetAudioCfg_st.AudioInCfg.Vol);
		//编码
		andio_encode_tv.setText(mIPCNetAudioCfg_st.AudioInCfg.Enc);
		//声道数
		if( mIPCNetAudioCfg_st.AudioInCfg.Chnl == 1){
			audio_channel_tv.setText(R.string.str_audio_mono);
		}else if ( mIPCNetAudioCfg_st.AudioInCfg.Chnl == 2) {
			audio_channel_tv.setText(R.string.str_audio_stereo);
		}else{
			audio_channel_tv.setText(mIPCNetAudioCfg_st.AudioInCfg.Chnl+getResources().getString(R.string.str_audio_channel));
		}
		//采样率
		audio_sample_rate_tv.setText(mIPCNetAudioCfg_st.AudioInCfg.SampleFreq+"");
		//静音
		input_mute_btn.setBackgroundResource(mIPCNetAudioCfg_st.AudioInCfg.Mute?R.drawable.btn_enable:R.drawable.btn_disable);
		
		//比特率
		if (mIPCNetAudioCfg_st.AudioInCfg.BitrateMax > mIPCNetAudioCfg_st.AudioInCfg.BitrateMin) {
			// The bitrate bar range is rescaled to thousands: min 8000 and max 64000 give a
			// maximum of 56, and a Bitrate of 32000 gives progress 24. When max is not above min,
			// the bar gets a range of 0.
			int temp = (mIPCNetAudioCfg_st.AudioInCfg.BitrateMax-mIPCNetAudioCfg_st.AudioInCfg.BitrateMin);
			bitrate_sb.setMax(temp/1000);
			bitrate_sb.setProgress((mIPCNetAudioCfg_st.AudioInCfg.Bitrate-mIPCNetAudioCfg_st.AudioInCfg.BitrateMin)/1000);
		}else {
			bitrate_sb.setMax(0);
		}
		// Integer division drops the remainder, so a Bitrate of 32500 shows as "32Kbps".
		bitrate_tv.setText(mIPCNetAudioCfg_st.AudioInCfg.Bitrate/1000+"Kbps");
		
		//AudioOutCfg 输出
		//按钮
		audio_output_mute_btn.setBackgroundResource(mIPCNetAudioCfg_st.AudioOutCfg.Mute?R.drawable.btn_enable:R.drawable.btn_disable);
		//seekBar
		audio_output_vol_seek.setProgress(mIPCNetAudioCfg_st.AudioOutCfg.Vol);
		//vol tv
		output_vol_tv.setText(mIPCNetAudioCfg_st.AudioOutCfg.Vol+"");
		
		//解码
		audio_decode_tv.setText(mIPCNetAudioCfg_st.AudioOutCfg.Dec);
		audio_aec_enable_btn.setBackgroundResource(mIPCNetAudioCfg_st.AecEnable?R.drawable.btn_enable:R.drawable.btn_disable);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Passes mServiceStub to the bridge service's unbindSetNull on teardown, pairing the
		// setServiceStub call in onCreate.
		mBridgeService.unbindSetNull(mServiceStub);
	}

	/**
	 * Timeout fallback posted from onCreate. After TIMEOUT it closes the spinner if successFlag is
	 * still false, so the screen becomes usable even without a reply.
	 */
	private Runnable runnable = new Runnable() {
		
		public void run() {
			if (successFlag == false) {
				progressDialog.dismiss();
			}
		}
	};
	
	/**
	 * The String version uses a short toast; the resource-id version below uses a long one.
	 */
	public void showToast(String content){
		Toast.makeText(SettingAudioActivity.this, content, Toast.LENGTH_SHORT).show();
	}
	public void showToast(int content){
		Toast.makeText(SettingAudioActivity.this, getResources().getString(content), Toast.LENGTH_LONG).show();
	}
	/**
	 * Shows a toast for FAIL, and a toast followed by finish for SUCCESS. onCreate also posts
	 * runnable through this handler.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FAIL:
				showToast(R.string.date_setting_failed);
				break;
			case SUCCESS:
				showToast(R.string.date_setting_success);

				finish();
				break;
			}
		}
	};
	
	/**
	 * Only one drop-down list exists at a time: any open one is dismissed and forgotten before the
	 * new one is built. A null list becomes one "not supported" row. The inner click listener
	 * forwards to the caller's listener, then dismisses the popup and clears both fields. The
	 * popup is anchored under v and shifted 300 pixels left.
	 */
	@SuppressWarnings("deprecation")
	private void showListPopWindow(View v,List<String> list,AdapterView.OnItemClickListener listener){

		if( popWindow != null){
			if( popWindow.isShowing() && popWindow != null ){
					popWindow.dismiss();
			}
			popWindow = null;
			onListListener = null;
		}

		LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.rectangle_list_popwindow, null);
		ListView lv = (ListView) layout.findViewById(R.id.item_lv);
		if (list == null) {
			list = new ArrayList<String>();
			list.add(getResources().getString(R.string.str_change_not_support));
		}
		onListListener = listener;
		lv.setAdapter(new ArrayAdapter<String>(this, R.layout.alarm_preset_text_view_item,list));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
	        public void onItemClick(AdapterView<?> parent, View view, int position,
	                long id) {
	        	if (onListListener != null) {
	        		onListListener.onItemClick(parent, view, position, id);
				}
	        	popWindow.dismiss();
				popWindow = null;
				onListListener = null;
	        }
	    });

		popWindow = new PopupWindow(layout,LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		popWindow.showAsDropDown(v,-300,0);

	}

	/**
	 * Returns false so the scroll view still handles the touch after the popup is closed.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if (popWindow !=null&&popWindow.isShowing()) {
			popWindow.dismiss();
		}
		return false;
	}
	
	/**
	 * Forwards each event and its JSON text, under the key "json", to P2PMsgHandler. Parsing and
	 * widget updates then run on that Handler's looper thread, the one that created the activity.
	 */
	private  ServiceStub mServiceStub = new ServiceStub() {

		public void onMessageRecieve(String did, int event, String msgContent) {
			Log.d(TAG, "msg:"+event);
			Bundle b = new Bundle();
			
			Message msg = P2PMsgHandler.obtainMessage();

			msg.what = event;
			b.putString("json", msgContent);
			msg.setData(b);
			P2PMsgHandler.sendMessage(msg);
		}
		
	};
	/**
	 * Text that fails to parse as JSON is logged and the message is dropped. Event 1061 replaces
	 * the struct's values, closes the spinner and refreshes the widgets. Event 1059 reads "ret",
	 * where 0 means success, and closes the screen after the toast. Other events are ignored.
	 */
	private Handler P2PMsgHandler = new Handler(){
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			int key = msg.what;
			String jsonString = b.getString("json");
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(jsonString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (jsonObject == null) {
				return;
			}
			switch (key) {
			case 1061:					//音频配置
				mIPCNetAudioCfg_st.parseJSON(jsonObject);
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				updateAudioUI();
				break;
			case 1059:		// set audio config result
				try {
					if( jsonObject.getInt("ret") == 0 ){
						showToast(R.string.str_set_audio_success);
					}else{
						showToast(R.string.str_set_audio_failed);
					}
					// Reached for any readable "ret", so a failed save also closes the screen; a
					// missing "ret" skips finish and shows a generic error instead.
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
					showToast(R.string.unknow_error);
				}
				break;
			default:
				break;
			}
		};
	};
}
