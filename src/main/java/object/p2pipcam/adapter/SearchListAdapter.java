/*
 * Collects search results through AddCamera, which skips any uuid it already holds, and serves
 * them to a list view. The methods that touch the list are synchronized, so additions from another
 * thread don't race the UI's reads. AddCamera and ClearAll don't notify the view, so the caller
 * must call notifyDataSetChanged on the UI thread afterwards.
 */
package object.p2pipcam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorsavik.s680.R;

import java.util.ArrayList;

/**
 * The cameras a search of the local network found, each listed once. A camera already added to
 * the app is marked.
 */
public class SearchListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private final ArrayList<SearchDevItem> mItems = new ArrayList<SearchDevItem>();

	public static class SearchDevItem {
		public String name;
		public String uuid;
		public boolean exist;
	}

	public SearchListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	/**
	 * False when the camera is already listed (a search reports each camera several times).
	 */
	public synchronized boolean AddCamera(String name, String mac, String uuid, int devType, boolean exist) {
		// Duplicates are matched by uuid alone. A later report of the same uuid under a different
		// name or exist flag keeps the first entry unchanged.
		for (SearchDevItem item : mItems) {
			if (item.uuid.contentEquals(uuid)) {
				return false;
			}
		}
		SearchDevItem item = new SearchDevItem();
		item.name = name;
		item.uuid = uuid;
		item.exist = exist;
		mItems.add(item);
		return true;
	}

	/**
	 * Returns null instead of throwing for an out-of-range position. getItem relies on this as
	 * well.
	 */
	public synchronized SearchDevItem getItemContent(int position) {
		if (position < 0 || position >= mItems.size()) {
			return null;
		}
		return mItems.get(position);
	}

	public synchronized void ClearAll() {
		mItems.clear();
	}

	@Override
	public synchronized int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return getItemContent(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.search_list_adapter_item, null);
		}
		SearchDevItem item = getItemContent(position);
		((TextView) convertView.findViewById(R.id.search_dev_name_tv)).setText(item.name);
		((TextView) convertView.findViewById(R.id.search_dev_id_tv)).setText(item.uuid);
		convertView.findViewById(R.id.search_dev_exist_tv).setVisibility(item.exist ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
