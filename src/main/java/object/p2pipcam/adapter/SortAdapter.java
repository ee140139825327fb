/*
 * Lists countries by name, with a letter header that appears only on the first row of each
 * first-letter group. getView asks getPositionForSelection for the first index whose letter
 * matches the row's letter. It shows the header only when that index is the row itself.
 */
package object.p2pipcam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorsavik.s680.R;

import java.util.List;

import object.p2pipcam.bean.CountryBean;

public class SortAdapter extends BaseAdapter  {
	private Context context;
	/**
	 * Backing list kept by reference from the caller; getView and getPositionForSelection both
	 * read it by index.
	 */
	private List<CountryBean> persons;
	private LayoutInflater inflater;

	public SortAdapter(Context context, List<CountryBean> persons) {
		this.context = context;
		this.persons = persons;
		inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return persons.size();
	}

	public Object getItem(int position) {
		return persons.get(position);
	}

	public long getItemId(int position) {
		return position;
	}


	public View getView(int position, View convertView, ViewGroup parent) {
		CountryBean person=persons.get(position);
		ViewHolder holder;
		if (convertView==null) {
			holder=new ViewHolder();
			convertView=inflater.inflate(R.layout.country_list_item, null);
			holder.tv_tag=(TextView)convertView.findViewById(R.id.tv_lv_item_tag);
			holder.tv_name=(TextView)convertView.findViewById(R.id.tv_lv_item_name);
			convertView.setTag(holder);
		} else {
			holder=(ViewHolder)convertView.getTag();
		}
		// tag找到第一個字對應的全部按字母分組的List中的位置
		if (position==getPositionForSelection(person.getFirstPinYin().charAt(0))) {
			// 設置text
			holder.tv_tag.setVisibility(View.VISIBLE);
			holder.tv_tag.setText(person.getFirstPinYin());
		} else {
			// 隱藏控件
			holder.tv_tag.setVisibility(View.GONE);
		}
		//顯示名稱
		holder.tv_name.setText(person.getName());
		return convertView;
	}

	class ViewHolder{
		TextView tv_tag;
		TextView tv_name;
	}

	/**
	 * 第一次出現該字母的位置
	 * @param fpinyin 字母
	 * @return 位置，找不到時為-1
	 */
	public int getPositionForSelection(int fpinyin) {
		// Uppercases each stored first letter before comparing, so only an uppercase argument can
		// match a letter stored in lower case. With first letters A, A, B, passing 'B' returns 2
		// and passing 'C' returns -1.
		for(int i=0;i<persons.size();i++) {
			if (persons.get(i).getFirstPinYin().toUpperCase().charAt(0)==fpinyin) {
				return i;
			}
		}
		return -1;
	}

}
