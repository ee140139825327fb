/*
 * Lists the recordings stored on a remote camera and lets the user browse folders, search a date
 * and time range, play, download, delete or inspect a file. onCreate sends a configuration
 * request, and each reply comes back through mServiceStub, which reposts it to P2PMsgHandler. That
 * handler sets the root folder, reads the entry count, then requests entries 15 at a time into a
 * FileItem tree shown by mAdapter. A date search turns the range into one window per day and walks
 * them in turn through the same paging loop, using mSearchDir as a folder. Download chunks and
 * transfer progress are posted to mHandler so the screen is updated on the activity's thread.
 */
package com.dorsavik.s680;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import fenzhi.nativecaller.NativeCaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import object.p2pipcam.adapter.RemoteFileListAdapter;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.FileItem;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.dialog.MessageDialog;
import object.p2pipcam.dialog.RemoteMediaFileDialog;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.ServiceStub;
import object.p2pipcam.utils.TransferFileProgressCallbackInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own list-item, button and transfer-progress listener, so onItemClick, onClick and
 * TransferFileProgressCallback are where user taps and transfer updates enter.
 */
public class RemoteVideoListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener,TransferFileProgressCallbackInterface {
	private final String TAG = "RemoteVideoListActivity";

	private ImageButton btnBack;
	private TextView editDateBegin;
	private TextView editDateEnd;
	private TextView editTimeBegin;
	private TextView editTimeEnd;
	private TextView tvTitle;
	private String strName;
	private String strDID;
	private RemoteFileListAdapter mAdapter;
	private Button refresh_btn;
	private Button up_dir_btn;
	private ImageButton search_btn;
	private ImageButton storage_setting_btn;
	private TextView file_count_tv;
	private TextView tvNoVideo;
	private ListView mListView;
	// 弹出窗口对象
	private RemoteMediaFileDialog dialog3;
	/**
	 * Captured when the activity is constructed; every command, callback registration and media
	 * record goes through this service instance.
	 */
	private BridgeService mBridgeService = BridgeService.mSelf;
	private long startTime = 0;
	private long endTime = 0;
	/**
	 * Entries still to request for the folder being listed. The count reply sets it,
	 * getPageFileList reduces it, and an empty page zeroes it.
	 */
	private int mRequestNeededCount = 0;
	/**
	 * Index of the next ListPageBean day window to search. Search and refresh reset it to 0 and
	 * then take window 0 right away.
	 */
	private int mCurListPageBeanSearchIndex = 0;
	private int mSensorIndex = 0;
	private int mRecType = 0;
	/**
	 * Root of the cached folder tree; its children and their children hold the listings already
	 * fetched, so going back up needs no new request.
	 */
	private FileItem mRootDir;
	private FileItem mCurrentDir;
	/**
	 * A reusable folder for search results whose name and path are rewritten to each day window in
	 * turn; mCurrentDir == mSearchDir is how the handlers detect search mode.
	 */
	private FileItem mSearchDir;
	/**
	 * One entry per day in the search range, each holding that day's folder path and an HHMMSS
	 * window; filled by the initListPageBean* methods.
	 */
	private ArrayList<ListPageBean> mListPageBean;
	private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
	private JSONStructProtocal.IPCNetRecordGetCfg_st mIPCNetRecordGetCfg_st = mJSONStructProtocal.new IPCNetRecordGetCfg_st();
	private JSONStructProtocal.IPCNetRecordCfg2_st mIPCNetRecordCfg_st = mJSONStructProtocal.new IPCNetRecordCfg2_st();
	private CameraParamsBean mCameraParamsBean;
	/**
	 * Copies each reply into a Message whose what is the reply code and whose bundle key "json"
	 * holds the body, so parsing and view updates run on P2PMsgHandler's thread rather than the
	 * caller's.
	 */
	private ServiceStub mServiceStub =new ServiceStub() {
		@Override
		public void onMessageRecieve(String did, int msg, String jsonstr) {
			Log.d(TAG,"msg:"+msg);
			Bundle b = new Bundle();
			Message m = P2PMsgHandler.obtainMessage();
			m.what = msg;
			b.putString("json", jsonstr);
			m.setData(b);
			P2PMsgHandler.sendMessage(m);
		}
	};
	public View loadMoreView;
	private Button loadMoreButton;
	private ProgressBar disk_capacity_info_pb;
	private TextView disk_capacity_tv;
	/**
	 * Adapter position of the last tapped item; the delete reply removes the row at this position,
	 * so it must still point at the file the delete was sent for.
	 */
	private int mOperatePosition = -1;
	/**
	 * Pads to two digits, used to format a duration as hh:mm:ss.
	 */
	private DecimalFormat df = new DecimalFormat("00");
	private ProgressDialog progressDialog;
	private int fileTFCount = 0;
	// 当前显示的是第几页的数据
	private int getCurrentPageIndex = 0;
	private boolean isViewMore = false;
	private int TotalPageSize = 0;
	private ProgressDialog cfgProgressDialog;
	/**
	 * Running byte count of the current download, used only to work out the percentage shown in
	 * cfgProgressDialog.
	 */
	private int videoDataLen=0;
	/**
	 * Chunks are written only while this stream is non-null; the zero-length end chunk closes it
	 * and sets it back to null.
	 */
	private FileOutputStream outStream;
	private String videopath;
	private String strDate;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 1:
				loadMoreView.setVisibility(View.VISIBLE);
				break;
			case 2:
				Bundle data = msg.getData();
				byte[] file = (byte[])msg.obj;
				int filelen = data.getInt("len");
				// Added before the percentage is worked out so the current chunk counts; for
				// example 512000 bytes of a 1024000 maximum gives 0.5, shown as 50%.
				videoDataLen+=filelen;
				Log.d(TAG,"uuid:"+data.getString("uuid")+" len:"+filelen);
				if(outStream!=null){
					float progf=(float)videoDataLen/(float)cfgProgressDialog.getMax();
					int progi=(int)(progf*100);
					cfgProgressDialog.setMessage(getResources().getString(R.string.downloadprogress)+":"+progi+"%");
					Log.d(TAG,"progf:"+progf+" progi:"+progi+" videoDataLen:"+videoDataLen+" filelen:"+cfgProgressDialog.getMax());
					// A chunk of length 0 marks the end of the download and triggers closing the
					// file and the completion steps below.
					if(filelen!=0){
						try {
							outStream.write(file);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}else{
						try {
							outStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						outStream=null;
						cfgProgressDialog.dismiss();
						showToast(R.string.download_completed);
						// The file is recorded with the service while videopath still holds its
						// location. The broadcast then tells receivers that this camera's local
						// media has changed.
						mBridgeService.createVideoOrPic(strDID,"video",videopath,strDate);
						videopath = null;
						Intent intent = new Intent("camera_media_change");
						intent.putExtra("cameraid", strDID);
						sendBroadcast(intent);
					}
				}

				break;
			case 3:
				Bundle bd = msg.getData();
				String path = bd.getString("path");
				int progress = bd.getInt("progress", 0);
				int transferedSize = bd.getInt("transferedSize", 0);
				// Finds the row by the local path set when its download began. Progress 100 sets
				// status 2, which the download option later reports as already downloaded.
				FileItem fi = mAdapter.getFileItemByDownloadingPath(path);
				if(fi!=null){
					fi.progress = progress;
					if(progress == 100){
						fi.isDownloadStatus = 2;
					}
					mAdapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Offset sent as "s" in the next page request; getPageFileList advances it by each page size
	 * and the count reply resets it to 0.
	 */
	private int mNextStartIndex = 0;
	/**
	 * Equals the 15-entry page size that getPageFileList requests.
	 */
	private final int REQ_NUM_MAX = 15;


	private Handler P2PMsgHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			int what = msg.what;
			String jsonstr = b.getString("json");
			JSONObject JsonObj = null;
			try {
				JsonObj = new JSONObject(jsonstr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A body that fails to parse leaves JsonObj null, and the reply is dropped without
			// touching any state.
			if(JsonObj==null)
				return;
			Log.d(TAG , "---->msg:"+what);
			switch (what) {

				case 1073:{
					// Only a parsed configuration is acted on. The device's disk path becomes the
					// root name and path if the activity was opened without one, and it is always
					// stored in the camera bean as the storage root.
					if(mIPCNetRecordCfg_st.parseJSON(JsonObj)){
						if(mRootDir.path == null || mRootDir.path.length() <=0){
							mRootDir.name = mRootDir.path = mIPCNetRecordCfg_st.DiskInfo.Path;
						}
						mCameraParamsBean.mStorageRootDir = mIPCNetRecordCfg_st.DiskInfo.Path;
						mCurrentDir = mRootDir;
						mAdapter.setRootDir(mCameraParamsBean.mStorageRootDir);
						Log.d(TAG , "Change Storage RootDir To:"+mRootDir.path);
						// Lists the root for the whole day; times are HHMMSS numbers, so 240000
						// sits past 235959 and the window 0 to 240000 covers every second.
						Cmds.ListRemoteDirInfo(mServiceStub, strDID, mRootDir.path,
								mSensorIndex, 1, 0, 240000);
					}
				}break;

				case 1075:{
					try {
						JSONObject listInfo = JsonObj.getJSONObject("li");
						if( listInfo != null ) {
							int listNum = listInfo.getInt("n");
							int listType = listInfo.getInt("t");
							long listStart = listInfo.getInt("u");
							Log.i("Json", listInfo.toString());
							Log.d(TAG, "Total:" + listNum);
							// The total becomes the number still to fetch, and paging restarts at
							// offset 0 for this folder or day window.
							mRequestNeededCount = listNum;
							mNextStartIndex = 0;
							// In search mode the count adds what earlier day windows already
							// found. For example, 12 files from day one plus 5 reported for day
							// two shows 17.
							if (mSearchDir == mCurrentDir) {
								setFileCount(mCurrentDir.list.size() + mRequestNeededCount);
							} else {
								setFileCount(mRequestNeededCount);
							}
							// Starts the paging loop that 1077 replies keep going until
							// mRequestNeededCount reaches 0.
							getPageFileList(mCurrentDir.path);
							setDiskInfo(mIPCNetRecordCfg_st.DiskInfo.Total,
									mIPCNetRecordCfg_st.DiskInfo.Free);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}break;

				case 1079:{
					try {
						final int ret = JsonObj.getInt("ret");
						Log.d(TAG , "JIANLE_NETWORK_WIFI_SET_RESP:"+ret);
						// Any operation reply ends the spinner shown for it, whatever ret holds.
						if(progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						JSONObject rfop = JsonObj.getJSONObject("rfop");
						int op = rfop.getInt("op");
						// Op 14 is the code showDeletDialog sends, so a reply for it removes the
						// row at mOperatePosition and confirms with a toast.
						if ( op == 14 ){
							if( mOperatePosition >= 0 ){
								mAdapter.delFileItem(mOperatePosition);
								showToast(R.string.str_operate_delete_success);
							}
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}break;

				case 1077:
					 {
						try {
							JSONObject dir = JsonObj.getJSONObject("dir");
							if( dir != null ) {
								JSONArray subJson = dir.getJSONArray("l");
								// An empty page zeroes the remaining count, so the next
								// getPageFileList call stops paging this folder rather than asking
								// again.
								if (subJson.length() == 0) {
									mRequestNeededCount = 0;
								}
								Log.i("Json", "list:" + subJson.length());
								String dirname = dir.getString("n");
								FileItem destf;
								// In search mode every page goes into mSearchDir. Otherwise the
								// reply's folder name picks the current folder, or the tree under
								// mRootDir is searched by path.
								if(mSearchDir == mCurrentDir){
									destf = mCurrentDir;
								}else {
									if (mCurrentDir.name.contentEquals(dirname)) {
										destf = mCurrentDir;
									} else {
										destf = getFileItemByPath(mRootDir, dirname);
									}
									// A reply for a folder not found in the tree is dropped, and
									// the remaining pages are not requested.
									if (destf == null) {
										return ;
									}
								}
								Log.e(TAG , "path:"+mCurrentDir.name);
								for (int i = 0; i < subJson.length(); i++) {
									JSONObject myJsonObject = subJson.getJSONObject(i);
									int dir_type = myJsonObject.getInt("t");
									String name = myJsonObject.getString("n");
									long size = 0;
									// Entries of type 4 are treated as folders elsewhere in this
									// class and get no size; every other type has its size split
									// into low and high 32-bit halves.
									if (dir_type != 4) {
										int sizelow = myJsonObject.getInt("sl");
										long sizehigh = myJsonObject.getInt("sh");
										// The low half is masked so its sign does not spread. For
										// example sh=1, sl=-1 gives 4294967296 | 4294967295 =
										// 8589934591.
										size = (long) (sizehigh << 32) | ((long) sizelow & 0xFFFFFFFFL);
									}
									Log.d(TAG , "type:" + dir_type + " name:" + name);
									FileItem dstfi = new FileItem();
									dstfi.type = dir_type;
									dstfi.name = name;
									dstfi.size = size;
									// Child paths are the parent's path plus "/" plus the name,
									// which is what getFileItemByPath later matches against.
									dstfi.path = destf.path + "/" + name;
									dstfi.parent = destf;
									if (destf.list == null) {
										destf.list = new ArrayList<FileItem>();
									}
									// Keeps each folder's children sorted by name no matter in
									// what order pages arrive.
									AddFileItemByOrder(destf.list, dstfi);
								}
								mAdapter.setFileItemList(destf.list);
								Log.d(TAG, "AV_RECO_LIST_GET_RESP ------------- >");
								mAdapter.notifyDataSetChanged();
								// Requests the next page of the current folder, or moves on to the
								// next search day when nothing is left.
								getPageFileList(mCurrentDir.path);
							}
						}catch (JSONException e) {
							e.printStackTrace();
						}

				}break;
			}
		}
	};
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		// Must run before the adapter is built, because mRootDir and strDID come from the intent
		// here.
		getDataFromOther();
		setContentView(R.layout.playbacktf);
		if (android.os.Build.VERSION.SDK_INT >= 19) {
			setTranslucentStatus(true);
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintResource(R.color.color_top_bg);
		}
		findView();
		progressDialog = new ProgressDialog(RemoteVideoListActivity.this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.remote_video_getparams));
		// The spinner stays up until paging ends in getPageFileList or an operation reply arrives;
		// setListener makes the back key unable to close it.
		progressDialog.show();
		cfgProgressDialog = new ProgressDialog(RemoteVideoListActivity.this);
		setListener();
		tvTitle.setText(strName);
		initDate();// 初始化日期
		mAdapter = new RemoteFileListAdapter(this,mRootDir.list, mRootDir.path);
		mAdapter.strDID = strDID;
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		// The stub is registered before the request below is sent so that the first reply has
		// somewhere to go.
		mBridgeService.setServiceStub(mServiceStub);
		mBridgeService.setRemoteVideoListActivity(this);
		mBridgeService.setTransferFileProgressCallback(this);
		(new Thread(new Runnable(){
			@Override
			public void run() {
				Log.d(TAG , "onServiceConnected Cmds.ListRemoteDir");
				mIPCNetRecordGetCfg_st.Vi = mSensorIndex;
				mIPCNetRecordGetCfg_st.Path = mRootDir.path;
				Cmds.getAvRecorderConf(mServiceStub, false, strDID ,mIPCNetRecordGetCfg_st.toJSONString());
			}
		})).start();

	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}


	@SuppressLint("SimpleDateFormat")
	private void initDate() {
		Date now = new Date(System.currentTimeMillis());
		Calendar cal = Calendar.getInstance();
		int beginYear = cal.get(Calendar.YEAR);
		int beginMonth = cal.get(Calendar.MONTH);
		int beginDay = cal.get(Calendar.DAY_OF_MONTH);
		if( beginDay == 1){
			// On the 1st this goes to the first day of last month, and getActualMaximum then picks
			// its last day, for example 30 for a 30-day month; a month of -1 in January rolls back
			// into December of the previous year.
			Calendar c = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)-1, 1);
			beginYear = c.get(Calendar.YEAR);
			beginMonth =  c.get(Calendar.MONTH);
			beginDay =  c.getActualMaximum(Calendar.DATE);
		}
		Calendar c = new GregorianCalendar(beginYear, beginMonth, beginDay);
		Calendar d = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		Date starttime = c.getTime();
		Date endtime = now;
		startTime = starttime.getTime();
		endTime = now.getTime();
		// Each formatted time is split into its first 10 characters for the date field and the
		// text after index 11 for the time field.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		String date1 = df.format(starttime);
		String date2 = df.format(endtime);
		editDateBegin.setText(date1.substring(0, 10));
		editDateEnd.setText(date2.substring(0, 10));
		editTimeBegin.setText(date1.substring(11, date1.length()));
		editTimeEnd.setText(date2.substring(11, date2.length()));
	}

	private void getDataFromOther() {
		// 获取上一个界面传递过来的数据
		Intent intent = getIntent();
		String str = intent.getStringExtra("path");
		strDID = intent.getStringExtra("cameraid");
		mCameraParamsBean = BridgeService.getCameraBean(strDID);
		strName = mCameraParamsBean.getName();
		Log.d(TAG , "PlayBackTFActivity  strName:"+strName + " strDID:"+strDID+" path:"+str);
		mRootDir =  new FileItem();
		mRootDir.type = 4;
		mRootDir.name = str;
		mRootDir.path = str;
		mRootDir.list = new ArrayList<FileItem>();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	private void setListener() {
		// 点击事件
		btnBack.setOnClickListener(this);
		editDateBegin.setOnClickListener(this);
		editDateEnd.setOnClickListener(this);
		editTimeBegin.setOnClickListener(this);
		editTimeEnd.setOnClickListener(this);
		refresh_btn.setOnClickListener(this);
		// Swallows the back key while the spinner is showing, so a listing or delete in progress
		// cannot be dismissed from the keyboard.
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK){
					return true;
				}
				return false;
			}
		});
	}

	private void findView() {
		mListView = (ListView) findViewById(R.id.listview);
		btnBack = (ImageButton) findViewById(R.id.back);
		btnBack.setOnClickListener(this);
		tvNoVideo = (TextView) findViewById(R.id.no_video);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		editDateBegin = (TextView) findViewById(R.id.edit_date_begin);
		editDateEnd = (TextView) findViewById(R.id.edit_date_end);
		editTimeBegin = (TextView) findViewById(R.id.edit_time_begin);
		editTimeEnd = (TextView) findViewById(R.id.edit_time_end);
		up_dir_btn = (Button) findViewById(R.id.up_dir_btn);
		refresh_btn = (Button) findViewById(R.id.camviewer_pic_btn);
		search_btn = (ImageButton)findViewById(R.id.search_btn);
		storage_setting_btn = (ImageButton)findViewById(R.id.storage_setting_btn);
		file_count_tv = (TextView)findViewById(R.id.file_count_tv);
		// Inflated hidden; only mHandler message 1 makes it visible.
		loadMoreView=this.getLayoutInflater().inflate(R.layout.loadmorecount, null);
		loadMoreButton =(Button)loadMoreView.findViewById(R.id.btn_load);
		disk_capacity_info_pb = (ProgressBar)findViewById(R.id.disk_capacity_info_pb);
		disk_capacity_tv = (TextView)findViewById(R.id.disk_capacity_tv);
		loadMoreView.setVisibility(View.GONE);
		loadMoreButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			}
		});
		up_dir_btn.setOnClickListener(this);
		search_btn.setOnClickListener(this);
		storage_setting_btn.setOnClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int index, long id) {
		Log.d("playBackTFActivity...", "!!!!!!!!!!" + index);
		mOperatePosition = index;
		final FileItem fileItem  = mAdapter.getFileItem(index);
		if( fileItem.type == 4 ){
			mCurrentDir = fileItem;
			// A folder that already has children is shown from the cache; an empty one is fetched
			// for the whole day window.
			if( fileItem.list != null &&  fileItem.list.size() > 0 ){
				setFileCount(fileItem.list.size());
				mAdapter.setFileItemList(mCurrentDir.list);
				mAdapter.notifyDataSetChanged();
			}else{
				progressDialog.show();
				Cmds.ListRemoteDirInfo(mServiceStub, strDID,
						fileItem.path, mSensorIndex,1,0,240000);
			}

		}else {
			Log.d(TAG , "Select "+fileItem.path);
			int width = this.getWindowManager().getDefaultDisplay().getWidth();
			int height = this.getWindowManager().getDefaultDisplay().getHeight();
			dialog3 = new RemoteMediaFileDialog(this, fileItem.name, width, height);
			dialog3.mRoot.setOnClickListener(this);
			dialog3.setOnClickListener(new RemoteMediaFileDialog.OnListener() {

				@Override
				public void onItemClick(int p, int subPosition) {
					Log.i(TAG, "position" + p);
					switch (p) {
					case 0:// 播放视频
							Intent intent = new Intent(RemoteVideoListActivity.this, PlayBackActivity.class);
							intent.putExtra("filepath", fileItem.path);
							intent.putExtra("did", strDID);
							intent.putExtra("duration",fileItem.duration);
							// When the file has no time, the literal text "null" is passed so the
							// extra is never missing.
							if( fileItem.time != null ){
								intent.putExtra("videotime", fileItem.time);
							}else{
								intent.putExtra("videotime", "null");
							}
							startActivityForResult(intent, 201);
						break;
					case 1: /* 下载 */
					{
						if (fileItem.isDownloadStatus ==1 )
						{
							MessageDialog.showCustomMessageOKNoTitle(RemoteVideoListActivity.this, R.string.downloading);
						}
						else if (fileItem.isDownloadStatus == 2)
						{
							MessageDialog.showCustomMessageOKNoTitle(RemoteVideoListActivity.this, R.string.alreadydown);
						}
						else
						{
							Log.d(TAG , "path:"+fileItem.path
									+ " name:"+fileItem.name
									+ " time:"+fileItem.time
									+ " duration:"+fileItem.duration
									+ " size:"+fileItem.size
									+ " type:"+fileItem.type);
							Log.d(TAG , "y:"+fileItem.year+" m:"+fileItem.month+" d:"+fileItem.day);
							String filepath = String.format(strDID+"/video/%04d%02d/%02d", fileItem.year,fileItem.month,fileItem.day);
							String sdPath = getExternalFilesDir("/S680/download").getAbsolutePath();
							File rootDir =new  File (sdPath, filepath);
							if (!rootDir.exists())
							{
								rootDir.mkdirs();
							}
							File fileName = new File(rootDir, fileItem.name);
							// Compares canonical paths, so a name that resolves outside rootDir
							// (for example one containing "..") is logged and the download is
							// skipped.
							if (!isInsideDir(rootDir, fileName)) {
								Log.e(TAG , "invalid file name:"+fileItem.name);
								break;
							}
							Log.d(TAG , "start record video  fileName:"+fileName.getAbsolutePath());
							videopath = fileName.getAbsolutePath();
							// A return of 0 or more counts as started: the row is marked as
							// downloading (status 1) with progress 0 and its local path saved for
							// progress matching.
							int ret = NativeCaller.IPCNetGetFileFromDevice(strDID, fileItem.path, videopath);
							if(ret>=0){
								fileItem.downloadPath = videopath;
								fileItem.isDownloadStatus = 1;
								fileItem.progress = 0;
								mAdapter.notifyDataSetChanged();
							}

						}
					}break;

					case 2: {/* 删除 */
						showDeletDialog(fileItem);
					} break;

					case 3: {/* 显示远程视频信息 */
						final Dialog mNetworkKeyDialog = new Dialog(RemoteVideoListActivity.this,android.R.style.Theme_Translucent_NoTitleBar);
						mNetworkKeyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						mNetworkKeyDialog.setContentView(R.layout.r_okdialogview);
						String message = null;
						String path = null;
						String filesize = null;
						String duration = null;
						String start = null;
						path =getResources().getText(R.string.str_file_name)+fileItem.name;
						TextView TvDialogTitle = (TextView) mNetworkKeyDialog.findViewById(R.id.dialog_title);
						TvDialogTitle.setText(path);
						// Whole units by integer division: 500000 bytes shows as 488KB, and
						// 1536000 bytes, being at least 1048576, shows as 1MB.
						if(fileItem.size<1024*1024){
							filesize = fileItem.size/1024+"KB";
						}else{
							filesize = fileItem.size/1024/1024+"MB";
						}
						// Seconds split into hours, minutes and seconds; for example 3725 gives
						// 01:02:05.
						duration = df.format(fileItem.duration / 3600) + ":"
								+ df.format((fileItem.duration % 3600) / 60) + ":"
								+ df.format(fileItem.duration % 60);
						start = fileItem.time;
						message=getResources().getText(R.string.str_file_size)+filesize+"\n"+
										getResources().getText(R.string.str_video_len)+duration+"\n"+
										getResources().getText(R.string.str_video_start)+start;

						TextView tvDialogMessage = (TextView) mNetworkKeyDialog.findViewById(R.id.dialog_message);
						tvDialogMessage.setText(message);
						Button ok = (Button) mNetworkKeyDialog.findViewById(R.id.ok);
						ok.setText(R.string.str_ok);
						ok.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
									mNetworkKeyDialog.dismiss();
							}
						});
						mNetworkKeyDialog.show();
					} break;
					default:
						break;
					}
				}
			});
			dialog3.show();
		}
	}

	/**
	 * Asks for confirmation before sending the delete. The row is removed only when the op 14
	 * reply reaches P2PMsgHandler.
	 */
	private void showDeletDialog(final FileItem fileItem) {
		final Dialog mNetworkKeyDialog = new Dialog(RemoteVideoListActivity.this,
		android.R.style.Theme_Translucent_NoTitleBar);
		mNetworkKeyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = mNetworkKeyDialog.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		ViewGroup decorView = (ViewGroup) window.getDecorView();
		View statusBarView = new View(this);
		// With a translucent status bar the dialog would draw under it, so a bar of the status
		// bar's height in the title colour is added to the decor view.
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(this));
		statusBarView.setLayoutParams(lp);
		statusBarView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
		decorView.addView(statusBarView);
		mNetworkKeyDialog.setContentView(R.layout.r_okcanceldialogprogressview);
		Button ok = (Button) mNetworkKeyDialog.findViewById(R.id.ok);
		TextView tvDialogMessage = (TextView) mNetworkKeyDialog.findViewById(R.id.dialog_message);
		tvDialogMessage.setText(R.string.operation_delete_confirm_message);
		ok.setText(R.string.str_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes straight after sending; the spinner is not shown for the
				// delete, and removal waits for the reply.
				Cmds.RemoteFileOp(mServiceStub, strDID , mSensorIndex , fileItem.path, 14);
				mNetworkKeyDialog.dismiss();
			}
		});
		Button cancel = (Button) mNetworkKeyDialog.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mNetworkKeyDialog.dismiss();
			}
		});
		mNetworkKeyDialog.show();
	}

	/**
	 * Reads the platform dimension resource named status_bar_height and returns it in pixels.
	 */
	private static int getStatusBarHeight(Activity activity) {
		// 获得状态栏高度
		Resources resources = activity.getResources();
		int resourceId = resources.getIdentifier("status_bar_height",
				"dimen", "android");

		Log.e("TAG", resourceId + " -> " + resources.getDimensionPixelOffset(resourceId));
		return resources.getDimensionPixelOffset(resourceId);
	}

	/**
	 * Returns true only if file resolves strictly below dir, and false if either canonical path
	 * cannot be worked out.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			// The separator is appended so a sibling that shares a prefix, such as /a/bc against
			// dir /a/b, is not taken as inside.
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Helpers compare against Calendar fields, so m must be zero-based like Calendar.MONTH.
	 */
	private boolean yearEq(int y , Calendar cal){
		return y==cal.get(Calendar.YEAR);
	}

	private boolean yearMonEq(int y , int m ,Calendar cal){
		return y==cal.get(Calendar.YEAR) && m==cal.get(Calendar.MONTH);
	}
	private boolean yearMonDayEq(int y , int m ,int d ,Calendar cal){
		return y==cal.get(Calendar.YEAR) && m==cal.get(Calendar.MONTH) && d==cal.get(Calendar.DAY_OF_MONTH);
	}
	/**
	 * For year y, visits the months in the range: from begin's month in the first year, up to
	 * end's month in the last year, and all 12 in between.
	 */
	private void initListPageBeanMon(int y, Calendar begin , Calendar end){
		if(yearEq(y , begin)){
			if(yearEq(y , end)){
				for(int i=begin.get(Calendar.MONTH);i<end.get(Calendar.MONTH)+1;i++) {
					initListPageBeanDay(y, i ,begin ,end);
				}
			}else{
				for(int i=begin.get(Calendar.MONTH);i<12;i++) {
					initListPageBeanDay(y, i ,begin ,end);
				}
			}
		}else if(yearEq(y , end)){
			for(int i=0;i<end.get(Calendar.MONTH)+1;i++) {
				initListPageBeanDay(y, i ,begin ,end);
			}
		}else {
			for(int i=0;i<12;i++) {
				initListPageBeanDay(y, i ,begin ,end);
			}
		}
	}
	/**
	 * For one month, adds one window per day in range, from begin's day in the first month and up
	 * to end's day in the last. Other months scan days 1 through 31.
	 */
	private void initListPageBeanDay(int y, int m ,Calendar begin , Calendar end){
		if(yearMonEq(y , m , begin)){
			if(yearMonEq(y , m , end)){
				for(int i=begin.get(Calendar.DAY_OF_MONTH);i<end.get(Calendar.DAY_OF_MONTH)+1;i++) {
					ListPageBean lpb = new ListPageBean();
					// The folder path is <root>/<yyyy><MM>/<dd>; one is added because the month
					// here is zero-based.
					lpb.path = mCameraParamsBean.mStorageRootDir+"/"+String.format("%04d",y)+String.format("%02d", m+1)+"/"+String.format("%02d", i);
					initListPageBeanTime(lpb, y,m , i,begin,end);
					// Days whose window has equal start and end, such as a range that begins and
					// ends on the same second, are not listed.
					if(lpb.start != lpb.end) {
						mListPageBean.add(lpb);
					}
				}
			}else{
				for(int i=begin.get(Calendar.DAY_OF_MONTH);i<32;i++) {
					ListPageBean lpb = new ListPageBean();
					lpb.path = mCameraParamsBean.mStorageRootDir+"/"+String.format("%04d",y)+String.format("%02d", m+1)+"/"+String.format("%02d", i);
					initListPageBeanTime(lpb, y,m , i,begin,end);
					if(lpb.start != lpb.end) {
						mListPageBean.add(lpb);
					}
				}
			}
		}else if(yearMonEq(y , m , end)){
			for(int i=1;i<end.get(Calendar.DAY_OF_MONTH)+1;i++) {
				ListPageBean lpb = new ListPageBean();
				lpb.path = mCameraParamsBean.mStorageRootDir+"/"+String.format("%04d",y)+String.format("%02d", m+1)+"/"+String.format("%02d", i);
				initListPageBeanTime(lpb, y,m , i,begin,end);
				if(lpb.start != lpb.end) {
					mListPageBean.add(lpb);
				}
			}
		}else{
			for(int i=1;i<32;i++) {
				ListPageBean lpb = new ListPageBean();
				lpb.path = mCameraParamsBean.mStorageRootDir+"/"+String.format("%04d",y)+String.format("%02d", m+1)+"/"+String.format("%02d", i);
				initListPageBeanTime(lpb, y,m , i,begin,end);
				if(lpb.start != lpb.end) {
					mListPageBean.add(lpb);
				}
			}
		}

	}
	/**
	 * Sets the day's window as HHMMSS numbers. For example, with begin on day 10 at 14:30:00 and
	 * end on day 11 at 08:00:00, day 10 gets 143000 to 240000 and day 11 gets 0 to 80000.
	 */
	private void initListPageBeanTime(ListPageBean lpb , int y , int m , int d ,Calendar begin , Calendar end){
		if(yearMonDayEq(y , m , d , begin)){
			if(yearMonDayEq(y , m , d , end)){
				lpb.start = begin.get(Calendar.HOUR_OF_DAY)*10000+begin.get(Calendar.MINUTE)*100+begin.get(Calendar.SECOND);
				lpb.end = end.get(Calendar.HOUR_OF_DAY)*10000+end.get(Calendar.MINUTE)*100+end.get(Calendar.SECOND);
			}else{
				lpb.start = begin.get(Calendar.HOUR_OF_DAY)*10000+begin.get(Calendar.MINUTE)*100+begin.get(Calendar.SECOND);
				lpb.end = 240000;
			}
		}else if(yearMonDayEq(y , m , d , end)){
			lpb.start = 0;
			lpb.end = end.get(Calendar.HOUR_OF_DAY)*10000+end.get(Calendar.MINUTE)*100+end.get(Calendar.SECOND);
		}else{
			lpb.start = 0;
			lpb.end = 240000;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.root:// 点击外围时关闭窗口
			if (dialog3 != null &&  dialog3.isShowing())
			{
				dialog3.dismiss();
			}
			break;
		case R.id.back:
			finish();
			break;
		case R.id.edit_date_begin:

			// The date and time fields are padded to a full date-time string so the single pattern
			// in date() can parse them; only the part being edited is used.
			date(editDateBegin.getText().toString() + " 00:00:00", 0);
			break;
		case R.id.edit_date_end:
			date(editDateEnd.getText().toString() + " 00:00:00", 1);
			break;
		case R.id.edit_time_begin:
			date("0000-00-00 " + editTimeBegin.getText().toString(), 2);
			break;
		case R.id.edit_time_end:
			date("0000-00-00 " + editTimeEnd.getText().toString(), 3);
			break;
		case R.id.search_btn:{
			// Rebuilds the day windows from the four fields and starts searching the first one; a
			// value that fails to parse stops the search.
			String dateStr = editDateBegin.getText().toString();
			String str1 = editTimeBegin.getText().toString();
			String dateEnd = editDateEnd.getText().toString();
			String str2 = editTimeEnd.getText().toString();
			String startStr = dateStr + " " + str1;
			String endStr = dateEnd + " " + str2;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date start = null;
			Date end = null;
			try {
				start = sdf.parse(startStr);
				end = sdf.parse(endStr);
			} catch (ParseException e) {
				e.printStackTrace();
				return;
			}
			Calendar pcal = Calendar.getInstance();
			Calendar ecal = Calendar.getInstance();
			pcal.setTime(start);
			startStr = String.format("%1$02d%2$02d%3$02d", pcal.get(Calendar.HOUR_OF_DAY),pcal.get(Calendar.MINUTE),pcal.get(Calendar.SECOND));
			dateStr = String.format("%1$04d%2$02d",pcal.get(Calendar.YEAR),pcal.get(Calendar.MONTH));
			dateEnd = String.format("%1$02d",pcal.get(Calendar.DAY_OF_MONTH));
			ecal.setTime(end);
			str2 = String.format("%1$02d%2$02d%3$02d", ecal.get(Calendar.HOUR_OF_DAY),ecal.get(Calendar.MINUTE),ecal.get(Calendar.SECOND));
			Log.d(TAG , "start:"+dateStr+"-"+dateEnd+"1 "+startStr+" endStr:"+String.format("%1$04d%2$02d",ecal.get(Calendar.YEAR),ecal.get(Calendar.MONTH))+"-"+String.format("%1$02d",ecal.get(Calendar.DAY_OF_MONTH))+"1 "+str2);
			if( mSearchDir == null ){
				mSearchDir = new FileItem();
			}
			if(mListPageBean == null){
				mListPageBean = new ArrayList<ListPageBean>();
			}
			mListPageBean.clear();
			// Walks every year from start to end; the month and day methods narrow each year to
			// the part inside the range.
			for(int i=pcal.get(Calendar.YEAR);i<ecal.get(Calendar.YEAR)+1;i++){
				initListPageBeanMon(i , pcal ,ecal);
			}
			Log.d(TAG,"mListPageBean size:"+mListPageBean.size());
			for(ListPageBean i :mListPageBean) {
				Log.d(TAG,"mListPageBean path:"+i.path+" "+i.start+"-"+i.end);
			}

			mCurListPageBeanSearchIndex = 0;
			if(mListPageBean.size()>0){
				// The first window is used here, and getPageFileList moves on to the later ones as
				// each is used up.
				ListPageBean cur = mListPageBean.get(mCurListPageBeanSearchIndex++);
				mSearchDir.type = 4;
				mSearchDir.name = cur.path;
				mSearchDir.path = cur.path;
				// Linking the parent only when the search folder is not already current keeps a
				// repeated search from making the folder its own parent.
				if( mCurrentDir != mSearchDir ){
					mSearchDir.parent = mCurrentDir;
				}
				if(mSearchDir.list == null){
					mSearchDir.list = new ArrayList<FileItem>();
				}
				mSearchDir.list.clear();
				mCurrentDir = mSearchDir;
				mAdapter.setFileItemList(mCurrentDir.list);
				mAdapter.notifyDataSetChanged();
				progressDialog.show();
				Cmds.ListRemoteDirInfo(mServiceStub, strDID,
						cur.path, mSensorIndex,0,cur.start,cur.end);
			}

		}break;
		case R.id.camviewer_pic_btn:{
			// Clears the shown folder and lists it again. In search mode the search restarts from
			// the first day window instead of the current one.
			if( mCurrentDir != null && mCurrentDir.list != null){
				setFileCount(0);
				mCurrentDir.list.clear();
				if( mCurrentDir == mSearchDir && mListPageBean != null && mListPageBean.size() > 0 ){
					// 重新从第一页开始搜索
					mCurListPageBeanSearchIndex = 0;
					ListPageBean cur = mListPageBean.get(mCurListPageBeanSearchIndex++);
					mSearchDir.name = cur.path;
					mSearchDir.path = cur.path;
					Cmds.ListRemoteDirInfo(mServiceStub, strDID,
							cur.path, mSensorIndex,0,cur.start,cur.end);
				}else{
					Cmds.ListRemoteDirInfo(mServiceStub, strDID,
							mCurrentDir.path, mSensorIndex,1,0,240000);
				}
				progressDialog.show();
			}
		}break;
		case R.id.storage_setting_btn:{
			Intent intent = new Intent( RemoteVideoListActivity.this, SettingSDCardActivity.class);
			intent.putExtra("cameraid", strDID);
			intent.putExtra("camera_name", strName);
			startActivity(intent);
		}break;
		case R.id.up_dir_btn:{
			// Goes up one level through the cached parent; with no usable parent it closes the
			// activity.
			if( mCurrentDir == null ||  mCurrentDir.parent == null || mCurrentDir.parent.list == null ){
				finish();
				return;
			}
			mCurrentDir = mCurrentDir.parent;
			setFileCount(mCurrentDir.list.size());
			mAdapter.setFileItemList(mCurrentDir.list);
			mAdapter.notifyDataSetChanged();
		}break;
		}
	}

	/**
	 * Opens a date picker for flag 0 or 1 and a time picker for flag 2 or 3, seeded with the
	 * parsed value, and writes the pick back to the matching field.
	 */
	private void date(final String dateTime ,final int flag) {
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try {
			date = sdf.parse(dateTime);
		} catch (ParseException e) {
			e.printStackTrace();
			return;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		switch (flag) {
		case 0:// 开始日期
		case 1:// 结束日期
			new DatePickerDialog(RemoteVideoListActivity.this, new DatePickerDialog.OnDateSetListener() {

				public void onDateSet(DatePicker view, int year, int monthOfYear,
						int dayOfMonth) {
					
					Date date = new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime();
					
					String strDate = sdf.format(date);
					switch (flag) {
					case 0:// 开始
						// Fields use yyyy-MM-dd, so comparing the strings matches comparing dates;
						// a start date after the end date is refused with a toast.
						int s = strDate.substring(0, 10).compareTo(editDateEnd.getText()
								.toString());

						Log.d("tag", "\ufffd\ufffd\u02bc result:" + s);
						if (s > 0) {
							showToast(R.string.remote_start_prompt);
						} else {
							startTime = date.getTime();
							editDateBegin.setText(strDate.substring(0, 10));
						
						}
						break;
					case 1:// 结束
						// The full string with " 00:00:00" is compared against the bare date, so
						// the same day compares greater and is accepted.
						int r = strDate.compareTo(editDateBegin.getText()
								.toString());
						if (r < 0) {
							showToast(R.string.remote_end_prompt);
						} else {
							endTime = date.getTime();
							editDateEnd.setText(strDate.substring(0, 10));
						}
						break;
					}

				}
			}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
			break;
		case 2:
		case 3:
			new TimePickerDialog(RemoteVideoListActivity.this, new TimePickerDialog.OnTimeSetListener() {
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					
					// Only the time of day matters; the date part is cut off when the field is
					// set.
					Date date = new GregorianCalendar(1970, 1, 1, hourOfDay, minute, 0).getTime();
					
					String strDate = sdf.format(date);
					Log.d(TAG , "Time:"+strDate);
					switch (flag) {
					case 2:// 开始
						int s = strDate.compareTo("1970-01-01 "
								+ editTimeEnd.getText().toString());
						Log.d("tag", "\ufffd\ufffd\u02bc result:" + s);
						editTimeBegin.setText(strDate.substring(11,
								strDate.length()));
						break;
					case 3:// 结束
						strDate.compareTo("1970-01-01 "
								+ editTimeBegin.getText().toString());
						editTimeEnd.setText(strDate.substring(11,
								strDate.length()));
						break;
					}

				}
			}, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();
			break;
		default:
			break;
		}
	}

	@Override
	public void showToast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void showToast(int res) {
		Toast.makeText(this, getResources().getString(res), Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * Formats the item's date fields as yyyy-MM-dd_HH_mm_ss; for example fields 5, 6, 7, 8, 9, 10
	 * give 0005-06-07_08_09_10.
	 */
	private String getStrDate(FileItem fi){

		String strdate = String.format("%04d-%02d-%02d_%02d_%02d_%02d",
				fi.year,
				fi.month,
				fi.day,
				fi.hour,
				fi.minute,
				fi.second);
		Log.d(TAG,"record strDate:"+strdate);
		return strdate;
	}

	public String getTip(String name) {
		// Returns the text between the first "_" and the first "."; for example "ab_cd.mp4" gives
		// "cd".
		int index1 = name.indexOf("_");
		int index2 = name.indexOf(".");
		String tip = name.substring(index1 + 1, index2);
		return tip;
	}

	// 根据文件名第2至第4个字符获得录像类型
	public int getModel(String name) {
		// Reads characters 2 to 4 of the name: "11" gives 3, "10" gives 2, anything else 1, and a
		// fourth character "1" overrides to 4. For example "x10" gives 2 and "x111" gives 4; names
		// shorter than 3 characters throw.
		String h = name.substring(1, 2);
		String m = name.substring(2, 3);
		String s = name.length() > 3 ? name.substring(3, 4) : "0";
		int ms = h.equals("1") && m.equals("1") ? 3 : 1;
		ms = h.equals("1") && m.equals("0") ? 2 : ms;
		ms = s.equals("1") ? 4 : ms;
		return ms;// 4：第4个字符为1 3：定时且报警 2：报警 1：定时
	}

	public String getTime(String name) {
		// 获得事件出现的时间
		String timename = name.substring(0, 14);
		// 将yyyyMMddHHmmss格式的时间转换成yyyy-MM-dd HH:mm:ss格式
		timename = timename.substring(0, 4) + "-" + timename.substring(4, 6)
				+ "-" + timename.substring(6, 8) + " "
				+ timename.substring(8, 10) + ":" + timename.substring(10, 12)
				+ ":" + timename.substring(12, 14);
		return timename;
	}
	/**
	 * One search day: the device folder path and the HHMMSS window sent as the listing's start and
	 * end.
	 */
	private class ListPageBean{
		public String path;
		public int start;
		public int end;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBridgeService.removeServiceStub(mServiceStub);
		mBridgeService.setTransferFileProgressCallback(null);
		mBridgeService.setRemoteVideoListActivity(null);
	}

	/**
	 * Requests the next page of at most 15 entries. For a total of 40 it asks for offsets 0, 15
	 * and 30 with counts 15, 15 and 10. When nothing remains it moves the search to the next day
	 * window, or ends the spinner if there is none.
	 */
	private void getPageFileList(String path) {
		Log.d(TAG ,"mRequestNeededCount:"+mRequestNeededCount);
		if(mRequestNeededCount<=0){
			if( mSearchDir == mCurrentDir && mCurListPageBeanSearchIndex < mListPageBean.size() ){
				ListPageBean cur = mListPageBean.get(mCurListPageBeanSearchIndex++);
				mCurrentDir.name = cur.path;
				mCurrentDir.path = cur.path;
				Log.e(TAG , "path:"+cur.path);
				Cmds.ListRemoteDirInfo(mServiceStub, strDID,
						cur.path, mSensorIndex,0,cur.start,cur.end);
			}else if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			return ;
		}
		int needcount = 15;
		if( mRequestNeededCount > 15 ){
			mRequestNeededCount -= 15;
			Log.i("Json", "mRequestNeededCount:" + mRequestNeededCount);
		}else{
			needcount = mRequestNeededCount;
			mRequestNeededCount = 0;
		}
		// The page request body: folder path "p", start offset "s" and count "c".
		String jstr = "{\"lp\":{\"p\":\""+path+"\",\"s\":"+mNextStartIndex+",\"c\":"+needcount+"}}";
		mNextStartIndex += needcount;
		Log.i("Json", "mNextStartIndex:" + mNextStartIndex);
		Cmds.ListRemotePageFile(mServiceStub, strDID,
				jstr);
	}

	private void setFileCount(int count){
		file_count_tv.setText(getString(R.string.sum_pic)+count+getString(R.string.video_sum));
	}

	private void setDiskInfo(int total, int free){
		// Both values are shown as megabytes, and the bar fills in proportion to free space over
		// total.
		disk_capacity_tv.setText(free+"M/"+total+"M");
		disk_capacity_info_pb.setMax(total);
		disk_capacity_info_pb.setProgress(free);
	}

	/**
	 * Inserts item after the last entry whose name sorts lower, keeping the list in ascending
	 * order. For example "d" into [a, c, e] goes to index 2, and a name lower than every entry
	 * goes to index 0.
	 */
	private void AddFileItemByOrder(ArrayList<FileItem> list , FileItem item){
		int size=0;
		if( list.size() == 0 ){
			list.add(item);
		}else{
			for(size=list.size();size>0;size--){
				if( list.get(size-1).name.compareTo(item.name)<0 ){
					list.add(size,item);
					return ;
				}
			}
			if(size==0){
				list.add(0,item);
			}else{
				list.add(item);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, "onKeyDown");

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if( mCurrentDir == null ||  mCurrentDir.parent == null || mCurrentDir.parent.list == null ){
				finish();
				return false;
			}
			mCurrentDir = mCurrentDir.parent;
			setFileCount(mCurrentDir.list.size());
			mAdapter.setFileItemList(mCurrentDir.list);
			mAdapter.notifyDataSetChanged();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	 /**
	  * Wraps a received chunk and its length as message 2 so the file write and progress update
	  * run on mHandler's thread.
	  */
	 public void DownloadFileData(String did , byte[] dat, int len) {
		
		    Log.d(TAG,"did:"+did+" len:"+dat.length);
		    Message m = new Message();
		    Bundle b = new Bundle();
		    b.putInt("len", len);
		    b.putString("uuid", did);
		    m.obj = dat;
		    m.setData(b);
		    m.what = 2;
		    mHandler.sendMessage(m);
	 }
	 
	 /**
	  * Returns parent if its own name matches, otherwise searches only its direct children by
	  * name, without going deeper.
	  */
	 private FileItem getFileItemByName(FileItem parent,String filename) {
		 if( parent != null && parent.name.contentEquals(filename) ){
			 return parent;
		 }
		 if(parent.type == 4 && parent.list != null){
			 for(FileItem i : parent.list){
				 if( i.name.contentEquals(filename) ){
					 return i;
				 }
			 }
		 }
		 return null;
	}

	/**
	 * Depth-first search: checks parent, then each child's path, then descends into child folders
	 * that have cached lists, returning the first match or null.
	 */
	private FileItem getFileItemByPath(FileItem parent,String path) {
		if( parent != null && parent.path.contentEquals(path) ){
			return parent;
		}
		if(parent.type == 4 && parent.list != null){
			for(FileItem i : parent.list){
				if( i.path.contentEquals(path) ){
					return i;
				}else if( i.type == 4 && i.list != null){
					FileItem f = getFileItemByPath( i,path);
					if(f != null){
						return f;
					}
				}
			}
		}
		return null;
	}
	@Override
	public void TransferFileProgressCallback(String did , int download_or_upload, int transferId, String filename, int progress, int transferedSize) {
		Log.d(TAG,did+" download_or_upload:"+download_or_upload+" transferId:"+transferId+" filename:"+filename+" progress:"+progress+" transferedSize:"+transferedSize);
		Message msg = new Message();
		msg.what = 3;
		Bundle b = new Bundle();
		b.putInt("progress", progress);
		b.putString("path", filename);
		b.putInt("transferedSize", transferedSize);
		msg.setData(b);
		mHandler.sendMessage(msg);
	}

}
