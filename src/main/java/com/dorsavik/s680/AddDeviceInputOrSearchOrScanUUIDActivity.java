/*
 * Lets the user supply a camera ID by typing it, scanning a QR code, or picking it from a LAN
 * search, and then hands that ID to AddDeviceActivity. A search clears the adapter, shows the
 * spinner, asks BridgeService to search with this activity as the result handler, and schedules
 * updateThread after SEARCH_TIME. Found devices arrive through setSearchResultData into
 * listAdapter. updateThread then stops the native search and sends message 1, and
 * updateListHandler shows the list. Scanned and picked IDs pass through CheckID, which may swap
 * them for another ID from a decrypted asset table chosen by locale country.
 */
package com.dorsavik.s680;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zxing.activity.CaptureActivity;

import fenzhi.nativecaller.NativeCaller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import object.p2pipcam.adapter.SearchListAdapter;
import object.p2pipcam.bean.SearchResultHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddDeviceInputOrSearchOrScanUUIDActivity extends BaseActivity implements
		View.OnClickListener, SearchResultHandler {
	private final static String TAG = "AddDeviceInpu...";
	
	
	/**
	 * Length in milliseconds of the LAN search window before updateThread stops it and shows the
	 * results.
	 */
	private static final int SEARCH_TIME = 3000;

	private ImageButton back;
	private Button next_btn;
	private ImageButton scan_id;
	private Button  search_device_in_lan_btn;
	private EditText uuid_et;
	/**
	 * Filled by selfPermissionGranted; if the package lookup fails it keeps its previous value,
	 * initially 0.
	 */
	private int targetSdkVersion;
	
	/**
	 * Created in onCreate before any search can start, filled by setSearchResultData and read by
	 * updateListHandler to build the result dialog.
	 */
	private SearchListAdapter listAdapter = null;

	/**
	 * Blocks the search button while true; set back to false when a search ends with no devices
	 * found.
	 */
	private boolean  isSearched;
	private ProgressDialog progressdlg = null;
	/**
	 * Taken from the static BridgeService.mSelf in onCreate; startSearch calls it directly, so
	 * that instance must exist before a search is started.
	 */
	private BridgeService mBridgeService = null;
	
	/**
	 * Posted by startSearch with a SEARCH_TIME delay on updateListHandler, so it runs on the main
	 * thread; it ends the native search, hides the spinner and queues message 1 to show the
	 * results.
	 */
	Runnable updateThread = new Runnable() {
		@Override
		public void run() {
			NativeCaller.IPCNetStopSearchDevice();
			progressdlg.dismiss();
			Message message = updateListHandler.obtainMessage();
			message.what = 1;
			updateListHandler.sendMessage(message);
		}
	};
	
	/**
	 * Handles only what == 1: with results it shows a list dialog whose Refresh button reruns
	 * startSearch and whose rows fill uuid_et; with none it shows a toast.
	 */
	Handler updateListHandler = new Handler() {
		@SuppressWarnings("deprecation")
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// Refreshes the adapter so the dialog reflects devices added by
				// setSearchResultData during the window.
				listAdapter.notifyDataSetChanged();
				if(listAdapter.getCount() > 0){
					AlertDialog.Builder abuilder = new AlertDialog.Builder(AddDeviceInputOrSearchOrScanUUIDActivity.this);
					abuilder.setTitle(getResources().getString(R.string.add_search_result));
					abuilder.setPositiveButton(getResources().getString(R.string.refresh),
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									startSearch();
								}
							});

					abuilder.setNegativeButton(
							getResources().getString(R.string.str_cancel), null);

					abuilder.setAdapter(listAdapter, new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									// which is the tapped row index; a null item leaves the text
									// field unchanged.
									SearchListAdapter.SearchDevItem anItem =  listAdapter.getItemContent(which);
									if(anItem == null)
										return;

									uuid_et.setText(CheckID(anItem.uuid));
								}
							});

					abuilder.show();
				}
				else{
					// The literal 1 is the duration argument, the same value as Toast.LENGTH_LONG.
					Toast.makeText(AddDeviceInputOrSearchOrScanUUIDActivity.this, getResources().getString(R.string.add_search_no), 1).show();
					isSearched = false;
				}
			}
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_device_by_input_search_scan_uuid);
		
		mBridgeService = BridgeService.mSelf;

		// One spinner is built here and reused for every search; setCancelable(false) means only
		// its Cancel button closes it.
		progressdlg = new ProgressDialog(this);
		progressdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressdlg.setMessage(getString(R.string.searching_tip));
		progressdlg.setCancelable(false);
		progressdlg.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.operation_cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						// Cancel stops the native search off the main thread and removes the
						// pending updateThread, so no result dialog appears after the user
						// cancels.
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								NativeCaller.IPCNetStopSearchDevice();
								progressdlg.dismiss();
								updateListHandler.removeCallbacks(updateThread);
							}
						}).start();
					}
				});
		
		listAdapter = new SearchListAdapter(this);
		initView();
		initListener();
	}
	
	private void initListener()
	{
		back.setOnClickListener(this);
		next_btn.setOnClickListener(this);
		scan_id.setOnClickListener(this);
		search_device_in_lan_btn.setOnClickListener(this);
	}
	
	private void initView()
	{
		back = (ImageButton)findViewById(R.id.back);
		next_btn = (Button)findViewById(R.id.next_btn);
		scan_id = (ImageButton)findViewById(R.id.scan_id);
		uuid_et = (EditText)findViewById(R.id.uuid_et);
		search_device_in_lan_btn=(Button)findViewById(R.id.search_device_in_lan_btn);
	}

	private void startSearch()
	{
		// Clears the previous results so the dialog lists only devices reported during this run.
		listAdapter.ClearAll();
		progressdlg.show();
		mBridgeService.startSearch(this);
		// Schedules the stop-and-show step; the spinner stays up for the whole SEARCH_TIME window
		// unless cancelled.
		updateListHandler.postDelayed(updateThread, SEARCH_TIME);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.back:
			finish();
			break;
			
		case R.id.next_btn:
		{
			String uuid = uuid_et.getText().toString();
			// A typed ID needs at least two characters, otherwise Next does nothing;
			// AddDeviceActivity answers under request code 201.
			if(uuid != null&uuid.length() > 1)
			{
				Intent aIntent = new Intent(AddDeviceInputOrSearchOrScanUUIDActivity.this, AddDeviceActivity.class);
				// The extra is the int resource id of the string, not its text.
				aIntent.putExtra("add_device_action", R.string.add_device_in_network);
				aIntent.putExtra("cameraid", uuid);
				startActivityForResult(aIntent, 201);
			}
			break;
		}
		
		case R.id.scan_id:
			Intent intent = new Intent(AddDeviceInputOrSearchOrScanUUIDActivity.this, CaptureActivity.class);
			// 2017 marks the scanner result so onActivityResult can tell it apart from 201.
			startActivityForResult(intent, 2017);
			break;
		case R.id.search_device_in_lan_btn:
			if(!isSearched)
				startSearch();
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.e(TAG, "requestCode:"+requestCode+" resultCode:"+resultCode);
		// Only a result carrying "Flag" closes this screen, passing the same data upward with code
		// 201; otherwise the user stays to try another ID.
		if(requestCode == 201)
		{
			if(data != null &&  data.hasExtra("Flag"))
			{
				this.setResult(201, data);
				this.finish();
			}
		}
		else if(requestCode == 2017)
		{
			// The scanner returns the ID in "cameraid"; an empty value shows a failure toast, and
			// any other value goes through CheckID before it fills the field.
			if(data != null &&  data.hasExtra("cameraid"))
			{
				String str =  new String(data.getStringExtra("cameraid"));
				
				if(!TextUtils.isEmpty(str))
					uuid_et.setText(CheckID(str));
				else
					showToast(R.string.scan_cameraid_fail);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Called once for each device found by the search started in startSearch; sn, strMac and port
	 * are not stored, and strDID becomes the ID later offered in the dialog.
	 */
	@Override
	public void setSearchResultData(int sn, String strDID, String strName,
			String strIP, String strMac, int port, int listIdx) {
		Log.d(TAG, "SearchResult:"+strIP+" dev:"+listIdx);
		listAdapter.AddCamera(strDID, strName, strIP, listIdx, false);
	}
	
	/**
	 * Returns true below API 23; on API 23+ with a target of 23+ it returns the
	 * checkSelfPermission outcome; on API 23+ with a lower target it shows a toast and returns
	 * true.
	 */
	public boolean selfPermissionGranted(String permission) {
		// For Android < Android M, self permissions are always granted.
		boolean result = true;
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			targetSdkVersion = packageInfo.applicationInfo.targetSdkVersion;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (Build.VERSION.SDK_INT >= 23) {
			if (targetSdkVersion >= 23) {
				result = this.checkSelfPermission(permission)
						== PackageManager.PERMISSION_GRANTED;
				Log.i("ContextCompat", result + "前" + permission);
			} else {
				Toast.makeText(this, getResources().getString(R.string.adhoc_not_supported_yet), Toast.LENGTH_LONG).show();
			}
		}

		return result;
	}
	
	/**
	 * Full-screen translucent dialog about the camera permission: OK opens system Settings and
	 * closes it, Cancel just closes it. A view of status-bar height in the top-bar colour is added
	 * to the decor to fill the translucent status area.
	 */
	private void showGoSetPermissionDialog() {
		 final Dialog
		 lDialog=new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar);
		 lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		 Window window = lDialog.getWindow();
		 window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		 ViewGroup parent = (ViewGroup) window.getDecorView();
		 View status = new View(this);
		 status.setLayoutParams(new
		         ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(this)));
		 status.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
		 parent.addView(status);
		 lDialog.setContentView(R.layout.r_okcanceldialogprogressview);
		 
		 Button
		 lOkButton=(Button)lDialog.findViewById(R.id.ok);
		 TextView title = (TextView) lDialog.findViewById(R.id.dialog_message);
		 title.setText(getResources().getString(R.string.str_permission_messege_camere));
		 lOkButton.setText(R.string.str_ok);
		 
		 lOkButton.setOnClickListener(new View.OnClickListener() {
		 @Override
		 public void onClick(View view) {
		         startActivity(new Intent(Settings.ACTION_SETTINGS));
		     lDialog.dismiss();
		 }
		 });
		 Button
		 btcc=(Button)lDialog.findViewById(R.id.cancel);
		 btcc.setOnClickListener(new View.OnClickListener() {
		 @Override
		 public void onClick(View view) {
		       lDialog.dismiss();
		 }
		 });
		
		 lDialog.show();
	}
    /**
     * Looks up the platform dimen "status_bar_height" by name and returns its pixel offset.
     */
    private static int getStatusBarHeight(Activity activity) {
        int statusBarHeight = 0;
        Resources res = activity.getResources();
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        Log.e("TAG",resourceId+" -> "+res.getDimensionPixelOffset(resourceId));
        statusBarHeight = res.getDimensionPixelOffset(resourceId);
        return statusBarHeight;
    }

	/**
	 * Chooses a table by locale country: "CN" reads cn.txt, "VN" reads ai.txt, anything else reads
	 * us.txt. It decrypts the text with BridgeService.decrypt, parses a JSON array of {oldID,
	 * newID} objects and returns newID from the first object whose oldID equals Uid. With no match
	 * or a JSONException it returns Uid unchanged, so an unknown ID such as "ABC" comes back as
	 * "ABC".
	 */
	public String CheckID(String Uid) {
		String json;
		String language = getResources().getConfiguration().locale.getCountry();
		if (language.equals("CN")) {
			String EnJson = getJson("cn.txt");
			json = BridgeService.decrypt("YOUR_AES_KEY_16B", EnJson);
			try {
				JSONArray array = new JSONArray(json);
				for (int i = 0; i < array.length() - 1; i++) {
					JSONObject Object = array.getJSONObject(i);
					if (Object.getString("oldID").equals(Uid)) {
						return Object.getString("newID");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else if (language.equals("VN")) {
			String EnJson = getJson("ai.txt");
			json = BridgeService.decrypt("YOUR_AES_KEY_16B", EnJson);
			try {
				JSONArray array = new JSONArray(json);
				for (int i = 0; i < array.length() - 1; i++) {
					JSONObject Object = array.getJSONObject(i);
					if (Object.getString("oldID").equals(Uid)) {
						return Object.getString("newID");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else if (!language.equals("CN")
				&& !language.equals("VN")) {
			String EnJson = getJson("us.txt");
			json = BridgeService.decrypt("YOUR_AES_KEY_16B", EnJson);
			try {
				JSONArray array = new JSONArray(json);
				for (int i = 0; i < array.length() - 1; i++) {
					JSONObject Object = array.getJSONObject(i);
					if (Object.getString("oldID").equals(Uid)) {
						return Object.getString("newID");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return Uid;
	}

	/**
	 * Reads an asset as text with the platform default charset and joins its lines with the line
	 * breaks removed; on IOException it returns whatever was read so far, possibly an empty
	 * string.
	 */
	public String getJson(String fileName) {
		// 将json数据变成字符串
		StringBuilder stringBuilder = new StringBuilder();
		BufferedReader bf = null;
		try {
			// 获取assets资源管理器
			AssetManager assetManager = getAssets();
			// 通过管理器打开文件并读取
			bf = new BufferedReader(new InputStreamReader(
					assetManager.open(fileName)));

			String line;
			while ((line = bf.readLine()) != null) {
				stringBuilder.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing in finally releases the asset stream even when reading fails part way.
			if (bf != null) {
				try {
					bf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return stringBuilder.toString();
	}

	
}
