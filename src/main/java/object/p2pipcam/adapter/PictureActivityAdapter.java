package object.p2pipcam.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsavik.s680.LuDeviceStateCenter;
import com.dorsavik.s680.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.utils.DatabaseUtil;

/**
 * The cameras of the media screens: name, id and connection state, and, when enabled, how many
 * pictures and videos of the camera the phone keeps. The mode is the screen's tab, kept here for
 * its owner (getMode).
 */
public class PictureActivityAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private ArrayList<CameraParamsBean> mList;
	private int mMode;
	private boolean mDisplayCount = false;
	// local file count text by camera id, dropped when the camera's media change
	private final Map<String, String> mCounts = new HashMap<String, String>();

	public PictureActivityAdapter(Context context, ArrayList<CameraParamsBean> list, int mode) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		mList = list;
		mMode = mode;
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	public int getMode() {
		return mMode;
	}

	public void enableDisplayCount(boolean enable) {
		mDisplayCount = enable;
	}

	/**
	 * The camera's local pictures or videos changed; its count is read again when shown.
	 */
	public void changeCameraMediaFile(String did) {
		mCounts.remove(did);
	}

	/**
	 * Shows the camera's new state in its row if the row lies between the list's first and last
	 * visible positions.
	 */
	public void UpdataCameraStatus(ListView listView, String did, int first, int last) {
		for (int i = Math.max(first, 0); i <= last && i < mList.size(); i++) {
			if (mList.get(i).getDid().contentEquals(did)) {
				View row = listView.getChildAt(i - first);
				if (row != null) {
					((TextView) row.findViewById(R.id.picture_adapter_status_tv)).setText(
							LuDeviceStateCenter.getInstance().errorForState(mList.get(i).getStatus()));
				}
			}
		}
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.picture_activity_adapter_item, null);
		}
		CameraParamsBean cpb = mList.get(position);
		((TextView) convertView.findViewById(R.id.picture_adapter_name_tv)).setText(cpb.getName());
		((TextView) convertView.findViewById(R.id.picture_adapter_id_tv)).setText(cpb.getDid());
		((TextView) convertView.findViewById(R.id.picture_adapter_status_tv)).setText(
				LuDeviceStateCenter.getInstance().errorForState(cpb.getStatus()));
		TextView count = (TextView) convertView.findViewById(R.id.picture_adapter_count_tv);
		if (mDisplayCount) {
			count.setVisibility(View.VISIBLE);
			count.setText(countText(cpb.getDid()));
		} else {
			count.setVisibility(View.GONE);
		}
		return convertView;
	}

	private String countText(String did) {
		String text = mCounts.get(did);
		if (text == null) {
			DatabaseUtil dbUtil = new DatabaseUtil(context);
			dbUtil.open();
			Cursor pictures = dbUtil.queryAllPicture(did);
			Cursor videos = dbUtil.queryAllVideo(did);
			text = pictures.getCount() + context.getString(R.string.picture_sum) + "  "
					+ videos.getCount() + context.getString(R.string.video_sum);
			pictures.close();
			videos.close();
			dbUtil.close();
			mCounts.put(did, text);
		}
		return text;
	}
}
