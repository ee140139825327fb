/*
 * Binds each RecorderSchedule to a row showing the day name, its two windows as start-end pairs,
 * and a checkbox. The checkbox writes straight into the caller's bean objects, so the owner reads
 * the edited enable flags from that same list rather than from the views. Nothing here calls
 * notifyDataSetChanged, so after changing the list the owner has to call it.
 */
package object.p2pipcam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dorsavik.s680.R;

import java.util.ArrayList;

/**
 * The recording schedule of the SD card screen, one row a day: index 0 is every day, 1 to 7
 * Monday to Sunday, each with two time windows and a switch that sets enable.
 */
public class RecorderScheduleListAdapter extends BaseAdapter {
	/**
	 * Indexed by RecorderSchedule.index: 0 gives the every-day string and 7 gives Sunday. An index
	 * outside 0..7 shows an empty day label instead of throwing.
	 */
	private static final int[] DAY_NAMES = {R.string.str_every_day, R.string.str_mon, R.string.str_tue,
			R.string.str_wed, R.string.str_thu, R.string.str_fri, R.string.str_sat, R.string.str_sun};

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<RecorderSchedule> mList;

	/**
	 * As an inner (non-static) class, a RecorderSchedule can only be created through an existing
	 * adapter instance.
	 */
	public class RecorderSchedule {
		public int index;
		public String start1, end1, start2, end2;
		public boolean enable;
	}

	public RecorderScheduleListAdapter(Context context, ArrayList<RecorderSchedule> list) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		mList = list;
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
			convertView = inflater.inflate(R.layout.recorder_schedule_list_adapter_item, null);
		}
		final RecorderSchedule bean = mList.get(position);
		TextView day = (TextView) convertView.findViewById(R.id.recorder_schedule_day_tv);
		day.setText(bean.index >= 0 && bean.index < DAY_NAMES.length ? context.getString(DAY_NAMES[bean.index]) : "");
		((TextView) convertView.findViewById(R.id.recorder_schedule_time_tv)).setText(
				bean.start1 + "-" + bean.end1 + "  " + bean.start2 + "-" + bean.end2);
		CheckBox enable = (CheckBox) convertView.findViewById(R.id.recorder_schedule_enable_cb);
		// a focusable child would take the row's own clicks
		enable.setFocusable(false);
		// A recycled row still carries the listener of the day it showed before. Clearing it first
		// keeps setChecked from firing that old listener and writing this row's state into another
		// day's bean.
		enable.setOnCheckedChangeListener(null);
		enable.setChecked(bean.enable);
		enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				bean.enable = isChecked;
			}
		});
		return convertView;
	}
}
