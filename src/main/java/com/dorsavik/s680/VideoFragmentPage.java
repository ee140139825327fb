/*
 * Lists the cameras held by the bridge service and lets a four-tab strip decide what tapping a
 * camera opens: its local files, remote playback, its downloaded files, or nothing. A tab click
 * restyles the strip and stores a mode number in the adapter, and an item click reads that mode
 * back to choose the activity to start. A receiver registered in onCreateView and removed in
 * onDestroyView passes media changes straight to the adapter and posts status changes to a handler
 * that updates the visible rows.
 */
package com.dorsavik.s680;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import object.p2pipcam.adapter.PictureActivityAdapter;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.utils.FzFragment;

public class VideoFragmentPage extends FzFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private final String TAG = "VideoFragmentPage";
	private View mView;
	private ListView listView;
	/**
	 * Replaced in onCreateView by the service's list, which is then given to the adapter, so a
	 * row's position is also its index here.
	 */
	private ArrayList<CameraParamsBean> arrayList = new ArrayList<CameraParamsBean>();
	private PictureActivityAdapter mAdapter;
	private boolean mShouldRefresh = false;
	private MyStatusBroadCast broadcast;

	/**
	 * The four arrays are parallel and indexed by tab: 0 phone, 1 remote, 2 download, 3
	 * downloading, so index i in each refers to the same tab.
	 */
	private View mSelectionView[] = new View[4];
	private View mSelectionBtn[] = new View[4];
	private int[] mSelectedRes = new int[4];
	private int[] mUnselectedRes = new int[4];

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		// BridgeService.mSelf must already be non-null when the view is created, or this line
		// throws a NullPointerException.
		arrayList = BridgeService.mSelf.getCameraList();
		mView = inflater.inflate(R.layout.pictureactivity, container, false);
		findView();
		// Must follow findView, which fills mSelectionView; before that every slot is null and
		// setOnClickListener would throw.
		setListener();
		mAdapter = new PictureActivityAdapter(getActivity(), arrayList, 2);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);

		broadcast = new MyStatusBroadCast();
		IntentFilter filter = new IntentFilter("camera_media_change");
		filter.addAction("camera_status_change");
		// The receiver is registered on the host activity, not the fragment, which is why
		// onDestroyView unregisters it; each new view registers a fresh one.
		getActivity().registerReceiver(broadcast, filter);

		mAdapter.notifyDataSetChanged();
		return mView;
	}

	private void setListener() {
		for (View v : mSelectionView) {
			v.setOnClickListener(this);
		}
	}

	private void findView() {
		mView.findViewById(R.id.local_or_remote_btn_layout).setVisibility(
				View.VISIBLE);
		{
			mSelectedRes[0] = R.drawable.video_nav_sheb_normal;
			mSelectedRes[1] = R.drawable.video_nav_sd_normal;
			mSelectedRes[2] = R.drawable.video_nav_wxz_normal;
			mSelectedRes[3] = R.drawable.video_nav_yxz_normal;

			mUnselectedRes[0] = R.drawable.video_nav_sheb_pressed;
			mUnselectedRes[1] = R.drawable.video_nav_sd_pressed;
			mUnselectedRes[2] = R.drawable.video_nav_wxz_pressed;
			mUnselectedRes[3] = R.drawable.video_nav_yxz_pressed;

			mSelectionView[0] = mView.findViewById(R.id.picture_phone);
			mSelectionBtn[0] = mView.findViewById(R.id.picture_phone_btn);

			mSelectionView[1] = mView.findViewById(R.id.picture_remote);
			mSelectionBtn[1] = mView.findViewById(R.id.picture_remote_btn);

			mSelectionView[2] = mView.findViewById(R.id.picture_download);
			mSelectionBtn[2] = mView.findViewById(R.id.picture_download_btn);

			mSelectionView[3] = mView.findViewById(R.id.picture_downloading);
			mSelectionBtn[3] = mView.findViewById(R.id.picture_downloading_btn);
		}
		listView = (ListView) mView.findViewById(R.id.piclistview);
		((TextView) mView.findViewById(R.id.app_tv))
				.setText(R.string.record_and_picture_list);
	}

	@Override
	public void onClick(View v) {
		// All four cases restyle the strip the same way and differ only in mode and count flag;
		// for example, tapping picture_remote gives index 1 a white background and
		// mSelectedRes[1], gives the other three color_top_bg and their mUnselectedRes entries,
		// then sets mode 2 with counts off. A click from any other id only reaches the refresh
		// below.
		switch (v.getId()) {
		case R.id.picture_phone:
			for (int i = 0; i < mSelectionView.length; i++) {
				View vp = mSelectionView[i];
				if (vp.getId() == v.getId()) {
					vp.setBackgroundResource(R.color.white);
					mSelectionBtn[i].setBackgroundResource(mSelectedRes[i]);
				} else {
					vp.setBackgroundResource(R.color.color_top_bg);
					mSelectionBtn[i].setBackgroundResource(mUnselectedRes[i]);
				}
			}
			// Mode is tab index plus one, the number onItemClick switches on; only the phone tab
			// turns on the display count.
			mAdapter.setMode(1);
			mAdapter.enableDisplayCount(true);
			break;
		case R.id.picture_remote:
			for (int i = 0; i < mSelectionView.length; i++) {
				View vp = mSelectionView[i];
				if (vp.getId() == v.getId()) {
					vp.setBackgroundResource(R.color.white);
					mSelectionBtn[i].setBackgroundResource(mSelectedRes[i]);
				} else {
					vp.setBackgroundResource(R.color.color_top_bg);
					mSelectionBtn[i].setBackgroundResource(mUnselectedRes[i]);
				}
			}
			mAdapter.setMode(2);
			mAdapter.enableDisplayCount(false);
			break;
		case R.id.picture_download:
			for (int i = 0; i < mSelectionView.length; i++) {
				View vp = mSelectionView[i];
				if (vp.getId() == v.getId()) {
					vp.setBackgroundResource(R.color.white);
					mSelectionBtn[i].setBackgroundResource(mSelectedRes[i]);
				} else {
					vp.setBackgroundResource(R.color.color_top_bg);
					mSelectionBtn[i].setBackgroundResource(mUnselectedRes[i]);
				}
			}
			mAdapter.setMode(3);
			mAdapter.enableDisplayCount(false);
			break;
		case R.id.picture_downloading:
			for (int i = 0; i < mSelectionView.length; i++) {
				View vp = mSelectionView[i];
				if (vp.getId() == v.getId()) {
					vp.setBackgroundResource(R.color.white);
					mSelectionBtn[i].setBackgroundResource(mSelectedRes[i]);
				} else {
					vp.setBackgroundResource(R.color.color_top_bg);
					mSelectionBtn[i].setBackgroundResource(mUnselectedRes[i]);
				}
			}
			mAdapter.setMode(4);
			mAdapter.enableDisplayCount(false);
			break;
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Assumes the adapter shows arrayList in the same order, since position is used as a
		// direct index.
		CameraParamsBean bean = arrayList.get(position);
		String cameraId = bean.getDid();

		String name = bean.getName();
		String pwd = bean.getPwd();
		String user = bean.getUser();

		int status = bean.getStatus();

		Intent intent;
		int mode = mAdapter.getMode();
		Log.d(TAG, "Position:" + position + " mode:" + mode);
		// Mode 4, and any value outside 1 to 3, starts nothing.
		switch (mode) {
		case 1:
			intent = new Intent(getActivity(), LocalPictureAndVideoActivity.class);
			intent.putExtra("camera_name", name);
			intent.putExtra("cameraid", cameraId);
			startActivity(intent);
			break;
		case 2:
			// remote playback needs the camera online
			if (status == 2) {
				// Both branches pass the same extras and request code 201 and differ only in the
				// playback activity class chosen.
				if (bean.oldProtocal) {
					Intent intent2 = new Intent(getActivity(),
							PlayBackOnTimeAxisActivityOld.class);
					intent2.putExtra("camera_name", name);
					intent2.putExtra("cameraid", cameraId);
					intent2.putExtra("camera_pwd", pwd);
					intent2.putExtra("camera_user", user);
					startActivityForResult(intent2, 201);
				} else {
					Intent intent2 = new Intent(getActivity(),
							PlayBackOnTimeAxisActivity.class);
					intent2.putExtra("camera_name", name);
					intent2.putExtra("cameraid", cameraId);
					intent2.putExtra("camera_pwd", pwd);
					intent2.putExtra("camera_user", user);
					startActivityForResult(intent2, 201);
				}
			} else {
				showToast(R.string.remote_video_offline);
			}
			break;
		case 3:
			intent = new Intent(getActivity(),
					DownloadedLocalPicAndVideoActivity.class);
			intent.putExtra("camera_name", name);
			intent.putExtra("cameraid", cameraId);
			startActivity(intent);
			break;
		case 4:
			break;
		}
	}

	/**
	 * Uses a short duration, while the resource-id overload below uses a long one.
	 */
	public void showToast(String msg) {
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}

	public void showToast(int resId) {
		Toast.makeText(getActivity(), getResources().getString(resId),
				Toast.LENGTH_LONG).show();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e(TAG, "onResume ------------------ ");
		// Redraws rows on return so they reflect changes made while another activity was in front.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Nulling the field after unregistering stops a second call from unregistering the same
		// receiver again, which Android rejects with an IllegalArgumentException.
		if (broadcast != null) {
			getActivity().unregisterReceiver(broadcast);
			broadcast = null;
		}
		if (mView != null) {
			// removeAllViews clears every child of the container holding mView, not only mView
			// itself.
			ViewGroup parent = (ViewGroup) mView.getParent();
			if (parent != null) {
				parent.removeAllViews();
			}
		}
	}

	/**
	 * Registered without a handler, so onReceive runs on the main thread.
	 */
	private class MyStatusBroadCast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "BroadcastReceiver:" + action);
			if ("camera_media_change".equals(action)) {
				String cameraid = intent.getStringExtra("cameraid");
				mAdapter.changeCameraMediaFile(cameraid);
				mAdapter.notifyDataSetChanged();
			} else if ("camera_status_change".equals(action)) {
				ArrayList<String> uuid_list = intent
						.getStringArrayListExtra("uuid_list");
				// A status broadcast without a uuid_list is ignored.
				if (uuid_list != null) {
					// hand the status update to the handler for the list refresh
					Message msg = mWorkerHandler.obtainMessage();
					msg.what = 104;
					Bundle bundle = new Bundle();
					bundle.putStringArrayList("uuid_list", uuid_list);
					msg.setData(bundle);
					mWorkerHandler.sendMessage(msg);
				}
			}

		}

	}

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
	 * handleMessage runs there and can touch listView.
	 */
	Handler mWorkerHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			{
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {

					case 104:
						// The visible range is read once per message and passed with every uuid,
						// so all updates in one message use the same range.
						int first = listView.getFirstVisiblePosition();
						int last = listView.getLastVisiblePosition();

						Bundle data = msg.getData();
						if (data != null) {
							ArrayList<String> uuid_list = data
									.getStringArrayList("uuid_list");
							if (uuid_list != null) {
								for (String uuid : uuid_list) {
									mAdapter.UpdataCameraStatus(listView, uuid, first,
											last);
								}
								// Empties the list held in the message's bundle once every uuid
								// has been applied.
								uuid_list.clear();
							}
						}
						break;
					default:
						break;
					}
				}
			}
			super.handleMessage(msg);
		}
	};
}
