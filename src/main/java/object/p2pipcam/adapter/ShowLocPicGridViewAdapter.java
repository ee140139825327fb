/*
 * Holds the thumbnails a loader adds through addBitmap and draws them as a grid. The owner flips
 * an item's "status" in the list from getArrayPics, then calls SharePics or DelPics to act on
 * every item marked 1. All state is the one arrayList. The adding, counting, sharing and deleting
 * methods take the adapter's lock.
 */
package object.p2pipcam.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsavik.s680.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import object.p2pipcam.utils.DatabaseUtil;
import object.p2pipcam.utils.LuUtil;

/**
 * Grid of one camera's local pictures (mode 1) or videos (mode 2), sibling of
 * ShowDownloadedPicGridViewAdapter. Each item is a map: "bmp" thumbnail, "path", "type" (1 = bad
 * file) and "status" (0 shown, 1 selected for share and delete).
 */
public class ShowLocPicGridViewAdapter extends BaseAdapter {
	private Context context;
	private String did;
	private LayoutInflater inflater;
	private final ArrayList<Map<String, Object>> arrayList = new ArrayList<Map<String, Object>>();
	/**
	 * Only the value 2 changes behaviour (play icon, video sharing, "video" records); any other
	 * value is handled as pictures.
	 */
	private int mode = 1;

	private class ViewHolder {
		ImageView img, playvideo, img_delHook;
		TextView textView_timeshow, baFlag, download_progress_tv;
	}

	public ShowLocPicGridViewAdapter(Context context, String did) {
		this.context = context;
		this.did = did;
		inflater = LayoutInflater.from(context);
	}

	public void setMode(int set) {
		this.mode = set;
	}

	/**
	 * Adds an unselected item; the view is not notified. May be called from a worker thread that
	 * then asks the UI thread to notify.
	 */
	public synchronized void addBitmap(Bitmap bmp, String path, int type) {
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("bmp", bmp);
		item.put("path", path);
		item.put("type", type);
		item.put("status", 0);
		arrayList.add(item);
	}

	/**
	 * The items themselves; a changed "status" shows after notifyDataSetChanged.
	 */
	public ArrayList<Map<String, Object>> getArrayPics() {
		return arrayList;
	}

	@Override
	public synchronized int getCount() {
		return arrayList.size();
	}

	@Override
	public synchronized Object getItem(int position) {
		return arrayList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.showlocalpicgrid_griditem, null);
			holder = new ViewHolder();
			holder.img = (ImageView) convertView.findViewById(R.id.imageView1);
			holder.playvideo = (ImageView) convertView.findViewById(R.id.playvideo);
			holder.img_delHook = (ImageView) convertView.findViewById(R.id.del_hook);
			holder.baFlag = (TextView) convertView.findViewById(R.id.tvbadfileflag);
			holder.textView_timeshow = (TextView) convertView.findViewById(R.id.locVidTimeShow);
			holder.download_progress_tv = (TextView) convertView.findViewById(R.id.download_progress_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> item = (Map<String, Object>) getItem(position);
		// The casts rely on addBitmap having stored "type" and "status" as Integer values under
		// these keys.
		holder.baFlag.setVisibility((Integer) item.get("type") == 1 ? View.VISIBLE : View.GONE);
		// Both branches set the background, so a recycled cell never keeps the red frame of a
		// previously selected item. 0x00FF0000 has a zero alpha byte and is therefore fully
		// transparent.
		if ((Integer) item.get("status") == 1) {
			holder.img_delHook.setVisibility(View.VISIBLE);
			holder.img.setBackgroundColor(Color.RED);
		} else {
			holder.img_delHook.setVisibility(View.GONE);
			holder.img.setBackgroundColor(0x00FF0000);
		}
		// The 2-pixel padding leaves a border where the background color shows through, which is
		// how a selected thumbnail gets its red frame.
		holder.img.setPadding(2, 2, 2, 2);
		holder.playvideo.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
		// Local items never show download progress, so the field is hidden on every bind,
		// including for recycled cells.
		holder.download_progress_tv.setVisibility(View.GONE);
		holder.img.setImageBitmap((Bitmap) item.get("bmp"));
		String path = (String) item.get("path");
		// The label is the part after the last slash. A path with no slash is shown whole because
		// lastIndexOf returns -1, so substring starts at 0.
		holder.textView_timeshow.setText(path.substring(path.lastIndexOf('/') + 1));
		return convertView;
	}

	/**
	 * Shares the selected files; the list stays as it is.
	 */
	public synchronized ArrayList<Map<String, Object>> SharePics() {
		ArrayList<String> paths = new ArrayList<String>();
		for (Map<String, Object> item : arrayList) {
			String path = (String) item.get("path");
			// Files removed from storage since loading are skipped, so only paths that still exist
			// are shared. When none are left, no share is started.
			if ((Integer) item.get("status") == 1 && new File(path).exists()) {
				paths.add(path);
			}
		}
		if (paths.size() > 0) {
			if (mode == 2) {
				LuUtil.shareVideos(context, paths, context.getString(R.string.str_share));
			} else {
				LuUtil.shareImages(context, paths, context.getString(R.string.str_share));
			}
		}
		return arrayList;
	}

	/**
	 * Deletes the selected files and their media records, removes their items and tells the
	 * other screens ("camera_media_change") that the camera's media changed.
	 */
	public synchronized ArrayList<Map<String, Object>> DelPics() {
		DatabaseUtil dbUtil = new DatabaseUtil(context);
		dbUtil.open();
		boolean deleted = false;
		// Walks backwards so that removing index i doesn't shift the items still to be visited.
		for (int i = arrayList.size() - 1; i >= 0; i--) {
			Map<String, Object> item = arrayList.get(i);
			if ((Integer) item.get("status") != 1) {
				continue;
			}
			String path = (String) item.get("path");
			File file = new File(path);
			if (file.exists()) {
				file.delete();
			}
			// The media record is removed even when the file was already gone from storage.
			dbUtil.deleteVideoOrPicture(did, path, mode == 2 ? "video" : "picture");
			arrayList.remove(i);
			deleted = true;
		}
		dbUtil.close();
		// The broadcast goes out only when at least one item was removed, so a delete with nothing
		// selected sends nothing.
		if (deleted) {
			Intent intent = new Intent("camera_media_change");
			intent.putExtra("cameraid", did);
			context.sendBroadcast(intent);
		}
		return arrayList;
	}
}
