/*
 * Keeps every alarm record in mAllList and, in arrayList, a row for each record that passes
 * mFilterDate; the add methods insert into both and rebuild mDateList, and none of them refreshes
 * the view. The tick methods change a row's "check" and refresh, and delcheck removes ticked
 * records from disk, the database and both lists. getView asks getThumb for a snapshot thumbnail.
 * A missing one is queued to a daemon thread, which decodes a scaled bitmap into mThumbs and posts
 * notifyDataSetChanged to the main thread so the row is drawn again.
 */
package object.p2pipcam.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dorsavik.s680.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;

import object.p2pipcam.adapter.LuGeneralAdapter.LuMessageListItemViewHolde;
import object.p2pipcam.bean.AlarmLogBean;
import object.p2pipcam.utils.DatabaseUtil;
import object.p2pipcam.utils.LuUtil;

/**
 * The alarm records of one camera, newest first. Each row is a map holding its AlarmLogBean under
 * "alarmLogBean" and its tick under "check"; ticking any row puts the list in edit mode. Only
 * records of mFilterDate ("yyyy-MM-dd", null for all) are shown, while mDateList lists the dates
 * of all of them. Snapshot thumbnails are decoded on an update thread, closed by
 * closeUpdateThread().
 */
public class AlarmLogAdapter extends BaseAdapter {
	private static final int THUMB_SIZE = 160;

	private Context context;
	private LayoutInflater inflater;
	/**
	 * The shown rows; each map has "alarmLogBean" and a Boolean "check".
	 */
	private final ArrayList<Map<String, Object>> arrayList = new ArrayList<Map<String, Object>>();
	/**
	 * All records, filtered or not; duplicate checks and the date list work on this list.
	 */
	private final ArrayList<AlarmLogBean> mAllList = new ArrayList<AlarmLogBean>();
	/**
	 * Only read by isShown when a record is added, so changing it does not re-filter rows already
	 * in arrayList.
	 */
	public String mFilterDate = null;
	public List<String> mDateList = new ArrayList<String>();

	/**
	 * Guarded by synchronizing on itself, together with mQueued. A null bitmap from an unreadable
	 * file is stored too, so that path is not queued again.
	 */
	private final Map<String, Bitmap> mThumbs = new HashMap<String, Bitmap>();
	/**
	 * Paths already queued, so repeated getView calls decode each path only once.
	 */
	private final Set<String> mQueued = new HashSet<String>();
	private final LinkedBlockingQueue<String> mThumbQueue = new LinkedBlockingQueue<String>();
	/**
	 * Created lazily by getThumb and cleared by closeUpdateThread; the next getThumb then starts a
	 * new one.
	 */
	private Thread mUpdateThread = null;
	/**
	 * Bound to the main looper so the posted refreshes run on the UI thread.
	 */
	private final Handler mUIHandler = new Handler(Looper.getMainLooper());

