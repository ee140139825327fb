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
import java.util.Locale;

import object.p2pipcam.bean.FileItem;

/**
 * The folders and recordings of a camera's SD card (sibling of RemoteCloudFileListAdapter).
 * Recordings lie in <root>/<yyyyMM>/<dd>/ and are named <HHmmss>-<HHmmss>...; while drawing a
 * row the adapter fills the item's date, start time ("yyyy-MM-dd HH:mm:ss") and duration from
 * them. A row being downloaded shows its progress.
 */
public class RemoteFileListAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<FileItem> list;
	private String mRootdir = "";
	public String strDID;

	private class ViewHolder {
		ImageView fileicon;
		TextView filename;
		TextView fileinfo;
	}

	public RemoteFileListAdapter(Context ctx, ArrayList<FileItem> lst, String rootdir) {
		context = ctx;
		inflater = LayoutInflater.from(ctx);
		list = lst;
		setRootDir(rootdir);
	}

	public void setRootDir(String rootdir) {
		mRootdir = rootdir == null ? "" : rootdir;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.remote_file_list_item, null);
			holder = new ViewHolder();
			holder.fileicon = (ImageView) convertView.findViewById(R.id.file_icon_id);
			holder.filename = (TextView) convertView.findViewById(R.id.file_name_id);
			holder.fileinfo = (TextView) convertView.findViewById(R.id.file_info_id);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		FileItem fi = list.get(position);
		holder.filename.setText(fi.name);
		// type 4 is a folder
		if (fi.type == 4) {
			holder.fileicon.setImageResource(R.drawable.file_icon_theme);
			holder.fileinfo.setText(fi.path);
			return convertView;
		}
		holder.fileicon.setImageResource(R.drawable.file_icon_video);
		fillDateAndTime(fi);
		if (fi.isDownloadStatus == FileItem.FILE_ITEM_DOWNLOAD_STATUS_DOWNLOADING) {
			holder.fileinfo.setText(context.getString(R.string.downloadprogress) + ": " + fi.progress + "%");
		} else if (fi.isDownloadStatus == FileItem.FILE_ITEM_DOWNLOAD_STATUS_DOWNLOADED) {
			holder.fileinfo.setText(R.string.alreadydown);
		} else {
			holder.fileinfo.setText(fi.time != null ? fi.time : fi.path);
		}
		return convertView;
	}

	/**
	 * Date from the folders below the root, time and duration from the name. Parts that are not
	 * numbers leave the fields as they were.
	 */
	private void fillDateAndTime(FileItem fi) {
		if (fi.path != null && fi.path.length() > mRootdir.length() + 10 && fi.path.startsWith(mRootdir)) {
			String path = fi.path.substring(mRootdir.length() + 1);
			if (path.charAt(6) == '/') {
				try {
					int num = Integer.parseInt(path.substring(0, 6));
					fi.day = Integer.parseInt(path.substring(7, 9));
					fi.year = num / 100;
					fi.month = num % 100;
				} catch (NumberFormatException e) {
				}
			}
		}
		if (fi.name != null && fi.name.length() >= 13 && fi.name.charAt(6) == '-') {
			try {
				int start = Integer.parseInt(fi.name.substring(0, 6));
				fi.hour = start / 10000;
				fi.minute = start / 100 % 100;
				fi.second = start % 100;
				int end = Integer.parseInt(fi.name.substring(7, 13));
				int duration = seconds(end) - seconds(start);
				if (duration >= 0) {
					fi.duration = duration;
				}
			} catch (NumberFormatException e) {
				return;
			}
			if (fi.year > 0) {
				fi.time = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d",
						fi.year, fi.month, fi.day, fi.hour, fi.minute, fi.second);
			}
		}
	}

	private static int seconds(int hhmmss) {
		return hhmmss / 10000 * 3600 + hhmmss / 100 % 100 * 60 + hhmmss % 100;
	}

	public FileItem getFileItem(int position) {
		return list.get(position);
	}

	/**
	 * Shows the given list, held by reference.
	 */
	public void setFileItemList(ArrayList<FileItem> datas) {
		this.list = datas;
		notifyDataSetChanged();
	}

	public void delFileItem(int position) {
		if (position >= 0 && position < list.size()) {
			list.remove(position);
			notifyDataSetChanged();
		}
	}

	/**
	 * The item being downloaded to the given local path, or null. Downloads started in other
	 * folders are found too: the search covers the whole tree the shown items belong to.
	 */
	public FileItem getFileItemByDownloadingPath(String path) {
		if (path == null || list.size() == 0) {
			return null;
		}
		FileItem top = list.get(0);
		while (top.parent != null) {
			top = top.parent;
		}
		ArrayList<FileItem> roots = new ArrayList<FileItem>(list);
		roots.add(top);
		return findDownloading(roots, path);
	}

	private static FileItem findDownloading(ArrayList<FileItem> items, String path) {
		for (FileItem fi : items) {
			if (path.contentEquals(fi.downloadPath)) {
				return fi;
			}
			if (fi.list != null) {
				FileItem found = findDownloading(fi.list, path);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
