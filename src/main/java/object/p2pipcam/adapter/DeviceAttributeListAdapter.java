package object.p2pipcam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dorsavik.s680.R;
import com.dorsavik.s680.SettingActivity;

import java.util.List;

import object.p2pipcam.adapter.ListViewItems.LuGeneralItemViewHolde;

/**
 * The rows of a camera's settings screen: icon, title, the current value and an arrow. A row
 * named "blank" is a separator between groups and can't be clicked. The one row made without an
 * icon (the firmware version) shows the device version while it has no value of its own.
 */
public class DeviceAttributeListAdapter extends BaseAdapter {
	private static final String BLANK = "blank";
	private static final int TYPE_GENERAL = 0;
	private static final int TYPE_SPLIT = 1;

	private LayoutInflater inflater;
	private List<SettingActivity.DeviceAttrBean> mList;
	private String mDevVersion = null;

	public DeviceAttributeListAdapter(Context context, List<SettingActivity.DeviceAttrBean> list) {
		inflater = LayoutInflater.from(context);
		mList = list;
	}

	public void setDevVersion(String version) {
		mDevVersion = version;
		notifyDataSetChanged();
	}

	private boolean isBlank(int position) {
		return BLANK.equals(mList.get(position).name);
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
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isBlank(position);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return isBlank(position) ? TYPE_SPLIT : TYPE_GENERAL;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (isBlank(position)) {
			return convertView != null ? convertView
					: inflater.inflate(R.layout.view_lu_listview_split_item, null);
		}
		LuGeneralItemViewHolde holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.view_lu_general_listview_item, null);
			holder = new LuGeneralItemViewHolde(convertView);
			convertView.setTag(holder);
		} else {
			holder = (LuGeneralItemViewHolde) convertView.getTag();
		}
		SettingActivity.DeviceAttrBean bean = mList.get(position);
		holder.titleTextView.setText(bean.name);
		String info = bean.info;
		if (bean.icon_res_id != 0) {
			holder.setIconResource(bean.icon_res_id);
		} else {
			holder.iconImageView.setVisibility(View.GONE);
			if (info == null || info.length() == 0) {
				info = mDevVersion;
			}
		}
		holder.detailTextView.setText(info);
		// no line above a separator or below the last row
		holder.showBottomLint(position + 1 < mList.size() && !isBlank(position + 1));
		return convertView;
	}
}
