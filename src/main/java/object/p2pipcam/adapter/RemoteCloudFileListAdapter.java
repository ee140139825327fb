/*
 * Shows remote recording files and folders as list rows, each with its name, the folder it sits in
 * relative to a root path, and an icon for folder or video. While binding a video row, getView
 * also parses a date from the first folder below the root and a time from the file name. It writes
 * these into the FileItem itself, so those fields are set only once a row has been shown. The add,
 * clear and replace methods change the backing list and notify the view.
 */
package object.p2pipcam.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsavik.s680.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

import object.p2pipcam.bean.FileItem;

public class RemoteCloudFileListAdapter extends BaseAdapter {
	
	private final String TAG = "RemoteCloudFileListAdapter";

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<FileItem> list;
	private ViewHolder holder;
	private String mRootdir = "";
	/**
	 * Holds the first root-length-plus-ten characters of the last video path seen; the date is
	 * parsed again unless the current full path equals this value.
	 */
	private String mCurPathPrefix;
	
	private class ViewHolder {
		ImageView fileicon;
		TextView filename;
		TextView fileinfo;
	}
	
	public RemoteCloudFileListAdapter(Context ctx, ArrayList<FileItem> lst, String rootdir) {
		context = ctx;
		inflater = LayoutInflater.from(ctx);
		list = lst;
		mRootdir = rootdir;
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
			convertView = inflater.inflate(R.layout.remote_file_list_item, null);
			holder = new ViewHolder();
			holder.fileicon = (ImageView)convertView.findViewById(R.id.file_icon_id);
			holder.filename = (TextView)convertView.findViewById(R.id.file_name_id);
			holder.fileinfo = (TextView)convertView.findViewById(R.id.file_info_id);	
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		FileItem fi = list.get(position);
		holder.filename.setText(fi.name);
		Log.d(TAG, fi.path);
		
		// Items whose parent path is "/" show "/". Otherwise the path with the root and name cut
		// off is shown, so root "/r", path "/r/a/b.mp4" and name "b.mp4" give "/a/". The path must
		// start with the root and end with the name, or substring throws.
		if (fi.parent != null && fi.parent.path.contentEquals("/")) { // root directory
			holder.fileinfo.setText("/");
		} else {
	        // set file path	
			holder.fileinfo.setText(
					fi.path.substring(mRootdir.length(), 
							fi.path.length() - fi.name.length()));
		}
		
		// type 4 is a directory
		if (fi.type == 4) {
			// set directory icon
			holder.fileicon.setImageResource(R.drawable.file_icon_theme);
		} else {
			// file icon
			holder.fileicon.setImageResource(R.drawable.file_icon_video);
			
			// get date by file path
			if (mCurPathPrefix == null || !fi.path.contentEquals(mCurPathPrefix)) {
				
				// video file, extract date
				String path = fi.path.substring(mRootdir.length() + 1);
				// The path after the root and its slash must be six digits, a slash, then two
				// digits. "123405/12/..." splits into 123405, giving year 1234 and month 5, and
				// into 12 for the day; non-digits leave the fields unchanged.
				if(path.length() > 9 && path.charAt(6) == '/') {
					int year, month, day;
					String strday = path.substring(7, 9);
					String strcon = path.substring(0, 6);
					try{  
						int num = Integer.parseInt(strcon);  
					
						year = num / 100;
						month = num % 100;
						day = Integer.parseInt(strday);
					
						fi.year = year;
						fi.month = month;
						fi.day = day;
					}catch(NumberFormatException e){  
					}
				}
				// get prefix directory path
				mCurPathPrefix = fi.path.substring(0, Math.min(fi.path.length(), mRootdir.length() + 10));
				
			}
			
			// get time by file name
			if (fi.name.length() > 10 && fi.name.charAt(6) == '-') {
				int hour, minute, second;
				String strcon = fi.name.substring(0, 6);
				// As with the date parse, a name whose first six characters are not digits leaves
				// the time fields unchanged.
				int num;
				try{
					num = Integer.parseInt(strcon);  
				}catch(NumberFormatException e){
					return convertView;
				}
			
				// Six digits split as hhmmss: 134502 gives hour 13, then 4502 leaves second 2 and
				// minute 45.
				hour = num / 10000;
				num %= 10000;
				second = num % 100;
				minute = num / 100;
				
				DecimalFormat df = new DecimalFormat(); 
				String pattern = "##"; 
		        df.applyPattern(pattern);  
				
				fi.hour = hour;
				fi.minute = minute;
				fi.second = second;
			}
		}
		return convertView;
	}
	
	public void addFileItem(FileItem item) {
		list.add(item);
		this.notifyDataSetChanged();
	}

	public void clearFileItem() {
		list.clear();
		this.notifyDataSetChanged();
	}
	
	public FileItem getFileItem(int position) {
		return list.get(position);
	}

	public ArrayList<FileItem> getFileItemList() {
		// Returns the live backing list, so changes made through it bypass notification.
		return list;
	}
	
	public void setFileItemList(ArrayList<FileItem> datas) {
		this.list = datas;
		// Replaces the list by reference and redraws every row.
		this.notifyDataSetChanged();
	}
}
