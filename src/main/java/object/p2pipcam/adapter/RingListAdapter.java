/*
 * Backs a list of ring names in which each row shows a name and a checked or unchecked icon,
 * driven by that item's selected flag. Callers fill the list with addRingItem or empty it with
 * clearRingList, then mark the selection by index or by name. Both selection methods set every
 * item's flag and then refresh the list. Adding and clearing do not refresh it.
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

public class RingListAdapter extends BaseAdapter {
	private View.OnClickListener mOnClickListener = null;
	private Context context;
	private ArrayList<RingNameBean> list;
	private LayoutInflater inflater;
	/**
	 * Scratch reference to the holder of the row that getView built or reused most recently; it
	 * keeps no per-item state between calls.
	 */
	private ViewHolder holder;

	public RingListAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		list = new ArrayList<RingNameBean>();
	}

	public void setOnSettingClickListener(View.OnClickListener olocl) {
		mOnClickListener = olocl;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.ring_list_item, null);
			holder = new ViewHolder();
			holder.ring_choose_iv = (ImageView) convertView.findViewById(R.id.ring_choose_iv);
			holder.ring_filename_tv = (TextView) convertView.findViewById(R.id.ring_filename_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		RingNameBean item = list.get(position);
		// Links the item to the holder of the row now showing it. A recycled row leaves earlier
		// items pointing at the same holder.
		item.holder = holder;
		holder.ring_filename_tv.setText(item.ringName);
		holder.ring_choose_iv.setImageResource(item.selected?R.drawable.dev_choose_pressed:R.drawable.dev_choose_normal);
		return convertView;
	}

	public void setSelected(int position){
		// Positions at or past the end leave the selection unchanged. A negative position passes
		// this check but matches no index, so it clears every flag.
		if(position>=list.size()){
			return;
		}
		int i = 0;
		for(RingNameBean rb:list){
			if(position == i){
				rb.selected = true;
			}else{
				rb.selected = false;
			}
			i++;
		}
		notifyDataSetChanged();
	}
	
	public void setSelected(String ringName){
		for(RingNameBean rb:list){
			// Matches by substring, so every name containing the argument becomes selected and
			// several rows may be checked at once.
			if(rb.ringName.contains(ringName)){
				rb.selected = true;
			}else{
				rb.selected = false;
			}
		}
		notifyDataSetChanged();
	}
		
	public void addRingItem(String ringName){
		RingNameBean ringNameBean = new RingNameBean();
		ringNameBean.holder = null;
		ringNameBean.ringName = ringName;
		list.add(ringNameBean);
	}

	public void clearRingList(){
		list.clear();
	}

	public String getRingName(int position){
		RingNameBean ringNameBean = list.get(position);
		return ringNameBean.ringName;
	}
	private class ViewHolder {
		ImageView ring_choose_iv;
		TextView ring_filename_tv;
	}
	
	public static class RingNameBean{
		ViewHolder holder;
		String ringName;
		boolean selected = false;

		RingNameBean() {}
	}
}
