/*
 * Collects one day's recorded time periods in three lists for general, sound-alarm and
 * motion-alarm recording, each filled by its own Add method. Times arrive packed as HHMMSS
 * integers; each Add method unpacks the pair into a TimePeriod unless a stored period in that list
 * already covers it whole.
 */
package object.p2pipcam.bean;

import android.util.Log;

import java.util.ArrayList;

public class DatePeriodBean {
	public class TimePoint {
		public int hour;
		public int minute;
		public int second;
	}
	
	public class TimePeriod {
		public TimePoint start;
		public TimePoint end;
		
		public TimePeriod() {
			start = new TimePoint();
			end = new TimePoint();
		}
	}
	
	private static final String TAG = "DatePeriodBean";
	
	public int year;
	public int month;
	public int day;
	
	/**
	 * Kept apart per record type; the containment check only compares periods within the same
	 * list.
	 */
	public ArrayList<TimePeriod> mCommonTimePeriodList = new ArrayList<TimePeriod>();
	public ArrayList<TimePeriod> mSoundAlarmTimePeriodList = new ArrayList<TimePeriod>();
	public ArrayList<TimePeriod> mMoveAlarmTimePeriodList = new ArrayList<TimePeriod>();
	
	
	public DatePeriodBean(int year, int month, int day) {
		super();
		this.year = year;
		this.month = month;
		this.day = day;
		Log.e(TAG, "init date:" + GetDateNum());
	}

	/**
	 * Packs the date as year*10000 + month*100 + day, so month 5 and day 7 fill the last four
	 * digits as 0507.
	 */
	public int GetDateNum() {
		return this.year * 10000 + this.month * 100 + this.day;
	}
	
	/**
	 * A new period is dropped only when one stored period spans it entirely, so periods that
	 * merely overlap are both kept.
	 */
	public void AddCommonRecordTimePeriod(int start, int end) {
		for(TimePeriod temp : mCommonTimePeriodList) {
			int avail_s = temp.start.hour * 10000 + temp.start.minute * 100 + temp.start.second;
			int avail_e = temp.end.hour * 10000 + temp.end.minute * 100 + temp.end.second;
			// For example, a stored 090000 to 100000 absorbs 93000 to 95959, but 93000 to 103000
			// is added as a second entry.
			if(avail_s <= start && avail_e >= end)
				return;
		}
		TimePeriod period = new TimePeriod();
		TimePoint s_point = new TimePoint();
		// Unpacks by division: start 93015 gives hour 9, minute 3015/100 = 30, second 15.
		s_point.hour = start / 10000;
		s_point.minute = (start % 10000) / 100;
		s_point.second = start % 100;
		period.start = s_point;
		TimePoint e_point = new TimePoint();
		e_point.hour = end / 10000;
		e_point.minute = (end % 10000) / 100;
		e_point.second = end % 100;
		period.end = e_point;
		
		this.mCommonTimePeriodList.add(period);
	}
	
	public void AddSoundAlarmRecordTimePeriod(int start, int end) {
		for(TimePeriod temp : mSoundAlarmTimePeriodList) {
			int avail_s = temp.start.hour * 10000 + temp.start.minute * 100 + temp.start.second;
			int avail_e = temp.end.hour * 10000 + temp.end.minute * 100 + temp.end.second;
			if(avail_s <= start && avail_e >= end)
				return;
		}
		TimePeriod period = new TimePeriod();
		TimePoint s_point = new TimePoint();
		s_point.hour = start / 10000;
		s_point.minute = (start % 10000) / 100;
		s_point.second = start % 100;
		period.start = s_point;
		TimePoint e_point = new TimePoint();
		e_point.hour = end / 10000;
		e_point.minute = (end % 10000) / 100;
		e_point.second = end % 100;
		period.end = e_point;
		
		this.mSoundAlarmTimePeriodList.add(period);
	}
	
	public void AddMoveAlarmRecordTimePeriod(int start, int end) {
		for(TimePeriod temp : mMoveAlarmTimePeriodList) {
			int avail_s = temp.start.hour * 10000 + temp.start.minute * 100 + temp.start.second;
			int avail_e = temp.end.hour * 10000 + temp.end.minute * 100 + temp.end.second;
			if(avail_s <= start && avail_e >= end)
				return;
		}
		TimePeriod period = new TimePeriod();
		TimePoint s_point = new TimePoint();
		s_point.hour = start / 10000;
		s_point.minute = (start % 10000) / 100;
		s_point.second = start % 100;
		period.start = s_point;
		TimePoint e_point = new TimePoint();
		e_point.hour = end / 10000;
		e_point.minute = (end % 10000) / 100;
		e_point.second = end % 100;
		period.end = e_point;
		
		this.mMoveAlarmTimePeriodList.add(period);
	}
	
}
