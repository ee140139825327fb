/*
 * Android activity that edits a camera's weekly timer schedule, held as eight entries: index 0 is
 * the every-day entry, 1 to 6 are Monday to Saturday and 7 is Sunday. onCreate copies the
 * service's current timer array into mTimerCfg, gives each entry's Period list to a
 * TimerDurationListAdapter, and shows one toggle button and period list per entry. Toggle, add and
 * delete clicks change only the copy. OK writes the copy back into the array from
 * BridgeService.mSelf.getCurTimerSetting() and returns result 100, while cancel and back just
 * finish. A ServiceStub registered in onCreate moves incoming P2P messages onto P2PMsgHandler, and
 * onDestroy unregisters it.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import object.p2pipcam.adapter.TimerDurationListAdapter;
import object.p2pipcam.bean.IPCNetPeriod_st;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.OnItemDeleteClickListener;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingTimerActivity extends Activity implements View.OnClickListener {
	private String TAG = "SettingTimerActivity";

	private ProgressDialog progressDialog;
	private ProgressDialog scanDialog;
	private Button btnOk;
	private ImageButton btnCancel;
	/**
	 * Outcome read by the OVER case of mHandler: 1 shows the success toast and finishes, 0 shows
	 * the failure toast, and any other value shows nothing.
	 */
	private int result;
	private String strDID;
	/**
	 * Message codes handled by mHandler's switch; END needs no work there.
	 */
	private final int TIMEOUT = 4;
	private final int END = 1;
	private final int OVER = 3;
	/**
	 * Set when an OVER message arrives; runnable and settingRunnable check it to decide whether to
	 * dismiss the dialog or report failure.
	 */
	private boolean successFlag = false;
	private PopupWindow popupWindow;
	private TimerDurationListAdapter every_day_adapter, sunday_adapter,
			monday_adapter, tuesday_adapter, wednesday_adapter,
			thursday_adapter, friday_adapter, saturday_adapter;

	/**
	 * Working copy of the service's timer entries, indexed 0 for every day, 1 to 6 for Monday to
	 * Saturday, 7 for Sunday; null when the service had no settings.
	 */
	private JSONStructProtocal.IPCNetTimerCfg_st mTimerCfg[];

	private ListView every_day_lv;
	private ListView sunday_lv;
	private ListView monday_lv;
	private ListView tuesday_lv;
	private ListView wednesday_lv;
	private ListView thursday_lv;
	private ListView friday_lv;
	private ListView saturday_lv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getDataFromOther may call finish() and leave mTimerCfg null, so every later step, which
		// indexes mTimerCfg, is skipped in that case.
		getDataFromOther();
		if (mTimerCfg == null) {
			return;
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		// 透明状态栏
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		ViewGroup contentView = (ViewGroup) window.getDecorView();
		View statusBarView = new View(this);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(SettingTimerActivity.this));
		statusBarView.setLayoutParams(layoutParams);
		statusBarView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
		contentView.addView(statusBarView);
		setContentView(R.layout.setting_time_duration_activity);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.eth_getparams));
		findView();
		setListener();
		setListAdapter();
		setView();
		// Registers the stub so service messages reach this activity until onDestroy unregisters
		// it.
		mBridgeService.setServiceStub(mServiceStub);
	}

	/**
	 * Looks up the platform dimension "status_bar_height" by name and returns it in pixels;
	 * getIdentifier gives 0 when the name is not found.
	 */
	private static int getStatusBarHeight(Activity context) {
		final Resources resources = context.getResources(); //这里context为当前Activity或者Application
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		Log.e("TAG", resourceId + " -> " +
				resources.getDimensionPixelOffset(resourceId));//px
		return resources.getDimensionPixelOffset(resourceId);
	}

	/**
	 * Each dayNFlag ORs in the one before it, so day7Flag ends up true when any of entries 0 to 7
	 * is enabled. Example: only Tuesday enabled and every-day off gives day2Flag through day7Flag
	 * true, so the per-day section is shown. With every-day on, or with nothing enabled at all,
	 * the per-day section is hidden and the every-day entry is forced on. This means the screen
	 * always opens with either every-day or at least one single day active.
	 */
	private void setView() {
		boolean day0Flag = false;
		day0Flag = setDurationView(findViewById(R.id.every_day_lay),
				findViewById(R.id.every_day_btn), mTimerCfg[0]);

		boolean day1Flag = false, day2Flag = false, day3Flag = false, day4Flag = false, day5Flag = false, day6Flag = false, day7Flag = false;
		day1Flag = setDurationView(findViewById(R.id.monday_lay),
				findViewById(R.id.monday_btn), mTimerCfg[1]) || day0Flag;
		day2Flag = setDurationView(findViewById(R.id.tuesday_lay),
				findViewById(R.id.tuesday_btn), mTimerCfg[2]) || day1Flag;
		day3Flag = setDurationView(findViewById(R.id.wednesday_lay),
				findViewById(R.id.wednesday_btn), mTimerCfg[3]) || day2Flag;
		day4Flag = setDurationView(findViewById(R.id.thursday_lay),
				findViewById(R.id.thursday_btn), mTimerCfg[4]) || day3Flag;
		day5Flag = setDurationView(findViewById(R.id.friday_lay),
				findViewById(R.id.friday_btn), mTimerCfg[5]) || day4Flag;
		day6Flag = setDurationView(findViewById(R.id.saturday_lay),
				findViewById(R.id.saturday_btn), mTimerCfg[6]) || day5Flag;
		day7Flag = setDurationView(findViewById(R.id.sunday_lay),
				findViewById(R.id.sunday_btn), mTimerCfg[7]) || day6Flag;

		if (!mTimerCfg[0].Enable && day7Flag) {
			findViewById(R.id.custom_day_lay).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.custom_day_lay).setVisibility(View.GONE);
			mTimerCfg[0].Enable = true;
			// Redrawn because Enable has just been set to true after the first setDurationView
			// call showed it as off.
			setDurationView(findViewById(R.id.every_day_lay),
					findViewById(R.id.every_day_btn), mTimerCfg[0]);
		}
	}

	/**
	 * Each list view's adapter must be set before setListViewHeight runs, because that method
	 * reads the adapter back from the list and does nothing without one.
	 */
	private void setListAdapter() {
		every_day_adapter = new TimerDurationListAdapter(SettingTimerActivity.this, mTimerCfg[0].Period);
		monday_adapter = new TimerDurationListAdapter(SettingTimerActivity.this, mTimerCfg[1].Period);
		tuesday_adapter = new TimerDurationListAdapter(SettingTimerActivity.this, mTimerCfg[2].Period);
		wednesday_adapter = new TimerDurationListAdapter(SettingTimerActivity.this, mTimerCfg[3].Period);
		thursday_adapter = new TimerDurationListAdapter(SettingTimerActivity.this, mTimerCfg[4].Period);
		friday_adapter = new TimerDurationListAdapter(SettingTimerActivity.this, mTimerCfg[5].Period);
		saturday_adapter = new TimerDurationListAdapter(SettingTimerActivity.this, mTimerCfg[6].Period);
		sunday_adapter = new TimerDurationListAdapter(SettingTimerActivity.this, mTimerCfg[7].Period);

		every_day_lv.setAdapter(every_day_adapter);
		every_day_adapter.setOnItemDeleteClick(new OnItemDeleteClickListener() {
			@Override
			public void onClick(int position) {
				// The list is resized and refreshed only when the adapter reports that the item
				// was deleted; a false return leaves the view as it is.
				if (every_day_adapter.delTimeDurationItem(position)) {
					setListViewHeight(every_day_lv);
					every_day_adapter.notifyDataSetChanged();
				}
			}
		});
		// Sizes the list to the full height of its rows, so it shows every period without
		// scrolling on its own.
		setListViewHeight(every_day_lv);

		sunday_lv.setAdapter(sunday_adapter);
		sunday_adapter.setOnItemDeleteClick(new OnItemDeleteClickListener() {

			@Override
			public void onClick(int position) {
				if (sunday_adapter.delTimeDurationItem(position)) {
					setListViewHeight(sunday_lv);
					sunday_adapter.notifyDataSetChanged();
				}
			}
		});
		setListViewHeight(sunday_lv);

		monday_lv.setAdapter(monday_adapter);
		monday_adapter.setOnItemDeleteClick(new OnItemDeleteClickListener() {
			@Override
			public void onClick(int position) {
				if (monday_adapter.delTimeDurationItem(position)) {
					setListViewHeight(monday_lv);
					monday_adapter.notifyDataSetChanged();
				}
			}
		});
		setListViewHeight(monday_lv);

		tuesday_lv.setAdapter(tuesday_adapter);
		tuesday_adapter.setOnItemDeleteClick(new OnItemDeleteClickListener() {
			@Override
			public void onClick(int position) {
				if (tuesday_adapter.delTimeDurationItem(position)) {
					setListViewHeight(tuesday_lv);
					tuesday_adapter.notifyDataSetChanged();
				}
			}
		});
		setListViewHeight(tuesday_lv);

		wednesday_lv.setAdapter(wednesday_adapter);
		wednesday_adapter.setOnItemDeleteClick(new OnItemDeleteClickListener() {
			@Override
			public void onClick(int position) {
				if (wednesday_adapter.delTimeDurationItem(position)) {
					setListViewHeight(wednesday_lv);
					wednesday_adapter.notifyDataSetChanged();
				}
			}
		});
		setListViewHeight(wednesday_lv);

		thursday_lv.setAdapter(thursday_adapter);
		thursday_adapter.setOnItemDeleteClick(new OnItemDeleteClickListener() {
			@Override
			public void onClick(int position) {
				if (thursday_adapter.delTimeDurationItem(position)) {
					setListViewHeight(thursday_lv);
					thursday_adapter.notifyDataSetChanged();
				}
			}
		});
		setListViewHeight(thursday_lv);

		friday_lv.setAdapter(friday_adapter);
		friday_adapter.setOnItemDeleteClick(new OnItemDeleteClickListener() {
			@Override
			public void onClick(int position) {
				if (friday_adapter.delTimeDurationItem(position)) {
					setListViewHeight(friday_lv);
					friday_adapter.notifyDataSetChanged();
				}

			}
		});
		setListViewHeight(friday_lv);

		saturday_lv.setAdapter(saturday_adapter);
		saturday_adapter.setOnItemDeleteClick(new OnItemDeleteClickListener() {
			@Override
			public void onClick(int position) {
				if (saturday_adapter.delTimeDurationItem(position)) {
					setListViewHeight(saturday_lv);
					saturday_adapter.notifyDataSetChanged();
				}
			}
		});
		setListViewHeight(saturday_lv);
	}

	@Override
	protected void onPause() {
		// Sets the slide animation for leaving this screen.
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
		super.onPause();
	}

	/**
	 * Outer instance needed to create IPCNetTimerCfg_st objects, which are built with
	 * mJSONStructProtocal.new and so are inner, non-static objects of JSONStructProtocal.
	 */
	private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();

	private void getDataFromOther() {
		strDID = getIntent().getStringExtra("cameraid");
		
		JSONStructProtocal.IPCNetTimerCfg_st[] tmcfgArray = BridgeService.mSelf
				.getCurTimerSetting();
		if (tmcfgArray == null) {
			Log.e(TAG, "tmcfgArray is null!");
			SettingTimerActivity.this.finish();
			return;
		}
		// The rest of the screen reads indexes 0 to 7, so the service array is expected to hold
		// eight entries, matching this array's size.
		mTimerCfg = new JSONStructProtocal.IPCNetTimerCfg_st[8];

		// work on a copy so that cancelling leaves the service's settings untouched
		for (int i = 0; i < tmcfgArray.length; ++i) {
			mTimerCfg[i] = mJSONStructProtocal.new IPCNetTimerCfg_st();
			mTimerCfg[i].Enable = tmcfgArray[i].Enable;
			mTimerCfg[i].Day = tmcfgArray[i].Day;
			mTimerCfg[i].PeriodMaxCnt = tmcfgArray[i].PeriodMaxCnt;
			// New IPCNetPeriod_st objects are built for each period, so editing a copied period
			// never changes a period object the service holds.
			for (IPCNetPeriod_st period : tmcfgArray[i].Period) {
				IPCNetPeriod_st ipcNetPeriod_st = new IPCNetPeriod_st();
				ipcNetPeriod_st.Start = period.Start;
				ipcNetPeriod_st.End = period.End;
				mTimerCfg[i].Period.add(ipcNetPeriod_st);
			}
		}
		
		// Logs the service's entries as they were received, for comparison with what is later
		// written back.
		for(JSONStructProtocal.IPCNetTimerCfg_st tmcfg: tmcfgArray){
			Log.d(TAG, "---Enable:" + tmcfg.Enable + " Day:" + tmcfg.Day + " PeriodMaxCnt:" + tmcfg.PeriodMaxCnt);
			for(IPCNetPeriod_st period : tmcfg.Period){
				Log.d(TAG, "start:" + period.Start + " end:" + period.End);
			}
		}
	}

	private void setListener() {
		findViewById(R.id.cancel_btn).setOnClickListener(this);
		// Both the cancel_btn and back ids route to onClick's finish branch; ok routes to the save
		// branch.
		findViewById(R.id.ok).setOnClickListener(this);
		btnOk.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Consumes the back key while the progress dialog is showing, so back cannot
				// dismiss it; other keys are passed on.
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});
		findViewById(R.id.every_day_btn).setOnClickListener(this);
		findViewById(R.id.every_day_add_btn).setOnClickListener(this);
		findViewById(R.id.sunday_btn).setOnClickListener(this);
		findViewById(R.id.sunday_add_btn).setOnClickListener(this);
		findViewById(R.id.monday_btn).setOnClickListener(this);
		findViewById(R.id.monday_add_btn).setOnClickListener(this);
		findViewById(R.id.tuesday_btn).setOnClickListener(this);
		findViewById(R.id.tuesday_add_btn).setOnClickListener(this);
		findViewById(R.id.wednesday_btn).setOnClickListener(this);
		findViewById(R.id.wednesday_add_btn).setOnClickListener(this);
		findViewById(R.id.thursday_btn).setOnClickListener(this);
		findViewById(R.id.thursday_add_btn).setOnClickListener(this);
		findViewById(R.id.friday_btn).setOnClickListener(this);
		findViewById(R.id.friday_add_btn).setOnClickListener(this);
		findViewById(R.id.saturday_btn).setOnClickListener(this);
		findViewById(R.id.saturday_add_btn).setOnClickListener(this);
	}

	private void findView() {
		btnOk = (Button) findViewById(R.id.btn_ok);
		btnCancel = (ImageButton) findViewById(R.id.back);
		every_day_lv = (ListView) findViewById(R.id.every_day_lv);
		sunday_lv = (ListView) findViewById(R.id.sunday_lv);
		monday_lv = (ListView) findViewById(R.id.monday_lv);
		tuesday_lv = (ListView) findViewById(R.id.tuesday_lv);
		wednesday_lv = (ListView) findViewById(R.id.wednesday_lv);
		thursday_lv = (ListView) findViewById(R.id.thursday_lv);
		friday_lv = (ListView) findViewById(R.id.friday_lv);
		saturday_lv = (ListView) findViewById(R.id.saturday_lv);
	}

	/**
	 * Shows or hides a day's period layout and picks the enabled or disabled button background
	 * from time_cfg.Enable, then returns that flag so setView can chain the results.
	 */
	private boolean setDurationView(View view, View btnView,
			JSONStructProtocal.IPCNetTimerCfg_st time_cfg) {

		Log.d(TAG, "setDurationView Day:" + time_cfg.Day + " Enable:" + time_cfg.Enable);
		
		if (time_cfg.Enable) {
			btnView.setBackgroundResource(R.drawable.btn_enable);
			view.setVisibility(View.VISIBLE);
		} else {
			btnView.setBackgroundResource(R.drawable.btn_disable);
			view.setVisibility(View.GONE);
		}

		return time_cfg.Enable;
	}

	private boolean addDurationItem(TimerDurationListAdapter adapter,
			ListView listView) {
		// The adapter proposes a free period for this day; null means no free time is left, and
		// the user gets a toast with nothing added.
		IPCNetPeriod_st timeDurationSetting = adapter
				.getMostLikelyDurationSetting();
		if (timeDurationSetting == null) {
			Toast.makeText(this, "No Valid Time Space Left",
					Toast.LENGTH_LONG).show();
			return false;
		} else {
			Log.d(TAG, "add TimeDurationBean start:" + timeDurationSetting.Start + " end:"
					 + timeDurationSetting.End);
			adapter.AddTimerDuration(timeDurationSetting);
			// The list height is recomputed after the add, so the new row is visible in the
			// fixed-height list.
			setListViewHeight(listView);
			adapter.notifyDataSetChanged();
			return true;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.every_day_add_btn:
			addDurationItem(every_day_adapter, every_day_lv);
			break;
		case R.id.every_day_btn:
			// Turning a day on with no periods adds one proposed period at once, so an enabled day
			// does not start out empty.
			mTimerCfg[0].Enable = !mTimerCfg[0].Enable;
			if (mTimerCfg[0].Enable && mTimerCfg[0].Period.size() == 0) {
				addDurationItem(every_day_adapter, every_day_lv);
			}
			setDurationView(findViewById(R.id.every_day_lay),
					findViewById(R.id.every_day_btn), mTimerCfg[0]);
			// The every-day entry and the per-day section exclude each other on screen: every-day
			// on hides the single days, and every-day off shows them.
			if (mTimerCfg[0].Enable) {
				findViewById(R.id.custom_day_lay).setVisibility(View.GONE);
			} else {
				findViewById(R.id.custom_day_lay).setVisibility(View.VISIBLE);
			}
			break;
		case R.id.sunday_add_btn:
			addDurationItem(sunday_adapter, sunday_lv);
			break;
		case R.id.sunday_btn:
			// Sunday is stored at index 7, after Saturday at 6, not at index 0.
			mTimerCfg[7].Enable = !mTimerCfg[7].Enable;
			if (mTimerCfg[7].Enable && mTimerCfg[7].Period.size() == 0) {
				addDurationItem(sunday_adapter, sunday_lv);
			}
			setDurationView(findViewById(R.id.sunday_lay),
					findViewById(R.id.sunday_btn), mTimerCfg[7]);
			break;
		case R.id.monday_add_btn:
			addDurationItem(monday_adapter, monday_lv);
			break;
		case R.id.monday_btn:
			mTimerCfg[1].Enable = !mTimerCfg[1].Enable;
			if (mTimerCfg[1].Enable && mTimerCfg[1].Period.size() == 0) {
				addDurationItem(monday_adapter, monday_lv);
			}
			setDurationView(findViewById(R.id.monday_lay),
					findViewById(R.id.monday_btn), mTimerCfg[1]);
			break;
		case R.id.tuesday_add_btn:
			addDurationItem(tuesday_adapter, tuesday_lv);
			break;
		case R.id.tuesday_btn:
			mTimerCfg[2].Enable = !mTimerCfg[2].Enable;
			if (mTimerCfg[2].Enable && mTimerCfg[2].Period.size() == 0) {
				addDurationItem(tuesday_adapter, tuesday_lv);
			}
			setDurationView(findViewById(R.id.tuesday_lay),
					findViewById(R.id.tuesday_btn), mTimerCfg[2]);
			break;
		case R.id.wednesday_add_btn:
			addDurationItem(wednesday_adapter, wednesday_lv);
			break;
		case R.id.wednesday_btn:
			mTimerCfg[3].Enable = !mTimerCfg[3].Enable;
			if (mTimerCfg[3].Enable && mTimerCfg[3].Period.size() == 0) {
				addDurationItem(wednesday_adapter, wednesday_lv);
			}
			setDurationView(findViewById(R.id.wednesday_lay),
					findViewById(R.id.wednesday_btn), mTimerCfg[3]);
			break;
		case R.id.thursday_add_btn:
			addDurationItem(thursday_adapter, thursday_lv);
			break;
		case R.id.thursday_btn:
			mTimerCfg[4].Enable = !mTimerCfg[4].Enable;
			if (mTimerCfg[4].Enable && mTimerCfg[4].Period.size() == 0) {
				addDurationItem(thursday_adapter, thursday_lv);
			}
			setDurationView(findViewById(R.id.thursday_lay),
					findViewById(R.id.thursday_btn), mTimerCfg[4]);
			break;
		case R.id.friday_add_btn:
			addDurationItem(friday_adapter, friday_lv);
			break;
		case R.id.friday_btn:
			mTimerCfg[5].Enable = !mTimerCfg[5].Enable;
			if (mTimerCfg[5].Enable && mTimerCfg[5].Period.size() == 0) {
				addDurationItem(friday_adapter, friday_lv);
			}
			setDurationView(findViewById(R.id.friday_lay),
					findViewById(R.id.friday_btn), mTimerCfg[5]);
			break;
		case R.id.saturday_add_btn:
			addDurationItem(saturday_adapter, saturday_lv);
			break;
		case R.id.saturday_btn:
			mTimerCfg[6].Enable = !mTimerCfg[6].Enable;
			if (mTimerCfg[6].Enable && mTimerCfg[6].Period.size() == 0) {
				addDurationItem(saturday_adapter, saturday_lv);
			}
			setDurationView(findViewById(R.id.saturday_lay),
					findViewById(R.id.saturday_btn), mTimerCfg[6]);
			break;
		case R.id.cancel_btn:
		case R.id.back:
			finish();
			break;
		case R.id.ok: {
			// The array is fetched again at save time rather than kept from onCreate; if the
			// service no longer has one, nothing is written and the screen closes with an error
			// toast.
			JSONStructProtocal.IPCNetTimerCfg_st[] tmcfgArray = BridgeService.mSelf
					.getCurTimerSetting();
			if (tmcfgArray == null) {
				Log.e(TAG, "tmcfgArray is null!");
				Toast.makeText(this, "Error when set timer!", Toast.LENGTH_LONG).show();
				SettingTimerActivity.this.finish();
				return;
			}
			// write the edited copy back into the service's settings
			int i = 0;
			// i walks in step with the for-each loop, so tmcfg and mTimerCfg[i] are the same entry
			// and each is written into the service entry at the same index.
			for (JSONStructProtocal.IPCNetTimerCfg_st tmcfg : mTimerCfg) {

				tmcfgArray[i].Enable = mTimerCfg[i].Enable;
				tmcfgArray[i].Day = mTimerCfg[i].Day;
				tmcfgArray[i].PeriodMaxCnt = mTimerCfg[i].PeriodMaxCnt;

				// The old periods are cleared first so the saved list replaces the service's
				// periods instead of being added after them.
				tmcfgArray[i].Period.clear();
				for (IPCNetPeriod_st period : tmcfg.Period) {
					IPCNetPeriod_st ipcNetPeriod_st = new IPCNetPeriod_st();
					ipcNetPeriod_st.Start = period.Start;
					ipcNetPeriod_st.End = period.End;
					tmcfgArray[i].Period.add(ipcNetPeriod_st);
				}
				i++;
			}
			// Result code 100 tells the caller that the timer settings were written.
			setResult(100, new Intent());
			finish();
		}
		}
	}

	/**
	 * Computes a height that fits all rows: each row view is built fresh and measured with spec 0,
	 * which is UNSPECIFIED, so it takes its natural height. Dividers are added between rows only.
	 * Example: 3 rows of 60 px with a 2 px divider give 180 + 2 * 2 = 184 px. An empty list gets
	 * height 0, because Math.max keeps the divider count from going negative.
	 */
	public void setListViewHeight(ListView lv) {
		TimerDurationListAdapter adapter = (TimerDurationListAdapter) lv
				.getAdapter();
		if (null == adapter) {
			return;
		}
		int totalHeight = 0;
		final int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			View listItem = adapter.getView(i, null, lv);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = lv.getLayoutParams();
		params.height = totalHeight + (lv.getDividerHeight() * Math.max(0, count - 1));
		lv.setLayoutParams(params);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that reaches the activity closes an open popup before the normal touch
		// handling runs.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Taken from the static service instance when the activity object is built, before onCreate
	 * uses it.
	 */
	private BridgeService mBridgeService = BridgeService.mSelf;


	/**
	 * Puts the message type in msg.what and the JSON text under "json", then posts it to
	 * P2PMsgHandler. That handler is created with the no-argument constructor when the activity is
	 * built, so the message is handled on that thread's looper.
	 */
	private ServiceStub mServiceStub = new ServiceStub() {
		@Override
		public void onMessageRecieve(String did, int type, String data) {
			Log.d(TAG, "msg:" + type);
			Bundle bundle = new Bundle();
			Message msg = P2PMsgHandler.obtainMessage();
			msg.what = type;
			bundle.putString("json", data);
			msg.setData(bundle);
			P2PMsgHandler.sendMessage(msg);
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the stub so the service stops delivering messages to this activity after it
		// is destroyed.
		mBridgeService.unbindSetNull(mServiceStub);
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case END:
				break;
			case OVER:
				successFlag = true;
				if (result == 1) {
					Log.d("tag", "over");
					showToast(R.string.wifi_set_success);
					finish();
				} else if (result == 0) {
					showToast(R.string.wifi_set_failed);
				}
				break;
			case TIMEOUT:
				// Closes whichever dialogs are still open when a TIMEOUT message arrives.
				if (scanDialog.isShowing()) {
					scanDialog.cancel();
				}
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;
			}
		}
	};
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};
	/**
	 * When run, dismisses the progress dialog unless OVER has already marked success.
	 */
	private Runnable runnable = new Runnable() {
		public void run() {
			if (!successFlag) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		}
	};

	private Handler P2PMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// The payload is parsed first; text that is not valid JSON leaves json null and the
			// message is dropped before the type switch.
			Bundle bd = msg.getData();
			int nMsgID = msg.what;
			String data = bd.getString("json");
			JSONObject json = null;
			try {
				json = new JSONObject(data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (json == null) {
				return;
			}

			switch (nMsgID) {
			// Message type 1041 closes the progress dialog and shows a success toast. A "ret" of
			// 602 selects the variant that mentions restarting the device. A payload without "ret"
			// throws inside getInt and shows no toast.
			case 1041: {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				try {
					if (json.getInt("ret") == 602) {
						showToast(R.string.eth_setparams_ok_and_restart_device);
					} else {
						showToast(R.string.eth_setparams_ok);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			}
		}
	};

	/**
	 * The String overload shows a short toast and the resource-id overload shows a long toast.
	 */
	public void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public void showToast(int resid) {
		Toast.makeText(this, this.getResources().getString(resid),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * When run, reports failure by toast unless successFlag was set by an OVER message; on success
	 * it does nothing.
	 */
	private Runnable settingRunnable = new Runnable() {
		@Override
		public void run() {
			if (successFlag) {

			} else {
				showToast(R.string.wifi_set_failed);
			}
		}
	};
}
