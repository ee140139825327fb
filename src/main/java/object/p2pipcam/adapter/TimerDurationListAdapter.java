/*
 * Shows and edits a list of IPCNetPeriod_st spans whose Start and End are HHMMSS integers. For
 * arithmetic these are converted to seconds of the day, and converted back for storage. Each row
 * opens 24-hour TimePickerDialogs that write into the period object and redraw. Deletion is only
 * reported through the listener; delTimeDurationItem and AddTimerDuration change the list without
 * notifying the view. getMostLikelyDurationSetting proposes the next span to add.
 */
package object.p2pipcam.adapter;

import android.app.TimePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dorsavik.s680.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import object.p2pipcam.bean.IPCNetPeriod_st;
import object.p2pipcam.utils.OnItemDeleteClickListener;

/**
 * The time spans of one day of a schedule, edited in place in the caller's list. A tap on a
 * span's start or end picks a new time (the end includes its last minute); the delete button is
 * reported to the delete listener.
 */
public class TimerDurationListAdapter extends BaseAdapter {
	/**
	 * This is second 86399. End values are inclusive, so a span ending here covers the day through
	 * 23:59:59.
	 */
	private static final int DAY_END = 24 * 3600 - 1;

	private Context context;
	private LayoutInflater inflater;
	private List<IPCNetPeriod_st> mList;
	private OnItemDeleteClickListener mDeleteListener = null;

	public TimerDurationListAdapter(Context context, List<IPCNetPeriod_st> list) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		mList = list;
	}

	public void setOnItemDeleteClick(OnItemDeleteClickListener listener) {
		mDeleteListener = listener;
	}

	public boolean delTimeDurationItem(int position) {
		if (position < 0 || position >= mList.size()) {
			return false;
		}
		mList.remove(position);
		return true;
	}

	public void AddTimerDuration(IPCNetPeriod_st period) {
		mList.add(period);
	}

	/**
	 * The longest stretch of the day that no span covers yet (the first of equal ones), as a
	 * span to add; null when the spans cover the whole day.
	 */
	public IPCNetPeriod_st getMostLikelyDurationSetting() {
		// Sorting a copy leaves the caller's list, and so the shown row order, unchanged.
		List<IPCNetPeriod_st> sorted = new ArrayList<IPCNetPeriod_st>(mList);
		Collections.sort(sorted, new Comparator<IPCNetPeriod_st>() {
			@Override
			public int compare(IPCNetPeriod_st a, IPCNetPeriod_st b) {
				return seconds(a.Start) - seconds(b.Start);
			}
		});
		int free = 0; // first second not covered so far
		int bestStart = 0, bestLen = 0;
		// Example with spans 01:00:00-02:59:59 and 05:00:00-05:59:59. The gaps are 3600 s before
		// the first span, 7200 s from 10800 to 18000, and 64800 s from 21600 to the day's end. The
		// last gap wins, giving 06:00:00-23:59:59.
		for (IPCNetPeriod_st p : sorted) {
			int start = seconds(p.Start);
			if (start - free > bestLen) {
				bestStart = free;
				bestLen = start - free;
			}
			// Math.max keeps free from moving back when a span lies inside one seen earlier, so
			// overlapping spans act as one.
			free = Math.max(free, seconds(p.End) + 1);
		}
		if (DAY_END + 1 - free > bestLen) {
			bestStart = free;
			bestLen = DAY_END + 1 - free;
		}
		// bestLen stays 0 only when there is no uncovered second before, between or after the
		// spans.
		if (bestLen == 0) {
			return null;
		}
		IPCNetPeriod_st period = new IPCNetPeriod_st();
		period.Start = hhmmss(bestStart);
		// The proposed End is the gap's last second, inclusive like the spans' own End values.
		period.End = hhmmss(bestStart + bestLen - 1);
		return period;
	}

	private static int seconds(int hhmmss) {
		// Example: 123045 becomes 12*3600 + 30*60 + 45 = 45045 seconds.
		return hhmmss / 10000 * 3600 + hhmmss / 100 % 100 * 60 + hhmmss % 100;
	}

	/**
	 * The inverse of seconds(): 45045 gives 12*10000 + 30*100 + 45 = 123045.
	 */
	private static int hhmmss(int seconds) {
		return seconds / 3600 * 10000 + seconds / 60 % 60 * 100 + seconds % 60;
	}

	/** A period's time, HHMMSS as the camera stores it, as HH:MM:SS. */
	public static String text(int hhmmss) {
		return String.format(Locale.US, "%02d:%02d:%02d", hhmmss / 10000, hhmmss / 100 % 100, hhmmss % 100);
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.timer_duration_list_adapter_item, null);
		}
		final IPCNetPeriod_st period = mList.get(position);
		TextView startTv = (TextView) convertView.findViewById(R.id.timer_duration_start_tv);
		TextView endTv = (TextView) convertView.findViewById(R.id.timer_duration_end_tv);
		startTv.setText(text(period.Start));
		endTv.setText(text(period.End));
		// Listeners are set again on every bind, so a recycled row edits the period it now shows
		// rather than the one it was created for.
		startTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						// The picker has only hours and minutes, so Start takes second 00 of the
						// chosen minute.
						period.Start = hourOfDay * 10000 + minute * 100;
						notifyDataSetChanged();
					}
				}, period.Start / 10000, period.Start / 100 % 100, true).show();
			}
		});
		endTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						// Second 59 keeps the chosen minute inside the span: picking 18:30 stores
						// 183059.
						period.End = hourOfDay * 10000 + minute * 100 + 59;
						notifyDataSetChanged();
					}
				}, period.End / 10000, period.End / 100 % 100, true).show();
			}
		});
		convertView.findViewById(R.id.timer_duration_del_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDeleteListener != null) {
					// Reports the position captured when this row was bound. The listener decides
					// what, if anything, to remove.
					mDeleteListener.onClick(position);
				}
			}
		});
		return convertView;
	}
}
