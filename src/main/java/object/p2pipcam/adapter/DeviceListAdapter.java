/*
 * Backs a list view of cameras: each row shows a device's name, connection message, one or four
 * snapshot previews and buttons that forward to the owning DeviceFragmentPage. Cameras enter
 * through addCamera, which skips duplicate device ids and seeds slot 0 with the first stored
 * picture from the database. getView then builds or reuses a row holder and binds it to the
 * CameraListItem, and updateCameraListItemUI fills it. Row buttons carry the list position as
 * their view tag, and the listeners hand it back to the page, so positions must match
 * mCamListItems order. Most list changes and row building lock on the adapter instance.
 */
package object.p2pipcam.adapter;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.dorsavik.s680.BridgeService;
import com.dorsavik.s680.DeviceFragmentPage;
import com.dorsavik.s680.LuDeviceStateCenter;
import com.dorsavik.s680.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.utils.DatabaseUtil;
import object.p2pipcam.utils.HorizontalListView;
import object.p2pipcam.utils.LuUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceListAdapter extends BaseAdapter {
	private static final String TAG = "DeviceListAdapter";
    private LayoutInflater listContainer = null;
    private Context context = null;
    /**
     * Opaque ARGB colours used by createQRCode for set and unset matrix modules.
     */
    private static final int WHITE = 0XFFFFFFFF;
	private static final int BLACK = 0XFF000000;
	/**
	 * Read from the static service instance when the adapter is created; getView reads its camera
	 * list to choose between the single-pane and four-pane layout.
	 */
	private BridgeService mBridgeService = BridgeService.mSelf;
	
	private DeviceFragmentPage devFrgPage;
	
    /**
     * Row models in display order; an index here is the position passed to getView and stored in
     * groupPos.
     */
    public ArrayList<CameraListItem> mCamListItems = new ArrayList<CameraListItem>();
    /**
     * Per-camera row model linking the parameters bean, its preview drawables and the view holder
     * it is currently bound to.
     */
    public class CameraListItem {
    	/**
    	 * One drawable per video channel; updateCameraListItemUI reads index i for each snapshot
    	 * view of the bound row, and only slot 0 is written by the code here.
    	 */
    	public Drawable[] snapshoot = null;
    	
    	public CameraViewItem mCameraViewItem = null;
    	public boolean mSelected = false;
    	public CameraParamsBean cpb = null; 
    	/**
    	 * Position this item was last bound at in getView; copied into every button tag so click
    	 * handlers can address the item.
    	 */
    	public int groupPos;
    	
    	public ArrayList<Map<String, Object>> mSensorList;
    }
    
    private DatabaseUtil dbUtil;
    public DeviceListAdapter(Context context, DeviceFragmentPage devFrgPage) {
    	this.devFrgPage = devFrgPage;
    	this.context = context;
    	listContainer = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	dbUtil = new DatabaseUtil(context);
    	mCamListItems.clear();
    }
    
    /**
     * Returns false without change when an item with the same did already exists, and true after
     * appending the new item. Does not notify the list view.
     */
    public boolean addCamera(CameraParamsBean cpb) {
    	Log.d("DeviceFragmentPage", "...............addCamera...." + cpb.did);
    	// The do/while(false) lets a failed duplicate check break out to the single false return.
    	do {
			if(!CheckCameraInfo(cpb.did)) {
				break;
			}
    	
	    	CameraListItem item = new CameraListItem();
	    	
	    	// A new item has no cpb yet, so this test takes the else branch and four slots are
	    	// allocated; the channel-count branch applies only to an item that already carries a
	    	// bean.
	    	if(item.snapshoot == null) {
	    		//判断通道数来生成snapshot数量
	    		if(item.cpb != null && item.cpb.mIPCNetSysInfo != null && item.cpb.mIPCNetSysInfo.video_input != null) {
	    			item.snapshoot = new Drawable[item.cpb.mIPCNetSysInfo.video_input.length];
	    		}else {
	    			item.snapshoot = new Drawable[4];
	    		}
	    	}
	    	item.snapshoot[0] = null;
	    	item.cpb = cpb;
	    	item.mSelected = false;
	    	
	    	// getFristPic falls back to the default header icon when no picture is stored, so slot
	    	// 0 is filled either way.
	    	Drawable drawable = getFristPic(item.cpb.did);
	    	if(drawable != null) {
	    		if(item.snapshoot == null) {
	    			item.snapshoot = new Drawable[4];
	    		}
	    		
	    		item.snapshoot[0] = drawable;
	    	}
	    	
			// Appending under the adapter lock keeps getView and the delete and update methods
			// from seeing the list mid-change.
			synchronized (this) {
				mCamListItems.add(item);
			}
			
			return true;
    	}while(false);
		return false;
    }
    
    /**
     * Reads the CameraViewItem from the view tag, so it must run after getView has called setTag.
     * Listeners are set once per inflated row. Each one reads the position from its view's tag at
     * click time, and updateCameraListItemUI refreshes that tag on every bind, so a recycled row
     * routes clicks to its current camera.
     */
    public void initListener(View convertView) {
    	CameraViewItem cvi = (CameraViewItem) convertView.getTag();
    	if(cvi == null) {
    		Log.d("DeviceListAdapter", "updateCameraListItemUI cvi = " + cvi);
    		return;
    	}
    	Log.d("DeviceListAdapter", "initListener cvi = " + cvi);
    	
    	cvi.imgBtnSetting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("DeviceListAdapter", "setting clicked..." + v.getTag());
				devFrgPage.showSettingPage((Integer) v.getTag());
			}
		});
    	cvi.fourGBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				devFrgPage.show4GCharge((Integer) v.getTag());
			}
		});
		cvi.playback_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("DeviceListAdapter", "playback clicked..." + v.getTag());
				devFrgPage.showPlaybackPage((Integer) v.getTag());
			}
		});
		cvi.cloudfile_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("DeviceListAdapter", "cloud clicked..." + v.getTag());
				devFrgPage.showCloudPage((Integer) v.getTag());
			}
		});
		cvi.message_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("DeviceListAdapter", "message clicked..." + v.getTag());
				devFrgPage.showOneKeyAlarmPage((Integer) v.getTag());
			}
		});
		// The preview image and the status text share the same actions: a tap starts playback, and
		// a long press opens the settings pop-up, returning true so no click follows.
		cvi.play_video_iv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("DeviceListAdapter", "play video clicked " + v.getTag());
				devFrgPage.willPlayDeviceVideo((Integer) v.getTag());
			}
		});
		cvi.play_video_iv.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				Log.d("DeviceListAdapter", "play video long clicked " + v.getTag());
				devFrgPage.showSettingPopWindow((Integer) v.getTag());
				return true;
			}
		});
		cvi.devStatus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("DeviceListAdapter", "play video clicked " + v.getTag());
				devFrgPage.willPlayDeviceVideo((Integer) v.getTag());
			}
		});
		cvi.devStatus.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				Log.d("DeviceListAdapter", "play video long clicked " + v.getTag());
				devFrgPage.showSettingPopWindow((Integer) v.getTag());
				return true;
			}
		});
		// The QR dialog is handled inside the adapter rather than by the page.
		cvi.qrcode_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showQrcodeAction((Integer) v.getTag());
			}
		});
    }
    
    /**
     * Fills a bound row from its CameraListItem. getView must first set both the view tag and the
     * holder's mCameraListItem.
     */
    public void updateCameraListItemUI(View convertView) {
    	CameraViewItem cvi = (CameraViewItem) convertView.getTag();
    	CameraListItem item = cvi.mCameraListItem;
    	CameraParamsBean cpb = item.cpb;
    	if(cvi == null || cpb == null) {
    		Log.d("DeviceListAdapter", "updateCameraListItemUI cvi = " + cvi + " cpb = " + cpb);
    		return;
    	}
    	// Tags carry the current position for the click listeners set in initListener.
    	cvi.imgBtnSetting.setTag(item.groupPos);
    	cvi.fourGBtn.setTag(item.groupPos);
    	cvi.playback_btn.setTag(item.groupPos);
    	cvi.cloudfile_btn.setTag(item.groupPos);
    	cvi.message_btn.setTag(item.groupPos);
    	cvi.play_video_iv.setTag(item.groupPos);
    	cvi.devStatus.setTag(item.groupPos);
    	cvi.qrcode_btn.setTag(item.groupPos);
    	
    	//Displays the loading image
 		for(int i=0; i<cvi.imgSnapShot.length; i++) {
			// Indexed by the row's snapshot views, not by the drawable array: a four-pane row
			// reads slots 0 to 3 and a single-pane row only slot 0. An empty slot gets the default
			// header icon.
			if(item.snapshoot[i] != null) {
				cvi.imgSnapShot[i].setBackgroundDrawable(item.snapshoot[i]);
			}else {
				cvi.imgSnapShot[i].setBackgroundResource(R.drawable.new_header_icon);
			}
 		}
 		
    	cvi.devName.setText(cpb.name);
    	// The message text comes from the shared device-state centre; when the status is 6 and
    	// flowResult is non-null, flowResult is shown instead.
    	String errorMsg = LuDeviceStateCenter.getInstance().errorForDevid(cpb.did);
    	if(cpb.getStatus() == 6 && cpb.flowResult != null) {
    		errorMsg = cpb.flowResult;
    	}
    	cvi.devStatus.setText(errorMsg);
    	// Online (status 2) shows the play overlay and hides the status text; any other status
    	// hides the overlay and shows the message.
    	if(cpb.getStatus() == 2) {
    		//在线
    		cvi.play_video_iv.setVisibility(View.VISIBLE);
    		cvi.devStatus.setVisibility(View.GONE);
    		// Stays false when the motion-alarm JSON is absent, lacks Alarm or Enable, or fails to
    		// parse, so the label then reads disarmed.
    		boolean isOpenMontionAlarm = false;
    		if(cpb.mMotionAlarmJson != null) {
    			try {
					JSONObject obj = cpb.mMotionAlarmJson.getJSONObject("Alarm");
					isOpenMontionAlarm = obj.getBoolean("Enable");
				} catch (JSONException e) {
					e.printStackTrace();
				}
    		}
    		cvi.messageBtnTextView.setText(isOpenMontionAlarm ? "已布防" : "已撤防");
    	}else {
    		cvi.play_video_iv.setVisibility(View.GONE);
    		cvi.devStatus.setVisibility(View.VISIBLE);
    	}
    	//4G 充值按钮
    	if(cpb.support4GCharge()) {
    		// The 4G button shows only when the bean supports 4G charging and the service is not
    		// in test time; the test-time check runs last, so it overrides.
    		cvi.fourGBtn.setVisibility(View.VISIBLE);
    	}else {
    		cvi.fourGBtn.setVisibility(View.GONE);
    	}
    	if(BridgeService.mSelf.isTestTime()) {
    		cvi.fourGBtn.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Looks up the stored first-picture path for did and decodes it, opening the database helper
     * on each call. Returns the default header icon when no row exists or decoding yields null.
     */
    public Drawable getFristPic(String did) {
		dbUtil.open();
		Cursor cursor = dbUtil.queryFirstpic(did);
		
		Bitmap bitmap = null;
		// Only the first row of the cursor is used.
		if(cursor.moveToNext()){	
			bitmap = BitmapFactory.decodeFile(cursor.getString(cursor.getColumnIndex("filepath")));
		}
		
		// Closed before the result is built, so the cursor is released on both return paths.
		cursor.close();
		if (bitmap == null) {
			return context.getResources().getDrawable(R.drawable.new_header_icon);
		}else {
			return new BitmapDrawable(bitmap);
		}
	}
    
    //显示二维码
	private void showQrcodeAction(final int position) {
		// Shows a translucent dialog titled with the device id and holding its QR code. If
		// encoding throws, the method returns before the dialog is shown.
		final CameraParamsBean cpb = mCamListItems.get(position).cpb;
		final Dialog lDialog = new Dialog(context,android.R.style.Theme_Translucent_NoTitleBar);
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		lDialog.setContentView(R.layout.qrcodedialogview);
		
		TextView title_textview = (TextView) lDialog.findViewById(R.id.dialog_title);
		title_textview.setText(cpb.did);
		//创建二维码
		try {
			// 200 is the requested side length of the QR bitmap in pixels.
			Bitmap qrcodeBitmap = createQRCode(cpb.did, 200);
			ImageView qrcode_img = (ImageView) lDialog.findViewById(R.id.qrcode_img);
			qrcode_img.setBackgroundDrawable(new BitmapDrawable(qrcodeBitmap));
		} catch (WriterException e1) {
			e1.printStackTrace();
			return;
		}
		
		Button share_btn = (Button) lDialog.findViewById(R.id.share_qrcode_btn);
		share_btn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
		share_btn.getPaint().setAntiAlias(true);//抗锯齿
		share_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each button re-reads the item by position at click time rather than using the
				// bean captured when the dialog opened.
				CameraParamsBean cpb = mCamListItems.get(position).cpb;
				File cacheDir = context.getExternalCacheDir();
				// The file name is the device id plus .jpg in the app's external cache directory,
				// so sharing the same camera again overwrites the earlier file.
				File saveFile = new File(cacheDir, cpb.did + ".jpg");
				FileOutputStream fos;
				try {
					// If the file cannot be opened, nothing is written or shared.
					fos = new FileOutputStream(saveFile);
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
					return;
				}
				Bitmap qrcodeBitmap = null;
				try {
					// The QR image is encoded again here rather than taken from the dialog's view.
					qrcodeBitmap = createQRCode(cpb.did, 200);
				} catch (WriterException e1) {
					e1.printStackTrace();
				}
				// JPEG at quality 100. The stream is flushed only when compress reports success,
				// and closed either way.
				boolean status = qrcodeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				try {
					if (status) {
						fos.flush();
					}
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Shares the single saved file through LuUtil.shareImages as a one-element path
				// list.
				ArrayList<String> filePathList = new ArrayList<String>();
				filePathList.add(saveFile.getAbsolutePath());
				LuUtil.shareImages(context, filePathList, "");
			}
		});
		
		Button copy_id_btn = (Button) lDialog.findViewById(R.id.copy_id_btn);
		copy_id_btn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
		copy_id_btn.getPaint().setAntiAlias(true);//抗锯齿
		copy_id_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CameraParamsBean cpb = mCamListItems.get(position).cpb;
				//拿到剪切板管理器
				ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);  
				// Copies the device id with surrounding whitespace removed, then confirms with a
				// short toast.
				cmb.setText(cpb.did.trim());
				
				Toast.makeText(context, context.getResources().getString(R.string.str_copy_done),  
					      Toast.LENGTH_SHORT).show();
			}
		});
		
		Button ok_btn =	(Button) lDialog.findViewById(R.id.ok);
		ok_btn.setText(R.string.str_ok);
		ok_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The OK button only closes the dialog.
				lDialog.dismiss();
			}
		});
		
		lDialog.show();
	}
	
	/**
	 * Direct index access; an out-of-range position throws from ArrayList.get.
	 */
	public CameraListItem getItemCamera(int position) {
		Log.d(TAG, "mCamListItems size:" + mCamListItems.size() + " position:" + position);
		return mCamListItems.get(position);
	}
    
    /**
     * Returns true when no listed item has this did, meaning the id is new; addCamera treats false
     * as a duplicate. Every listed item must have a non-null cpb.
     */
    private boolean CheckCameraInfo(String did) {
		synchronized (this) {
			for(CameraListItem item : mCamListItems) {
				if(item.cpb.did.equals(did)) {
					return false;
				}
			}
		}
		return true;
	}
    
    /**
     * Returns null when position is past the end. Both orientations return the same item; any
     * orientation other than portrait or landscape leaves item null.
     */
    public CameraListItem getItemContent(int position) {
		synchronized (this) {
			if(position >= mCamListItems.size()) {
				return null;
			}
			
			CameraListItem item = null;
			if(devFrgPage.mOrientation == Configuration.ORIENTATION_PORTRAIT) {
				
				item = mCamListItems.get(position);
				
			}else if(devFrgPage.mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				
				 item = mCamListItems.get(position);
			}
			
			return item;
		}
	}
    
    /**
     * Removes the first item whose did matches and notifies the list view. Returning right after
     * remove stops the for-each iterator from advancing over the changed list, which would throw
     * ConcurrentModificationException.
     */
    public boolean delCamera(String did) {
    	synchronized(this) {
    		for(CameraListItem item : mCamListItems) {
    			if(did.equals(item.cpb.did)) {
    				mCamListItems.remove(item);
    				this.notifyDataSetChanged();
    				Log.e("delCamera", "Call delCamera");
    				return true;
    			}
    		}
    	}
    	return false;
	}
    
    /**
     * Stores missBitmap in slot 0 of the matching camera's drawables, allocating the array by
     * channel count if it is absent, with one slot when video_input is null. Returns false when no
     * item has this did. Does not notify the list view.
     */
    public boolean UpdateCameraImage(String did, Drawable missBitmap) {
    	synchronized (this) {
	    	for(CameraListItem item : mCamListItems) {
	    		if(did.equals(item.cpb.did)) {
	    			if(item.snapshoot == null) {
	    				if(item.cpb.mIPCNetSysInfo.video_input != null) {
	    					item.snapshoot = new Drawable[item.cpb.mIPCNetSysInfo.video_input.length];
	    				}else {
	    					item.snapshoot = new Drawable[1];
	    				}
	    			}
	    			item.snapshoot[0] = missBitmap;
	    			return true;
	    		}
	    	}
    	}
    	
    	return false;
    } 
    
    /**
     * Clears the rows without taking the adapter lock and without notifying the list view.
     */
    public void restoreDeviceList() {
    	mCamListItems.clear();
    }
    
	public int getCount() {
		if (mCamListItems == null) {
			return 0;
		}
		return mCamListItems.size();
	}

	public Object getItem(int position) {
		if (mCamListItems == null) {
			return null;
		}
		// Throws for out-of-range positions, unlike getItemContent, which returns null.
		return mCamListItems.get(position);
	}

	/**
	 * Use the array index as a unique id.
	 * 
	 * @see android.widget.ListAdapter#getItemId(int)
	 */
	public long getItemId(int position) {
		// Ids are plain positions, so they shift when earlier items are removed.
		return position;
	}

	/**
	 * Make a view to hold each row.
	 * 
	 * @see android.widget.ListAdapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// Builds or reuses a row and binds it to the item at position. The layout choice reads
		// BridgeService's camera list at the same index, so that list is expected to be in the
		// same order as mCamListItems.
		Log.d("DeviceFragmentPage", "......mCamListItems = " + mCamListItems.size());
		CameraListItem item = mCamListItems.get(position);
		synchronized (this) {
			CameraViewItem cvi = null;
			if(convertView != null) {
				cvi = (CameraViewItem) convertView.getTag();
				// A recycled row whose preview layout does not match this camera is inflated again.
				ArrayList<CameraParamsBean> cpbList = mBridgeService.getCameraList();
				// multi is true when the camera at this position reports more than one video
				// input. For example, a recycled single-pane row with one snapshot view, shown for
				// a four-input camera, gives true != false, so the row is dropped and inflated
				// again.
				boolean multi = cpbList != null && cpbList.size() > position
						&& cpbList.get(position).mIPCNetSysInfo != null
						&& cpbList.get(position).mIPCNetSysInfo.video_input != null
						&& cpbList.get(position).mIPCNetSysInfo.video_input.length > 1;
				if((cvi.imgSnapShot.length > 1) != multi) {
					convertView = null;
				}
			}
			if (convertView == null) {
				
				CameraViewItem viewItem = new CameraViewItem();
				viewItem.mVideoNum = 1;
				ArrayList<CameraParamsBean> cpbList = mBridgeService.getCameraList();
				if (cpbList != null && cpbList.size() > position) {
					CameraParamsBean cpb = cpbList.get(position);
					// Both branches inflate the same layout and toggle which preview area is
					// visible. A multi-channel camera always gets four snapshot views: two inputs
					// still give four views, with mVideoNum set to 2.
					if(cpb.mIPCNetSysInfo != null && cpb.mIPCNetSysInfo.video_input != null && cpb.mIPCNetSysInfo.video_input.length > 1) {
						// Inflates the convertView which will be used to
						// read the details of an imitem
						convertView = listContainer.inflate(R.layout.large_preview_camera_list_item, null);
						// 将h264图片填充进来
						viewItem.imgSnapShot = new ImageView[4];
						viewItem.mVideoNum = cpb.mIPCNetSysInfo.video_input.length;

						convertView.findViewById(R.id.ll_multi_preview).setVisibility(View.VISIBLE);
						convertView.findViewById(R.id.rl_single_preview).setVisibility(View.GONE);
						
					}else {
						// Inflates the convertView which will be used to
						// read the details of an imitem
						convertView = listContainer.inflate(R.layout.large_preview_camera_list_item, null);
						// 将h264图片填充进来
						viewItem.imgSnapShot = new ImageView[1];
						viewItem.mVideoNum = 1;
						convertView.findViewById(R.id.ll_multi_preview).setVisibility(View.GONE);
						convertView.findViewById(R.id.rl_single_preview).setVisibility(View.VISIBLE);
						
					}
				}
				
				// Reached when the service list has no entry at this position; the row then keeps
				// the layout's own preview visibility and the single-pane holder below.
				if(convertView == null) {
					// Inflates the convertView which will be used to
					// read the details of an imitem
					convertView = listContainer.inflate(R.layout.large_preview_camera_list_item, null);
				}
				
				//缓存
				viewItem.convertView = convertView;
				// imgSnapShot is null only in that fallback case.
				if(viewItem.imgSnapShot == null) {
					viewItem.imgSnapShot = new ImageView[1];
					viewItem.mVideoNum = 1;
				}
				// Single-pane rows use img_snapshot; for four-pane rows this slot is overwritten
				// by the quadrant views below.
				viewItem.imgSnapShot[0] = (ImageView) convertView.findViewById(R.id.img_snapshot);
				if(viewItem.imgSnapShot.length > 1) {
					viewItem.imgSnapShot[0] = (ImageView) convertView.findViewById(R.id.img_snapshot0);//左上
					viewItem.imgSnapShot[1] = (ImageView) convertView.findViewById(R.id.img_snapshot1);//右上
					viewItem.imgSnapShot[2] = (ImageView) convertView.findViewById(R.id.img_snapshot2);//左下
					viewItem.imgSnapShot[3] = (ImageView) convertView.findViewById(R.id.img_snapshot3);//右下
				}

				viewItem.play_video_iv = (ImageView) convertView.findViewById(R.id.play_video_iv);
				viewItem.devName = (TextView) convertView.findViewById(R.id.camera_dev_name);
				viewItem.devStatus = (TextView) convertView.findViewById(R.id.text_p2p_status);
				viewItem.imgBtnSetting = (LinearLayout) convertView.findViewById(R.id.setting_btn_layout);
				viewItem.fourGBtn = (LinearLayout) convertView.findViewById(R.id.four_g_btn_layout);
				viewItem.playback_btn = (LinearLayout) convertView.findViewById(R.id.playback_btn_layout);
				viewItem.cloudfile_btn = (LinearLayout) convertView.findViewById(R.id.cloud_btn_layout);
				viewItem.message_btn = (LinearLayout) convertView.findViewById(R.id.message_btn_layout);
				viewItem.messageBtnTextView = (TextView) convertView.findViewById(R.id.message_btn_text);
				viewItem.qrcode_btn = (ImageView) convertView.findViewById(R.id.qrcode_btn);
				// In test time the cloud button is hidden once, when the row is created.
				if(BridgeService.mSelf.isTestTime()) {
					viewItem.cloudfile_btn.setVisibility(View.GONE);
				}
				// The holder must be tagged before initListener, which reads it back from the tag.
				convertView.setTag(viewItem);
				
				initListener(convertView);
				
			} else {
				// View组里面的view
				// 获取已经有的View，和其对应的标签
				// convertView已经产生.
				// 对应一个view
				CameraViewItem viewItem = (CameraViewItem) convertView.getTag();
			}
		
		// Binding runs for new and recycled rows alike: the item and holder point at each other,
		// groupPos records the position, and mVideoNum is refreshed from the item's own bean,
		// falling back to 1.
		item.mCameraViewItem = (CameraViewItem) convertView.getTag(); 
		item.groupPos = position;
		
		CameraViewItem viewItem = (CameraViewItem) convertView.getTag();
		viewItem.mCameraListItem = item;
		
		if(item.cpb != null) {
			if(item.cpb.mIPCNetSysInfo != null && item.cpb.mIPCNetSysInfo.video_input != null) {
				viewItem.mVideoNum = item.cpb.mIPCNetSysInfo.video_input.length;
			}else {
				viewItem.mVideoNum = 1;
			}
		}
		// Runs last, after mCameraListItem and groupPos are set, because it reads both.
		updateCameraListItemUI(convertView);
		
		return convertView;
		}
	}
	
	/**
	 * 用字符串生成二维码
	 * @throws WriterException
	 */
	public static Bitmap createQRCode(String str,int widthAndHeight) throws WriterException {
		// Encodes str as a QR code into a bitmap, black for set modules and white otherwise. The
		// string is turned into UTF-8 bytes and rebuilt as ISO-8859-1, which maps each byte to one
		// char, so the encoder receives the UTF-8 bytes one per character. Returns null if an
		// encoding name is unsupported; a WriterException from the encoder reaches the caller.
		Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
		hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
		// 生成二维矩阵,编码时要指定大小,不要生成了图片以后再进行缩放,否则会模糊导致识别失败
		BitMatrix matrix = null;
		try {
			matrix = new MultiFormatWriter().encode(new String(
					str.getBytes("UTF-8"), "ISO-8859-1"),
					BarcodeFormat.QR_CODE, widthAndHeight, widthAndHeight);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}

		// Width and height are read back from the matrix rather than assumed equal to
		// widthAndHeight.
		int width = matrix.getWidth();
		int height = matrix.getHeight();

		// Row-major ARGB buffer: module (x, y) lands at y * width + x, so in a 200-wide matrix (3,
		// 2) goes to index 403.
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (matrix.get(x, y)) {
					pixels[y * width + x] = BLACK;
				} else {
					pixels[y * width + x] = WHITE;
				}
			}
		}
		// ARGB_8888 matches the 32-bit colours written above; setPixels copies the whole buffer
		// with stride width.
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
    
    /**
     * Row view holder stored as the row view's tag; getView fills it once per inflation and
     * rebinds it to a CameraListItem on every call.
     */
    public class CameraViewItem {
    	public View convertView;
    	/**
    	 * Length 1 for single-pane rows and 4 for four-pane rows; getView compares this length
    	 * with the camera's channel count to decide whether a row can be reused.
    	 */
    	public ImageView[] imgSnapShot;
    	public TextView devName;
    	public TextView devStatus;
    	public LinearLayout imgBtnSetting;
    	public ImageView play_video_iv;
    	public TextView messageBtnTextView;
    	public LinearLayout playback_btn;
    	public LinearLayout cloudfile_btn;
    	public LinearLayout message_btn;
    	public LinearLayout fourGBtn;
    	public ImageView qrcode_btn;
    	public HorizontalListView mSensorListView;
    	public CameraListItem mCameraListItem;
    	/**
    	 * Channel count of the bound camera, taken from its video inputs, or 1 when those are
    	 * unknown.
    	 */
    	public int mVideoNum;
    }
}
