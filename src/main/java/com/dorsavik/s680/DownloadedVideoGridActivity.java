/*
 * Shows a grid of video files for one camera and one date, built from a list of paths passed in by
 * the launching intent, and reads their thumbnails on a background thread. Tapping an item plays
 * it with a viewer chosen by its extension; when a ".dln" file sits next to the video, the item
 * instead offers a download from the device through NativeCaller, and a downloading item offers to
 * stop. Transfer progress from the bridge service is filtered by device id and date, then posted
 * to a main-thread handler that updates the item's state and the adapter. An edit mode lets the
 * user select items by tap, long press, select-all or invert, and then share or delete them
 * through the adapter. onCreate registers this screen's stub and progress callback on the bridge
 * service, and onDestroy removes them.
 */
package com.dorsavik.s680;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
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
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import fenzhi.nativecaller.NativeCaller;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import object.p2pipcam.adapter.ShowDownloadedPicGridViewAdapter;
import object.p2pipcam.bean.DownloadedFileItem;
import object.p2pipcam.dialog.MessageDialog;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;
import object.p2pipcam.utils.TransferFileProgressCallbackInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadedVideoGridActivity extends BaseActivity implements AdapterView.OnItemClickListener,View.OnClickListener,AdapterView.OnItemLongClickListener, TransferFileProgressCallbackInterface
{
	private static final String TAG = "LocalVideoGridActivity";

	// Download states of a file item
	private static final int FILE_STATUS_NONE = 0;
	/**
	 * Set when a native download request is accepted, or when progress below 100 arrives for an
	 * item that is DOWNLOADED or already DOWNLOADING. While in this state, an item cannot be
	 * selected.
	 */
	private static final int FILE_STATUS_DOWNLOADING = 1;
	/**
	 * Assigned when a ".dln" file exists beside the item's path; tapping such an item opens a
	 * download dialog instead of playing it.
	 */
	private static final int FILE_STATUS_DOWNLOADED = 2;
	/**
	 * Set only after a stop request returns a non-negative result; tapping a stopped item offers
	 * the download again.
	 */
	private static final int FILE_STATUS_DOWNLOAD_STOPPED = 3;

	private GridView gridView;
	private Button btnBack,btnEdit, share_video, btnSelectAll, btnSelectReverse, btnDel;
	private LinearLayout layoutDel;
	private ShowDownloadedPicGridViewAdapter mAdapter;
	/**
	 * Items built from the intent's path list. The click handlers use grid positions as indexes
	 * into this list, and the same indexes are used for videoTime.
	 */
	private ArrayList<DownloadedFileItem> arrayList;
	/**
	 * Only needed while the items are being built in getDataFromOther; it is cleared and set to
	 * null there.
	 */
	private ArrayList<String> fileList;
	private String strDID,strDate, strCameraName;
	private boolean isEditing = false;
	private TextView tvTakePicTime,tvSelectSum, tvNoVideo;
	/**
	 * Count of items whose status is 1. Every handler that changes a selection updates it, and it
	 * is reset to 0 when edit mode is left.
	 */
	private int seletNum;
	/**
	 * Read by grid position when a file is opened in LocalVideoMediaPlayer, so it needs at least
	 * as many entries as there are items.
	 */
	private ArrayList<String> videoTime;
	/**
	 * Position of the last accepted long press, or -1. A long press returns false, so the grid
	 * also delivers a click for the same touch; onItemClick drops that one click when the
	 * positions match and resets this to -1, so the selection is not toggled back.
	 */
	private int mPosition = -1;
	/**
	 * Derived from strDate as a four-digit year and two-digit month, a slash, then a two-digit
	 * day. Progress reports whose path does not contain this text are ignored.
	 */
	private String mProgressFilterDate = "";

	@Override
	protected void onPause() {
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
		super.onPause();
	}
	
	/**
	 * Read once from the static field when the activity is constructed. This screen's stub and
	 * progress callback are registered on it in onCreate and removed in onDestroy.
	 */
	private BridgeService mBridgeService = BridgeService.mSelf;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The window feature has to be requested before setContentView. getDataFromOther runs
		// before the views and adapter are set up because they all read arrayList.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDataFromOther();

		super.onCreate(savedInstanceState);
		setContentView(R.layout.showlocalpicgrid);

		if (android.os.Build.VERSION.SDK_INT >= 19) {         
			this.setTranslucentStatus(true);   
			SystemBarTintManager tintManager = new SystemBarTintManager(this);  
			tintManager.setStatusBarTintEnabled(true);   
			tintManager.setStatusBarTintResource(R.color.color_top_bg);  
		}
		
		findView();

		setListener();
		// Title shows the date and the item count; edit mode replaces it with the selection count
		// and restores it on exit.
		tvTakePicTime.setText(strDate + "/" + arrayList.size());
		
		mAdapter = new ShowDownloadedPicGridViewAdapter(this, strDID, arrayList);
		mAdapter.setMode(2);
		gridView.setAdapter(mAdapter);
		
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);
		// Started after the adapter is attached, because the worker thread posts refresh messages
		// that call mAdapter.
		initBmp();
		
		mBridgeService.setServiceStub(mServiceStub);
		mBridgeService.setTransferFileProgressCallback(this);
	}
	
	/**
	 * Sets or clears FLAG_TRANSLUCENT_STATUS on the window attributes; onCreate calls it only with
	 * true, and only on API 19 and later.
	 */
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

    private void initBmp() {
    	Log.d(TAG, TAG + "  initBmp:");
		// The thread walks a copy of the list, so a delete on the UI thread cannot change what it
		// iterates. The item objects are shared, so the fields it writes show up in the grid.
		final ArrayList<DownloadedFileItem> items = new ArrayList<DownloadedFileItem>(arrayList);
		new Thread()
		{
			public void run()
			{
				Bitmap bmp;
				for(int i=0;i < items.size();i++)
				{
					DownloadedFileItem item = items.get(i);
					String filePath = item.path;
					Log.e(TAG, "file:" + i + "  " + item.path);
					bmp = null;
					if(filePath.endsWith(".mp4") || filePath.endsWith(".MP4")
					|| filePath.endsWith(".avi") || filePath.endsWith(".AVI")||
					filePath.endsWith(".VOB") || filePath.endsWith(".vob"))
					{
						MediaMetadataRetriever retriever = null;
						try{
							retriever = new MediaMetadataRetriever(); 
								retriever.setDataSource(filePath);
								// Takes the sync frame closest to time zero as the thumbnail. Any
								// failure leaves bmp null, and the retriever is released either
								// way.
								bmp = retriever.getFrameAtTime(0,MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
						}catch(Exception e){
							e.printStackTrace();
						}finally{
							if(retriever != null){
								try{
									retriever.release();
								}catch(Exception e){
									e.printStackTrace();
								}
							}
						}
					}
					//default image
					if (bmp == null) {
						// Files that are not video, or whose frame could not be read, get the
						// bundled header icon.
						bmp = BitmapFactory.decodeResource(getResources(), R.drawable.new_header_icon);
					}

					// Recomputes the download state from the ".dln" marker, so this overwrites
					// whatever fileStatus the item had when its turn comes.
					File file = new File(filePath + ".dln");
					int status = FILE_STATUS_DOWNLOADED;
					if (!file.exists()) {
						status = FILE_STATUS_NONE;
					}

					item.bmp = bmp;
					item.fileStatus = status;
					if (item.status != 1) { // a selection made while the thumbnails are read stays
						item.status = 0;
					}
					// One refresh is posted per file, so thumbnails appear one at a time as they
					// are read.
					handler.sendEmptyMessage(1);
				}
			}
		}.start();
	}

	/**
	 * Runs on the main thread. Message 1 only refreshes the grid. Message 2 carries the "progress"
	 * and "filename" values put in by TransferFileProgressCallback.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 1: {
				mAdapter.notifyDataSetChanged();
				break;
			}
			case 2: {
				Bundle bundle = msg.getData();
				int process = bundle.getInt("progress");
				String topdir = bundle.getString("filename");
				// The reported path is matched through the adapter. Reports for paths the adapter
				// does not hold are dropped.
				DownloadedFileItem item = mAdapter.getItemByPath(topdir);
				if (item != null) {
					item.progress = process;
					Log.d(TAG, "progress:" + process + " fileStatus:" + item.fileStatus);
					// A finished transfer moves the item to NONE, so the next tap plays it instead
					// of offering a download.
					if (item.progress == 100) {
						item.fileStatus = FILE_STATUS_NONE;
						mAdapter.notifyDataSetChanged();
					} else {
						// Progress below 100 only moves DOWNLOADED or DOWNLOADING items. NONE and
						// STOPPED items keep their state, so a late report after a stop does not
						// switch the item back to downloading.
						if (item.fileStatus == FILE_STATUS_DOWNLOADED
						|| item.fileStatus == FILE_STATUS_DOWNLOADING) {
							item.fileStatus = FILE_STATUS_DOWNLOADING;
							mAdapter.notifyDataSetChanged();
						}
					}
				}
			}
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		// An intent with an empty path list closes the screen as soon as it starts.
		if(arrayList.size() == 0){
			this.finish();
		}
 	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// In edit mode, the back key clears every selection, leaves edit mode and is consumed.
		// Otherwise the screen finishes and the key still goes on to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isEditing) {
				seletNum = 0;
				tvSelectSum.setVisibility(View.GONE);
				btnEdit.setText(getResources().getString(R.string.main_edit));
				tvTakePicTime.setText(strDate + "/" + arrayList.size());
				isEditing = false;
				layoutDel.setVisibility(View.GONE);

				for (int i = 0; i < arrayList.size(); i++) {
					DownloadedFileItem item = arrayList.get(i);
					item.status = 0;
				}
				mAdapter.notifyDataSetChanged();
				return true;
			}else{
				this.finish();
				overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	private void setListener()
	{
		btnBack.setOnClickListener(this);
		btnSelectAll.setOnClickListener(this);
		btnSelectReverse.setOnClickListener(this);
		share_video.setOnClickListener(this);
		btnDel.setOnClickListener(this);
		btnEdit.setOnClickListener(this);
	}

	private void findView()
	{
		btnBack = (Button) this.findViewById(R.id.back);
		tvTakePicTime = (TextView) this.findViewById(R.id.tv_time);
		tvSelectSum = (TextView) this.findViewById(R.id.tv_select_sum);
		gridView = (GridView) this.findViewById(R.id.gridView1);
		layoutDel = (LinearLayout) this.findViewById(R.id.del_bottom_layout);
		tvNoVideo = (TextView) findViewById(R.id.localpic_tv_nopic);
		tvNoVideo.setText(getResources().getString(R.string.no_video));
		
		
		btnSelectAll = (Button) this.findViewById(R.id.selectall);
		btnSelectReverse = (Button) this.findViewById(R.id.selectreverse);
		share_video = (Button) this.findViewById(R.id.share_video);
		btnDel = (Button) this.findViewById(R.id.delete);
		btnDel.setText(R.string.del_localvid);
		btnEdit = (Button) this.findViewById(R.id.edit);
	}

	/**
	 * The intent must carry "list" and "date"; a missing "list" fails at fileList.size().
	 */
	private void getDataFromOther()
	{
		Intent intent = getIntent();
		strDID = intent.getStringExtra("did");
		strDate = intent.getStringExtra("date");
		strCameraName = intent.getStringExtra("camera_name");
		videoTime = (ArrayList<String>)intent.getSerializableExtra("videotime");
		Log.i(TAG, "videoTime:"+videoTime);
		
		fileList = (ArrayList<String>) intent.getSerializableExtra("list");
		
		arrayList = new ArrayList<DownloadedFileItem>();
		for(int index = 0; index < fileList.size(); index++){
			DownloadedFileItem item = new DownloadedFileItem();
			String filepath = fileList.get(index);
			Log.i(TAG, "path:"+filepath);
			item.path = filepath;
			item.status = 0;
			// Each item starts with selection status 0 and progress 0. Its download state depends
			// only on whether the ".dln" marker exists.
			File file = new File(filepath + ".dln");
			if (file.exists()) {
				item.fileStatus = FILE_STATUS_DOWNLOADED;
			} else {
				item.fileStatus = FILE_STATUS_NONE;
			}
			item.progress = 0;
			arrayList.add(item);
		}
		fileList.clear();		
		fileList=null;
		
		// strDate must be three numeric parts joined by "/", or the substring or parseInt calls
		// throw. For "12/3/4", year is "12", monday is "3/4", mon is "3" and day is "4", which
		// format to "001203/04".
		String year = strDate.substring(0, strDate.indexOf("/"));
		String monday = strDate.substring(strDate.indexOf("/") + 1);
		String mon = monday.substring(0, monday.indexOf("/"));
		String day = monday.substring(monday.indexOf("/") + 1);
		Log.d(TAG, "year:" + year + " monday:" + monday + " mon:" + mon + " day:" + day);
		mProgressFilterDate = String.format(Locale.US, "%04d%02d/%02d",
				Integer.parseInt(year), Integer.parseInt(mon), Integer.parseInt(day));
		Log.d(TAG, "mProgressFilterDate:" + mProgressFilterDate);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

		// In edit mode a tap toggles selection. Outside it, a tap stops, starts or plays the file,
		// depending on fileStatus and the extension.
		if (isEditing) {
			layoutDel.setVisibility(View.VISIBLE);

			if (mPosition != position){
				mPosition = -1;
				DownloadedFileItem item = arrayList.get(position);
				// Items still downloading cannot be selected; the user gets a message and nothing
				// changes.
				if (item.fileStatus == FILE_STATUS_DOWNLOADING) {
					MessageDialog.showCustomMessageOKNoTitle(this,
							getResources().getText(
									R.string.add_selection_downloading_file_tips)
									.toString());
					return;
				}
				
				if(item.status == 0){
					item.status = 1;
					seletNum++;
				}else{
					seletNum--;
					item.status = 0;
				}

				tvSelectSum.setText(String.valueOf(seletNum));
				tvTakePicTime.setText(getResources().getString(R.string.str_item_select1) + seletNum + getResources().getString(R.string.str_item_select2));
				
				mAdapter.notifyDataSetChanged();
				// If this tap cleared the last selection, checkSelect leaves edit mode.
				checkSelect();
			}else
				mPosition = -1;
		} else {
			Log.d(TAG, "mPosition:" + mPosition + " position:" + position);
			if(mPosition != position){
				mPosition = -1;
				final DownloadedFileItem fileitem = arrayList.get(position);
				final String filePath = fileitem.path;
				final String videoName = filePath.substring(filePath.lastIndexOf("/") + 1);
				final int fileStatus = fileitem.fileStatus;
				File file = new File(filePath);
				// Missing files, and files under 20 bytes, are rejected before the download state
				// is looked at, so the download and stop dialogs also require the local file.
				if (!file.exists() || file.length() < 20) {
					Toast.makeText(
							this,
							getResources().getString(
									R.string.local_video_badfile), Toast.LENGTH_LONG)
							.show();
					return;
				}

				if (fileStatus == FILE_STATUS_DOWNLOADING) {
					final Dialog lDialog = new Dialog(this,
							android.R.style.Theme_Translucent_NoTitleBar);
					lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					lDialog.setContentView(R.layout.r_okcanceldialogview);
					((TextView) lDialog.findViewById(R.id.dialog_title))
						.setText(R.string.download_stop);
					String s = getResources().getString(R.string.download_stop) + " " + videoName + " ?";
					((TextView) lDialog.findViewById(R.id.dialog_message))
						.setText(s);

					((Button) lDialog.findViewById(R.id.ok)).setText(R.string.str_ok);
					((Button) lDialog.findViewById(R.id.cancel))
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									lDialog.dismiss();
								}
							});

					((Button) lDialog.findViewById(R.id.ok))
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The item is fetched again by position when OK is pressed,
									// not taken from the tap. A non-negative result from the stop
									// call is taken as success.
									DownloadedFileItem fileitem = arrayList.get(position);
									String path = fileitem.path;
									Log.d(TAG, "stop path:" + path);
									int ret = NativeCaller.IPCNetStopGetFileFromDevice(strDID, "", path);
									if (ret >= 0) {
										fileitem.fileStatus = FILE_STATUS_DOWNLOAD_STOPPED;
										Log.d(TAG, "FILE_STATUS_DOWNLOAD_STOPPED");
										mAdapter.notifyDataSetChanged();
									}

									lDialog.dismiss();
								}
							});
					lDialog.show();
					return;
				} else if (fileStatus == FILE_STATUS_DOWNLOAD_STOPPED
						|| fileStatus == FILE_STATUS_DOWNLOADED) {
					final Dialog lDialog = new Dialog(this,
							android.R.style.Theme_Translucent_NoTitleBar);
					lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					lDialog.setContentView(R.layout.r_okcanceldialogview);
					((TextView) lDialog.findViewById(R.id.dialog_title))
						.setText(R.string.download);
					String s = getResources().getString(R.string.download) + " " + videoName + " ?";
					((TextView) lDialog.findViewById(R.id.dialog_message))
						.setText(s);

					((Button) lDialog.findViewById(R.id.ok)).setText(R.string.str_ok);
					((Button) lDialog.findViewById(R.id.cancel))
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									lDialog.dismiss();
								}
							});

					((Button) lDialog.findViewById(R.id.ok))
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									DownloadedFileItem fileitem = arrayList.get(position);
									String path = fileitem.path;
									// Asks the device for the file at this path. Only a
									// non-negative result marks the item DOWNLOADING; later
									// progress arrives through TransferFileProgressCallback.
									int ret = NativeCaller.IPCNetGetFileFromDevice(strDID, "", path);
									if (ret >= 0) {
										fileitem.fileStatus = FILE_STATUS_DOWNLOADING;
										mAdapter.notifyDataSetChanged();
									}
									lDialog.dismiss();
								}
							});
					lDialog.show();
					return;
				}

				// MP4 files go to any app that handles ACTION_VIEW for video/mp4, with the raw
				// path parsed as the URI.
				if (filePath.endsWith(".mp4") || filePath.endsWith(".MP4")) {
					Intent it = new Intent();
					it.setAction(Intent.ACTION_VIEW);
					it.setDataAndType(Uri.parse(filePath), "video/mp4");
					startActivity(it);
				}else if(filePath.endsWith(".avi") || filePath.endsWith(".AVI") ||filePath.endsWith(".vob")||
						filePath.endsWith(".VOB")){
					LuUtil.playVideoBySystem(filePath, m_context);
				}else{
					// Any other extension opens LocalVideoMediaPlayer with the whole item list,
					// the position and the matching videoTime entry, using request code 2.
					Intent intent = new Intent(this, LocalVideoMediaPlayer.class);
					intent.putExtra("did", strDID);
					intent.putExtra("filepath", filePath);
					intent.putExtra("arrayList", arrayList);
					intent.putExtra("position", position);
					intent.putExtra("camera_name", strCameraName);
					intent.putExtra("videotime", videoTime.get(position));
					startActivityForResult(intent, 2);
				}
				
				// Runs after every playback branch; the dialog branches return before reaching it.
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}else{
				mPosition = -1;
			}
		}
	}
	
	/**
	 * Returns as soon as any item is selected. Only when none is selected does it leave edit mode
	 * and restore the title.
	 */
	private void checkSelect(){
		for(int i = 0 ;i < arrayList.size() ; i++){
			int status = arrayList.get(i).status;
			Log.d("tag", "checkSelect status:" + status);
			if(status == 1){
				return;
			}
		}

		tvSelectSum.setVisibility(View.GONE);
		tvTakePicTime.setText(strDate + "/"
				+ arrayList.size());
		layoutDel.setVisibility(View.GONE);
		btnEdit.setText(R.string.main_edit);
		isEditing = false;
	}
	
	@Override
	public void onBackPressed() {
		
		// super runs first, which finishes the activity by default; the edit-mode reset after it
		// does the same work as the back button handler.
		super.onBackPressed();
		if (isEditing) {
			seletNum = 0;
			tvSelectSum.setVisibility(View.GONE);
			tvTakePicTime.setText(strDate + "/" + arrayList.size());
			isEditing = false;
			btnEdit.setText(getResources().getString(R.string.main_edit));
			layoutDel.setVisibility(View.GONE);

			for (int i = 0; i < arrayList.size(); i++) {
				DownloadedFileItem item = arrayList.get(i);
				item.status = 0;
			}
			mAdapter.notifyDataSetChanged();
			
		}else{
			this.finish();
		}
	}
	
	@Override
	public void onClick(View v) {
	
		switch (v.getId()) {

		// The on-screen back button behaves like the hardware back key: first it leaves edit mode,
		// and only a second press finishes.
		case R.id.back:{
			if (isEditing) {
				seletNum = 0;
				tvSelectSum.setVisibility(View.GONE);
				tvTakePicTime.setText(strDate + "/" + arrayList.size());
				isEditing = false;
				btnEdit.setText(getResources().getString(R.string.main_edit));
				layoutDel.setVisibility(View.GONE);

				for (int i = 0; i < arrayList.size(); i++) {
					DownloadedFileItem item = arrayList.get(i);
					item.status = 0;
				}
				mAdapter.notifyDataSetChanged();
			}else{
				this.finish();
			}
			break;
		}
		
		// Leaving edit mode through this button clears every selection. Entering it only shows the
		// bottom bar and selects nothing.
		case R.id.edit: {
			if (isEditing) {
				btnEdit.setText(getResources().getString(R.string.main_edit));
				layoutDel.setVisibility(View.GONE);
				isEditing = false;
				tvTakePicTime.setText(strDate + "/" + arrayList.size());

				for (int i = 0; i < arrayList.size(); i++) {
					DownloadedFileItem item = arrayList.get(i);
					item.status = 0;
				}

				seletNum = 0;
				mAdapter.notifyDataSetChanged();
			} else {
				btnEdit.setText(getResources().getString(R.string.done));
				layoutDel.setVisibility(View.VISIBLE);
				isEditing = true;
			}
			break;
		}
		case R.id.selectall: {
			DownloadedFileItem item;
			// The count is rebuilt from scratch, so items that were already selected are counted
			// again.
			seletNum = 0;
			for (int i = 0; i < arrayList.size(); i++) {
				item = arrayList.get(i);
				// Items still transferring are passed over, as a tap passes them over.
				if(item.status != 1 && item.fileStatus != FILE_STATUS_DOWNLOADING){
					item.status = 1;
				}
				if(item.status == 1){
					seletNum++;
				}
			}

			tvSelectSum.setText(String.valueOf(seletNum));
			tvTakePicTime.setText(getResources().getString(R.string.str_item_select1) + seletNum + getResources().getString(R.string.str_item_select2));
			mAdapter.notifyDataSetChanged();
			break;
		}
		
		case R.id.selectreverse: {
			DownloadedFileItem item;
			seletNum = 0;
			for (int i = 0; i < arrayList.size(); i++) {
				item = arrayList.get(i);
				
				// Only statuses 0 and 1 are flipped. Any other value is left as it is and not
				// counted. Items still transferring are not selected, as a tap leaves them.
				switch(item.status){
				case 0:
					if(item.fileStatus == FILE_STATUS_DOWNLOADING){
						break;
					}
					seletNum++;
					item.status = 1;
					break;
				case 1:
					item.status = 0;
					break;
				}
			}

			tvSelectSum.setText(String.valueOf(seletNum));
			tvTakePicTime.setText(getResources().getString(R.string.str_item_select1) + seletNum + getResources().getString(R.string.str_item_select2));
			mAdapter.notifyDataSetChanged();
			break;
		}
		
		// Sharing is handed to the adapter. Afterwards this screen leaves edit mode and clears
		// every selection, whether the share went through or not.
		case R.id.share_video:{
			seletNum = 0;
			mAdapter.SharePics();
			
			isEditing = false;
			for (int i = 0; i < arrayList.size(); i++) {
				arrayList.get(i).status = 0;
			}
			mAdapter.notifyDataSetChanged();
			layoutDel.setVisibility(View.GONE);
			btnEdit.setText(getResources().getString(R.string.main_edit));
			tvSelectSum.setVisibility(View.GONE);
			tvTakePicTime.setText(strDate + "/" + arrayList.size());
			break;
		}
		
		case R.id.delete:{
			showDeletDialog();
			break;
		}		

		}
	}

	private void showDeletDialog(){
		final Dialog lDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		//透明状态栏   
        Window window = lDialog.getWindow();  
        // A view the height of the status bar, in the top-bar color, is added to the dialog's
        // decor view. That covers the translucent status area of the full-screen dialog.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);  
  
        ViewGroup decorViewGroup = (ViewGroup) window.getDecorView();  
        View statusBarView = new View(this);  
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(  
                    ViewGroup.LayoutParams.MATCH_PARENT,  
                    getStatusBarHeight(this));  
        statusBarView.setLayoutParams(layoutParams); 
        statusBarView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));   
        decorViewGroup.addView(statusBarView);   
        
		lDialog.setContentView(R.layout.r_okcanceldialogprogressview);
		Button ok = (Button) lDialog.findViewById(R.id.ok);

		((TextView) lDialog.findViewById(R.id.dialog_message)).setText(R.string.operation_delete_confirm_message);
		ok.setText(R.string.str_ok);
		ok.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Log.d(TAG, "delete");
				seletNum = 0;
				tvSelectSum.setVisibility(View.GONE);
				// The adapter deletes the selected items and returns the remaining list; the title
				// and the checks below use its size.
				ArrayList<DownloadedFileItem> data = mAdapter.DelPics();
				tvTakePicTime.setText(strDate + "/"
						+ data.size());
				// If nothing is left, the no-video text is shown and edit mode ends. Otherwise
				// edit mode ends only when no remaining item is still selected.
				if (data.size() == 0) {
					tvNoVideo.setVisibility(View.VISIBLE);
					isEditing = false;
					layoutDel.setVisibility(View.GONE);
					btnEdit.setText(getResources().getString(R.string.main_edit));
				}else{
					boolean isNoselect = true;
					for(int i = 0;i<data.size();i++){
						DownloadedFileItem item = data.get(i);
						if(item.status == 1){
							isNoselect = false;
							break;
						}
					}
					if(isNoselect){
						isEditing = false;
						layoutDel.setVisibility(View.GONE);
						btnEdit.setText(getResources().getString(R.string.main_edit));
					}
				}
				mAdapter.notifyDataSetChanged();
				
				lDialog.dismiss();
			}
			
		});
		
		((Button) lDialog.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lDialog.dismiss();
			}
		});
		
		lDialog.show();
	}
	
	private static int getStatusBarHeight(Activity act) {
		Resources resources = act.getResources();
		// Looks up the platform's status_bar_height dimension by name and converts it to whole
		// pixels. If the name were not found, the id would be 0 and getDimensionPixelOffset would
		// throw Resources.NotFoundException.
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		int height = resources.getDimensionPixelOffset(resourceId);
		Log.e("TAG", resourceId + " -> " + height);
		return height;
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
			// Because false is returned, the grid still reports a click for this touch. For a
			// downloading item, mPosition is left unchanged, so that click is handled normally.
			DownloadedFileItem item = arrayList.get(position);
			if (item.fileStatus == FILE_STATUS_DOWNLOADING) {
				MessageDialog.showCustomMessageOKNoTitle(this,
						getResources().getText(
								R.string.add_selection_downloading_file_tips)
								.toString());
				return false;
			}
			// Recording the position makes onItemClick ignore the click that follows this long
			// press. Example: a long press on item 3 selects it and stores 3; the click on 3 then
			// only resets this to -1.
			mPosition = position;
			layoutDel.setVisibility(View.VISIBLE);
			isEditing = true;
	        btnEdit.setText(R.string.done);

			Log.d("tag", "onItemLongClick");
			if(item.status == 0){
				seletNum++;
				item.status = 1;
			}else{
				seletNum--;
				item.status = 0;
			}

			tvSelectSum.setText(String.valueOf(seletNum));
			tvTakePicTime.setText(getResources().getString(R.string.str_item_select1) + seletNum + getResources().getString(R.string.str_item_select2));
			mAdapter.notifyDataSetChanged();
			checkSelect();
			
			return false;
	}
	
	//将int转为低字节在前，高字节在后的byte数组
	public static byte[] intToByte(int n) {
		// Takes the low eight bits four times, so 0x01020304 gives {0x04, 0x03, 0x02, 0x01}. With
		// the arithmetic shift, -1 gives four 0xff bytes.
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++) {
			b[i] = (new Integer(n & 0xff)).byteValue();
			n = n >> 8;
		}
		return b;
	}
	
	// Reads a little-endian int (low byte first)
	public static int byteToInt(byte[] b) {

	    // The mask drops the sign extension of each byte. Reading from b[3] down puts b[3] in the
	    // top byte, so {0x04, 0x03, 0x02, 0x01} gives 0x01020304. At least four bytes are needed,
	    // and any beyond the fourth are ignored.
	    int mask=0xff;
	    int temp=0;
	    int n=0;
	    for(int i=3;i>=0;i--){
	        n<<=8;
	        temp=b[i]&mask;
	        n|=temp;
	    }
	    return n;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters so the bridge service stops calling into this finished screen. The thumbnail
		// thread keeps working on its own copy of the list after arrayList is set to null.
		mBridgeService.setTransferFileProgressCallback(null);
		mBridgeService.removeServiceStub(mServiceStub);
		arrayList.clear();
		arrayList = null;
	}
	
	/**
	 * Moves each bridge message onto P2PMsgHandler with the JSON text under "json", so handling
	 * happens on the thread that created the handler.
	 */
	private ServiceStub mServiceStub = new ServiceStub() {
		@Override
		public void onMessageRecieve(String did, int msg, String json) {
			Log.d(TAG, "msg:" + msg);
			Bundle bd = new Bundle();
			Message Msg = P2PMsgHandler.obtainMessage();
			Msg.what = msg;
			bd.putString("json", json);
			Msg.setData(bd);
			P2PMsgHandler.sendMessage(Msg);
		}
	};

	private Handler P2PMsgHandler = new Handler() {

		@Override
		public void handleMessage(Message matchmsg) {
			// Messages whose JSON cannot be parsed are dropped. Parsed ones are only logged,
			// whatever their id.
			Bundle bd = matchmsg.getData();
			int msg = matchmsg.what;
			JSONObject oJson = null;
			String strjson = bd.getString("json");
			try {
				oJson = new JSONObject(strjson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (oJson == null)
				return;
			Log.d(TAG, "---->msg:" + msg);
		}
	};

	@Override
	public void TransferFileProgressCallback(String did, int filetype, int totalSize, String topdir,
			 int process, int errCode) {
		// Reports from other devices are ignored. Reports for this device must also have a path
		// containing the date filter, such as "001203/04".
		if (!strDID.contentEquals(did)) {
			return;
		}

		if (!topdir.contains(mProgressFilterDate)) {
			return;
		}
		// Each report becomes its own message, so item fields and the adapter are only touched on
		// the handler's thread.
		Message msg = new Message();
		msg.what = 2;// 接收消息就知道是进度的数据
		Bundle bd = new Bundle();
		bd.putInt("progress", process);
		bd.putString("filename", topdir);// 用这个来显示进度条ui位置,并refresh
		msg.setData(bd);
		handler.sendMessage(msg);

	}
}
