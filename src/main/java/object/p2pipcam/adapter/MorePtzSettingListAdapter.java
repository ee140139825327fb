/*
 * Shows each Integer of a list as a text row, the Integer being used as a string resource ID.
 */
package object.p2pipcam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorsavik.s680.CameraViewerActivity;
import com.dorsavik.s680.R;

import java.util.ArrayList;

public class MorePtzSettingListAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Static, so every instance shares one list, and each constructor call replaces it for all
	 * adapters.
	 */
	public static ArrayList<Integer> mMorePtzSettingList = new ArrayList<Integer>();
	public MorePtzSettingListAdapter(Context context, String strDID,ArrayList<Integer> list) {
		this.context = context;
		this.strDID = strDID;
		// The context must be a CameraViewerActivity, or this cast throws ClassCastException.
		playactivity = (CameraViewerActivity) context;
		mMorePtzSettingList = list;
	}

	private final String TAG = "MorePtzSettingListAdapter";
	private String strDID;
	public ViewHolder holder = null;
	private CameraViewerActivity playactivity;

	@Override
	public int getCount() {
		return mMorePtzSettingList.size();
	}

	@Override
	public Object getItem(int position) {
		return mMorePtzSettingList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Holds this adapter's lock while the shared holder field is written and read.
		synchronized (this) {
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.more_ptz_setting_cell, null);
				holder.ptzSettingName = (TextView) convertView
						.findViewById(R.id.ptz_setting_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.ptzSettingName
					.setText(mMorePtzSettingList.get(position).intValue());
			return convertView;
		}
	}

	public final class ViewHolder {
		TextView ptzSettingName;
	}
}
