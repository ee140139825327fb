/*
 * Feeds a popup list with rows whose labels come from string resource IDs. Each row view is
 * inflated once from a layout. Its text and image views are cached in a holder stored as the
 * view's tag, and later calls reuse that holder when the list recycles the view. Every row gets
 * the same pressed-state background. The list given to the constructor is kept by reference, so
 * the caller and the adapter share it.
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

public class OptionPupopWindowListAdapter extends BaseAdapter{
    private static final String LOG_TAG = "PicTextCommonListAdapter";

    private List<Integer> listItems = new ArrayList<Integer>();//存放文字资源ID

    private LayoutInflater listContainer = null;			//视图容器
    private Context context = null;

    public final class SettingListItem//ListItemView类对象
    {
        public TextView SettingName;
        public ImageView SettingImg;
    }

    //实例化Adapter
    public OptionPupopWindowListAdapter(Context context, List<Integer> data) {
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
            convertView = listContainer.inflate(R.layout.msg_pupop_window_list_item, null);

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

        int img_normal = R.drawable.listitem_pressed_selector;
        convertView.setBackgroundResource(img_normal);

        // The unboxed Integer goes to setText(int), which looks it up as a string resource, so
        // each entry must be a valid resource ID or the lookup throws.
        listItemView.SettingName.setText((int) listItems.get(position));

        return convertView;
    }


    public void ClearAll() {
        // Empties the shared list without notifying the view, so the caller must call
        // notifyDataSetChanged for the rows to disappear.
        listItems.clear();
    }

}
