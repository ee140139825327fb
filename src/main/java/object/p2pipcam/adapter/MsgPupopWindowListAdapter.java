/*
 * Shows a list of strings as rows, each row inflated from a layout holding a text label and an
 * image view, with the row's holder kept in its tag for reuse.
 */
package object.p2pipcam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsavik.s680.R;

import java.util.ArrayList;
import java.util.List;

public class MsgPupopWindowListAdapter extends BaseAdapter {
	private static final String LOG_TAG = "PicTextCommonListAdapter";
	
	private LayoutInflater listContainer = null;
	private Context context = null;
	/**
	 * Replaced by the constructor's list, which is kept by reference, so the caller's later
	 * changes show up once the list refreshes.
	 */
	private List<String> listItems =new ArrayList<String>();
	
	public MsgPupopWindowListAdapter(Context context,
			List<String> listItems) {
		this.context = context;		
		this.listItems = listItems;
		this.listContainer = LayoutInflater.from(context);
	}

	public int getCount() {
		return listItems.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(final int position, View convertView,
			ViewGroup parent) {
		SettingListItem listItem = null;	
		// A new row gets its views looked up once; a recycled row takes them from its tag.
		if (convertView == null) {
			listItem = new SettingListItem();
			convertView = listContainer.inflate(R.layout.msg_pupop_window_list_item, null);
			listItem.SettingName = (TextView) convertView.findViewById(R.id.settingName);
			listItem.SettingImg   = (ImageView) convertView.findViewById(R.id.settingImg);
			convertView.setTag(listItem);
		} else {
			listItem = (SettingListItem) convertView.getTag();
		}			
		// Set on every bind, so recycled rows also get the pressed-state background.
		convertView.setBackgroundResource(R.drawable.listitem_pressed_selector);
		String tmpItem = listItems.get(position);
		listItem.SettingName.setText(tmpItem);
		return convertView;
	}
		
	/**
	 * Empties the caller's list too, since it is shared. No notifyDataSetChanged follows, so the
	 * list redraws only when the caller refreshes it.
	 */
	public void ClearAll()
	{
		this.listItems.clear();
	}
		
	public final class SettingListItem {	
		public ImageView SettingImg;
		public TextView SettingName;
	}
}
