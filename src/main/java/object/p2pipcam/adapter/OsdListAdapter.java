/*
 * Feeds a list of plain text rows, one per string in the list given to the constructor, and keeps
 * that list by reference. Row views are inflated once, and their child views are cached in a
 * holder on the view's tag for reuse on recycling. The background is chosen per position, so the
 * rows draw as one grouped block with rounded top and bottom corners.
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

public class OsdListAdapter extends BaseAdapter {
	private static final String TAG = "OsdListAdapter";

	private LayoutInflater listContainer = null;			//视图容器
	private Context context = null;
	private List<String> listItems = new ArrayList<String>();//存放文字信息
	
	public final class SettingListItem//ListItemView类对象
	{
		public TextView SettingName;
		public ImageView SettingImg;
	}
	
	//实例化Adapter
	public OsdListAdapter(Context context, List<String> data) {
		super();
		this.context = context;
		listItems = data;
		listContainer = LayoutInflater.from(context);	//创建视图容器并设置上下文
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// 自定义视图
		final SettingListItem listItemView;
		
		if (convertView == null) 
		{
			//获取list_item布局文件的视图
			convertView = listContainer.inflate(R.layout.osd_list_item, null);
			
                        listItemView = new SettingListItem();
			//获取控件对象
			listItemView.SettingName = (TextView)convertView.findViewById(R.id.settingName );
			listItemView.SettingImg = (ImageView)convertView.findViewById(R.id.settingImg);
			
			//设置控件集到convertView
			convertView.setTag(listItemView);
		}
		else
		{
			listItemView = (SettingListItem)convertView.getTag();
		}
		
		// Position 0 takes the top-corner selector, the last position takes the bottom-corner one,
		// and the rest take the plain one. With three items that gives top, plain, bottom, while a
		// single item matches position 0 first and gets only the top corners.
		int img_normal = 0;
		//设置背景：首项与末项使用圆角
		if (position == 0) {
			img_normal = R.drawable.listitem_pressed_top_corner_selector;
			convertView.setBackgroundResource(img_normal);
		}
		else if (position == listItems.size()-1){
			img_normal = R.drawable.listitem_pressed_bottom_corner_selector;
			convertView.setBackgroundResource(img_normal);
		}
		else {
			img_normal = R.drawable.listitem_pressed_selector;
			convertView.setBackgroundResource(img_normal);
		}
		
		listItemView.SettingName.setText((String) listItems.get(position));

		return convertView;
	}
	

	public void ClearAll() {
		// Empties the list shared with the caller without notifying the view.
		listItems.clear();
	}

}
