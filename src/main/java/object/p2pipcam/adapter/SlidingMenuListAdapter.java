/*
 * Fills a sliding menu from a list of maps, one map per row, and each row shows an icon, a name
 * and an arrow image. The constructor keeps the caller's list as the backing list. ClearAll
 * therefore empties that same list, and the row count follows any change the caller makes to it.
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
import java.util.Map;

public class SlidingMenuListAdapter extends BaseAdapter {
	private static final String LOG_TAG = "SlidingMenuListAdapter";
	public static final String ITEM_ICON = "ITEM_ICON";
	public static final String ITEM_NAME = "ITEM_NAME";
	public static final String ITEM_ARROW = "ITEM_ARROW";
    public boolean mUserStatusShow = false;
    private LayoutInflater listContainer = null;
    private Context context = null;
    
    /**
     * The constructor replaces this with the caller's list, so the initial empty list is not kept.
     */
    public ArrayList<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();

    public SlidingMenuListAdapter(Context context,ArrayList<Map<String, Object>> listItems) {
        super();
        this.context = context;
        this.listItems = listItems;
        listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
    }

	public int getCount() {
		return this.listItems.size();
	}

	public Object getItem(int arg0) {
		return null;
	}

	public long getItemId(int arg0) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		SlidingMenuListItem holder = null;
		if (convertView == null) {
			holder = new SlidingMenuListItem();
			convertView = listContainer.inflate(R.layout.sliding_menu_list_item, null);
			holder.ItemIcon = (ImageView) convertView.findViewById(R.id.ItemIcon);
			holder.ItemName = (TextView) convertView.findViewById(R.id.settingName);
			holder.ItemArrowImg = (ImageView) convertView.findViewById(R.id.ItemArrowImg);
			convertView.setTag(holder);
		} else {
			holder = (SlidingMenuListItem) convertView.getTag();
		}
		
		// Each map must hold Integer resource ids under ITEM_ICON and ITEM_ARROW and a String
		// under ITEM_NAME. A missing icon or arrow entry fails when its null value is unboxed.
		Map<String, Object> listItem = this.listItems.get(position);
		holder.ItemIcon.setImageResource((Integer) listItem.get(ITEM_ICON));
		holder.ItemName.setText((String) listItem.get(ITEM_NAME));
		holder.ItemArrowImg.setImageResource((Integer) listItem.get(ITEM_ARROW));
		return convertView;
	} 
	
	public void ClearAll() {
		this.listItems.clear();
	}
	
	/**
	 * Row holder stored as the view's tag, so recycled rows skip the view lookups.
	 */
	public final class SlidingMenuListItem {
		public ImageView ItemIcon;
		public TextView ItemName;
		public ImageView ItemArrowImg;
	}
}