	public AlarmLogAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return arrayList.size();
	}

	@Override
	public Map<String, Object> getItem(int position) {
		return arrayList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LuMessageListItemViewHolde holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.view_lu_dev_messsage_item, null);
			holder = new LuMessageListItemViewHolde(context, convertView);
			convertView.setTag(holder);
		} else {
			holder = (LuMessageListItemViewHolde) convertView.getTag();
		}
		Map<String, Object> row = arrayList.get(position);
		AlarmLogBean bean = (AlarmLogBean) row.get("alarmLogBean");
		// isEditing() scans every row, so each drawn row knows whether any tick is set.
		holder.updateModel(context, null, bean, isEditing());
		holder.selectImgView.setSelected((Boolean) row.get("check"));
		// While a download runs, the time text gains the progress, e.g. content followed by "
		// 45%".
		if (bean.isDownloading) {
			holder.timeTextView.setText(bean.getContent() + "  " + bean.mDownloadProgress + "%");
		}
		Bitmap thumb = getThumb(bean.getFilepath());
		if (thumb != null) {
			holder.previewImageView.setImageBitmap(thumb);
		} else {
			holder.previewImageView.setImageResource(R.drawable.new_header_icon);
		}
		return convertView;
	}

	public AlarmLogBean getAlarmLogBean(String createtime) {
		for (AlarmLogBean bean : mAllList) {
			// Returns the first record whose create time matches; records without one never match.
			if (bean.getCreatetime() != null && bean.getCreatetime().contentEquals(createtime)) {
				return bean;
			}
		}
		return null;
	}

	/**
	 * Inserts the record at index (0: top); the view is not notified.
	 */
	public void addAlarmLog(AlarmLogBean bean, int index) {
		// The index is clamped: -3 becomes 0, and 99 with 4 records becomes 4, the end. arrayList
		// uses the same index clamped to its own size.
		mAllList.add(Math.min(Math.max(index, 0), mAllList.size()), bean);
		if (isShown(bean)) {
			arrayList.add(Math.min(Math.max(index, 0), arrayList.size()), newRow(bean));
		}
		// Rebuilt from all records, so a new day appears in the list at once.
		updateDateList();
	}

	/**
	 * As addAlarmLog, unless a record with the same create time is already there.
	 */
	public void checkAndAddAlarmLog(AlarmLogBean bean, int index) {
		if (getAlarmLogBean(bean.getCreatetime()) == null) {
			addAlarmLog(bean, index);
		}
	}

	/**
	 * Adds the records not yet there, each at its place by create time, newest first.
	 */
	public void addAlarmLogList(List<AlarmLogBean> list) {
		for (AlarmLogBean bean : list) {
			if (getAlarmLogBean(bean.getCreatetime()) != null) {
				continue;
			}
			int i = 0;
			// Create times compare as strings, which follows time order for fixed-width
			// "yyyy-MM-dd..." text. A new "...10:00" after "...12:00" and "...09:00" goes to index
			// 1. Duplicates, even within the list itself, were skipped above because mAllList
			// grows as the loop runs.
			while (i < mAllList.size() && mAllList.get(i).getCreatetime().compareTo(bean.getCreatetime()) > 0) {
				i++;
			}
			mAllList.add(i, bean);
			if (isShown(bean)) {
				int j = 0;
				// The same rule places the row among the shown rows.
				while (j < arrayList.size() && ((AlarmLogBean) arrayList.get(j).get("alarmLogBean"))
						.getCreatetime().compareTo(bean.getCreatetime()) > 0) {
					j++;
				}
				arrayList.add(j, newRow(bean));
			}
		}
		updateDateList();
	}

	public void clearAllAlarmLog() {
		// The thumbnail cache and queue are kept, and the view is not notified.
		arrayList.clear();
		mAllList.clear();
		mDateList.clear();
	}

	/**
	 * The shown rows themselves, not a copy.
	 */
	public ArrayList<Map<String, Object>> getArrayList() {
		// Changes made through it bypass mAllList and mDateList.
		return arrayList;
	}

	public void checkAlarmDel(int position) {
		Map<String, Object> row = arrayList.get(position);
		// The first tick puts the list in edit mode, since isEditing() then returns true.
		row.put("check", !(Boolean) row.get("check"));
		notifyDataSetChanged();
	}

	/**
	 * True while any row is ticked.
	 */
	public boolean isEditing() {
		for (Map<String, Object> row : arrayList) {
			if ((Boolean) row.get("check")) {
				return true;
			}
		}
		return false;
	}

	public void selectall() {
		for (Map<String, Object> row : arrayList) {
			row.put("check", true);
		}
		notifyDataSetChanged();
	}

	public void selectreverse() {
		for (Map<String, Object> row : arrayList) {
			row.put("check", !(Boolean) row.get("check"));
		}
		notifyDataSetChanged();
	}

	/**
	 * Leaves edit mode: every tick is cleared.
	 */
	public void modifyAlarmDel() {
		for (Map<String, Object> row : arrayList) {
			row.put("check", false);
		}
		notifyDataSetChanged();
	}

	/**
	 * Shares the downloaded snapshots of the ticked rows.
	 */
	public void SharePics(Activity activity) {
		ArrayList<String> paths = new ArrayList<String>();
		for (Map<String, Object> row : arrayList) {
			AlarmLogBean bean = (AlarmLogBean) row.get("alarmLogBean");
			// Only ticked rows whose snapshot file exists are shared; with none, nothing is
			// shared.
			if ((Boolean) row.get("check") && new File(bean.getFilepath()).isFile()) {
				paths.add(bean.getFilepath());
			}
		}
		if (paths.size() > 0) {
			LuUtil.shareImages(activity, paths, activity.getString(R.string.str_share));
		}
	}

	/**
	 * Deletes the ticked records of camera did: their snapshots, their database rows and their
	 * rows here.
	 */
	public void delcheck(String did) {
		DatabaseUtil dbUtil = new DatabaseUtil(context);
		dbUtil.open();
		// Walking backward means removing row i never shifts the rows still to visit.
		for (int i = arrayList.size() - 1; i >= 0; i--) {
			Map<String, Object> row = arrayList.get(i);
			if (!(Boolean) row.get("check")) {
				continue;
			}
			AlarmLogBean bean = (AlarmLogBean) row.get("alarmLogBean");
			File file = new File(bean.getFilepath());
			if (file.isFile()) {
				file.delete();
			}
			dbUtil.delAlarmLog(did, bean.getCreatetime());
			arrayList.remove(i);
			// Removes the first element of mAllList equal to the bean.
			mAllList.remove(bean);
		}
		dbUtil.close();
		updateDateList();
		notifyDataSetChanged();
	}

	public void closeUpdateThread() {
		if (mUpdateThread != null) {
			// The interrupt wakes take() in decodeThumbs, which ends the thread.
			mUpdateThread.interrupt();
			mUpdateThread = null;
		}
		mThumbQueue.clear();
	}

	private boolean isShown(AlarmLogBean bean) {
		// Prefix match: filter "yyyy-MM-dd" keeps every create time that begins with that day.
		return mFilterDate == null || (bean.getCreatetime() != null && bean.getCreatetime().startsWith(mFilterDate));
	}

	private Map<String, Object> newRow(AlarmLogBean bean) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("alarmLogBean", bean);
		row.put("check", false);
		return row;
	}

	private void updateDateList() {
		TreeSet<String> dates = new TreeSet<String>(Collections.reverseOrder());
		for (AlarmLogBean bean : mAllList) {
			// The first ten characters are the day. The reverse-ordered TreeSet drops repeats and
			// sorts newest first; shorter or null times are skipped.
			if (bean.getCreatetime() != null && bean.getCreatetime().length() >= 10) {
				dates.add(bean.getCreatetime().substring(0, 10));
			}
		}
		mDateList.clear();
		mDateList.addAll(dates);
	}

	/**
	 * The cached thumbnail of a downloaded snapshot; a missing one is queued for the update
	 * thread, which refreshes the list once it is decoded.
	 */
	private Bitmap getThumb(String path) {
		// A snapshot not yet downloaded is not queued, and the row keeps the placeholder icon.
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		synchronized (mThumbs) {
			if (mThumbs.containsKey(path)) {
				return mThumbs.get(path);
			}
			// add returns false for a path already queued, so it is offered only once.
			if (mQueued.add(path)) {
				mThumbQueue.offer(path);
			}
		}
		// getThumb is called from getView, on the UI thread, so this check and the start need no
		// lock.
		if (mUpdateThread == null) {
			mUpdateThread = new Thread(new Runnable() {
				@Override
				public void run() {
					decodeThumbs();
				}
			}, "AlarmLogAdapter");
			// A daemon thread does not keep the process alive.
			mUpdateThread.setDaemon(true);
			mUpdateThread.start();
		}
		return null;
	}

	private void decodeThumbs() {
		try {
			while (!Thread.currentThread().isInterrupted()) {
				String path = mThumbQueue.take();
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// The first pass reads only the size into outWidth, without allocating pixels.
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, opts);
				opts.inSampleSize = 1;
				// The sample size doubles while the halved width stays at least 160. Width 1280
				// ends at 8, a decoded width of 160, and widths under 320 stay at 1. An unreadable
				// file leaves outWidth at -1, the decode returns null, and null is cached.
				while (opts.outWidth / (opts.inSampleSize * 2) >= THUMB_SIZE) {
					opts.inSampleSize *= 2;
				}
				opts.inJustDecodeBounds = false;
				Bitmap bmp = BitmapFactory.decodeFile(path, opts);
				synchronized (mThumbs) {
					mThumbs.put(path, bmp);
				}
				// The adapter may only notify on the UI thread, so the refresh is posted to
				// mUIHandler.
				mUIHandler.post(new Runnable() {
					@Override
					public void run() {
						notifyDataSetChanged();
					}
				});
			}
		} catch (InterruptedException e) {
			// closeUpdateThread
		}
	}
}
