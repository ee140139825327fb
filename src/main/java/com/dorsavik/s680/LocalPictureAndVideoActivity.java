package com.dorsavik.s680;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import object.p2pipcam.adapter.LocalPictureAndVideoAdapter;
import object.p2pipcam.utils.DatabaseUtil;

/**
 * One camera's pictures and videos on the phone, grouped by day (newest first): one row for the
 * day's pictures, one for its videos. A picture row opens the pictures in ShowLocalPictureActivity,
 * a video row the day's videos in LocalVideoGridActivity.
 */
public class LocalPictureAndVideoActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	protected String strDID, strCameraName;
	protected ArrayList<LocalPictureAndVideoAdapter.MyItem> mItems = new ArrayList<LocalPictureAndVideoAdapter.MyItem>();
	/** Each file's time, as the grid screens show it. */
	protected HashMap<String, String> mTimes = new HashMap<String, String>();
	/** The screen a video row opens. */
	protected Class<?> mVideoGrid = LocalVideoGridActivity.class;
	private LocalPictureAndVideoAdapter mFactory;
	private ListView list_lv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		strDID = intent.getStringExtra("cameraid");
		strCameraName = intent.getStringExtra("camera_name");
		setContentView(R.layout.local_picture_and_video);
		((TextView) findViewById(R.id.tv_title)).setText(strCameraName);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		list_lv = (ListView) findViewById(R.id.list_lv);
		list_lv.setOnItemClickListener(this);
		list_lv.setEmptyView(findViewById(R.id.no_file_tv));
		// The rows are inner objects of the adapter; this one with no rows makes them.
		mFactory = new LocalPictureAndVideoAdapter(this, new ArrayList<LocalPictureAndVideoAdapter.MyItem>(), 1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Files may have been deleted in the screens this one opens.
		mItems = new ArrayList<LocalPictureAndVideoAdapter.MyItem>();
		mTimes.clear();
		loadItems();
		list_lv.setAdapter(new LocalPictureAndVideoAdapter(this, mItems, getResources().getDisplayMetrics().widthPixels / 3));
	}

	/** Rows from the pictures and videos the database holds for this camera. */
	protected void loadItems() {
		LinkedHashMap<String, ArrayList<String>> pictures = new LinkedHashMap<String, ArrayList<String>>();
		LinkedHashMap<String, ArrayList<String>> videos = new LinkedHashMap<String, ArrayList<String>>();
		DatabaseUtil db = new DatabaseUtil(this);
		db.open();
		group(db.queryAllPicture(strDID), pictures);
		group(db.queryAllVideo(strDID), videos);
		db.close();
		ArrayList<String> days = new ArrayList<String>(pictures.keySet());
		for (String day : videos.keySet()) {
			if (!days.contains(day))
				days.add(day);
		}
		Collections.sort(days, Collections.reverseOrder());
		for (String day : days) {
			if (pictures.containsKey(day))
				addItem(1, day, pictures.get(day));
			if (videos.containsKey(day))
				addItem(2, day, videos.get(day));
		}
	}

	/** Files that still exist, by the day of their time ("yyyy-MM-dd..."). */
	private void group(Cursor cursor, Map<String, ArrayList<String>> days) {
		while (cursor != null && cursor.moveToNext()) {
			String path = cursor.getString(cursor.getColumnIndex("filepath"));
			String time = cursor.getString(cursor.getColumnIndex("createtime"));
			if (path == null || time == null || time.length() < 10 || !new File(path).exists())
				continue;
			String day = time.substring(0, 10);
			if (!days.containsKey(day))
				days.put(day, new ArrayList<String>());
			days.get(day).add(path);
			mTimes.put(path, time);
		}
		if (cursor != null)
			cursor.close();
	}

	protected void addItem(int type, String day, ArrayList<String> paths) {
		LocalPictureAndVideoAdapter.MyItem item = mFactory.new MyItem();
		item.type = type;
		item.data = day;
		item.paths = paths;
		mItems.add(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		LocalPictureAndVideoAdapter.MyItem item = mItems.get(position);
		if (item.type == 1) {
			ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
			for (String path : item.paths) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("path", path);
				list.add(map);
			}
			Intent intent = new Intent(this, ShowLocalPictureActivity.class);
			intent.putExtra("did", strDID);
			intent.putExtra("list", list);
			intent.putExtra("position", 0);
			intent.putExtra("camera_name", strCameraName);
			startActivity(intent);
		} else {
			// The extras both video grids read.
			ArrayList<String> times = new ArrayList<String>();
			for (String path : item.paths) {
				times.add(mTimes.get(path));
			}
			Intent intent = new Intent(this, mVideoGrid);
			intent.putExtra("did", strDID);
			intent.putExtra("date", item.data);
			intent.putExtra("camera_name", strCameraName);
			intent.putExtra("list", new ArrayList<String>(item.paths));
			intent.putExtra("videotime", times);
			startActivity(intent);
		}
	}
}
