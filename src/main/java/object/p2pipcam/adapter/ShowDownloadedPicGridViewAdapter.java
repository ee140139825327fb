/*
 * Shows one camera's downloaded pictures or videos in a grid and acts on the items the user has
 * marked. Each DownloadedFileItem carries its thumbnail, path, selection status, bad-file type,
 * download status and progress, and getView turns these into overlays. SharePics and DelPics walk
 * the same list to share or delete the marked items. A companion file named as the path plus
 * ".dln" is checked when drawing and removed when deleting. The constructor keeps the caller's
 * list as the backing list, so items added, removed or marked here change the caller's list too.
 */
package object.p2pipcam.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsavik.s680.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import object.p2pipcam.bean.DownloadedFileItem;
import object.p2pipcam.utils.DatabaseUtil;

public class ShowDownloadedPicGridViewAdapter extends BaseAdapter {
	private static final String TAG = "ShowLocPicG";
	private Context context;
	private String did;

	/**
	 * The constructor swaps in an empty list when given null, and nothing else reassigns this
	 * field, so the other methods never see null here.
	 */
	private ArrayList<DownloadedFileItem> arrayList;

	private LayoutInflater inflater;
	private ViewHolder holder;
	public static final int FILE_STATUS_DOWNLOADING = 1;
	public static final int FILE_STATUS_DOWNLOADED = 0;
	public static final int FILE_STATUS_DOWNLOAD_PARTIALLY = 2;
	public static final int FILE_STATUS_DOWNLOAD_STOPPED = 3;


	
	/**
	 * Set through setMode: 1 hides the play overlay and 2 shows it, but the download-status block
	 * in getView then overrides that visibility.
	 */
	private int mode = 1;

	public ShowDownloadedPicGridViewAdapter(Context context,String did, ArrayList<DownloadedFileItem> arrayList) {
		this.context = context;
		this.did = did;
		this.arrayList = arrayList;
		if(this.arrayList==null){
			this.arrayList = new ArrayList<DownloadedFileItem>();
		}
		inflater = LayoutInflater.from(context);
	}

	@Override
	public DownloadedFileItem getItem(int position) {
		if (position >= 0 && position < this.arrayList.size())
			return this.arrayList.get(position);
		else
			return null;
	}

	@Override
	public int getCount() {
		return arrayList.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DownloadedFileItem df = arrayList.get(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.showlocalpicgrid_griditem,
					null);
			holder = new ViewHolder();
			holder.img = (ImageView) convertView
					.findViewById(R.id.imageView1);
			holder.playvideo = (ImageView) convertView
					.findViewById(R.id.playvideo);
			holder.img_delHook = (ImageView) convertView
					.findViewById(R.id.del_hook);
			holder.baFlag = (TextView) convertView.findViewById(R.id.tvbadfileflag);
			holder.textView_timeshow = (TextView) convertView
					.findViewById(R.id.locVidTimeShow);
			holder.download_progress_tv = (TextView) convertView.findViewById(R.id.download_progress_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// type 1 marks a bad file
		int type = df.type;
		if (type == 1) {
		    holder.baFlag.setVisibility(View.VISIBLE);
		} else {
		    holder.baFlag.setVisibility(View.GONE);
		}
		
		// status 0: shown, 1: selected
		int status = df.status;
		// Status values other than 0 and 1 leave the hook and background as a recycled row last
		// had them.
		switch (status) {
		case 0:
			holder.img_delHook.setVisibility(View.GONE);
			holder.img.setPadding(2, 2, 2, 2);
			holder.img.setBackgroundColor(0x00FF0000);
			break;
		case 1:
			holder.img_delHook.setVisibility(View.VISIBLE);
			holder.img.setPadding(2, 2, 2, 2);
			holder.img.setBackgroundColor(Color.RED);
			break;
		}
		
		// mode 1: pictures, 2: videos
		switch (mode) {
		case 1:
			holder.playvideo.setVisibility(View.GONE);
			break;
		case 2:
			holder.playvideo.setVisibility(View.VISIBLE);
			break;
		}
		
		String fileStr = df.path+".dln";
		File tmpFile = new File(fileStr);
		// A ".dln" file beside the item switches its overlay from the play icon to the download
		// icon.
		if(tmpFile.exists()){
			holder.playvideo.setBackgroundResource(R.drawable.download);
		}else{
			holder.playvideo.setBackgroundResource(R.mipmap.play_video);
		}
		
		// Runs after the mode switch, so this block decides the overlay's final visibility. A
		// downloading item shows its percentage (progress 42 gives "42%") and hides the overlay.
		// Any other file status hides the percentage and shows the overlay.
		if(FILE_STATUS_DOWNLOADING == df.fileStatus){
			holder.download_progress_tv.setText(df.progress+"%");
			if(holder.download_progress_tv.getVisibility()!=View.VISIBLE){
				holder.download_progress_tv.setVisibility(View.VISIBLE);
			}
			if(holder.playvideo.getVisibility()!=View.GONE){
				holder.playvideo.setVisibility(View.GONE);
			}
		}else{
			if(holder.download_progress_tv.getVisibility()!=View.GONE){
				holder.download_progress_tv.setVisibility(View.GONE);
			}
			if(holder.playvideo.getVisibility()!=View.VISIBLE){
				holder.playvideo.setVisibility(View.VISIBLE);
			}
		}
		
		holder.img.setImageBitmap(df.bmp);
		holder.textView_timeshow.setText(getContent(df.path));
		return convertView;
	}

	public void setMode(int set) {
		this.mode = set;
	}

	private String getContent(final String path) {
		// Takes the text after the last slash, so "/sdcard/cam/a.jpg" gives "a.jpg". Without a
		// slash, lastIndexOf gives -1, the start index becomes 0, and the whole path is returned.
		String dirName = path.substring(path.lastIndexOf("/") + 1);
		return dirName;
	}

	private class ViewHolder {
		ImageView img, playvideo, img_delHook;
		TextView textView_timeshow,baFlag,download_progress_tv;
	}

	/**
	 * Collects the items with status 1 and turns the ones whose files still exist into file URIs.
	 * It then starts a send activity with those URIs and returns the backing list unchanged.
	 */
	public ArrayList<DownloadedFileItem> SharePics() {
		ArrayList<DownloadedFileItem> sharePaths = new ArrayList<DownloadedFileItem>();		
		for (int x = 0; x < this.arrayList.size(); x++) {
			DownloadedFileItem tmpDf = this.arrayList.get(x);
			String filepath = tmpDf.path;
			if (tmpDf.status == 1) {
				Log.d(TAG, "filepath:" + filepath);
				sharePaths.add(tmpDf);
			}
		}
		int sharechecknum = sharePaths.size();
		Log.d(TAG, "delArray.size():" + sharechecknum);
		
		ArrayList<Uri> fileUris = new ArrayList<Uri>();
		
		Intent sharingIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		// The action set here is replaced below to match how many of those files still exist.
		if(sharechecknum==1){
			sharingIntent = new Intent(Intent.ACTION_SEND);
		}
		sharingIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION 
                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		
		sharingIntent.setType("*/*" );
		
		for (Iterator iterator = sharePaths.iterator(); iterator.hasNext();) {
			DownloadedFileItem downloadedFileItem = (DownloadedFileItem) iterator
					.next();
			File fileObject = new File( downloadedFileItem.path );
			if(!fileObject.exists()){
				continue;
			}
			fileUris.add( Uri.fromFile( fileObject )  );
		}
		
		// One existing file is sent as a single stream. Zero or several are sent as a stream list,
		// so when no marked file remains the list is empty.
		if(fileUris.size()==1){
			sharingIntent.setAction(Intent.ACTION_SEND);
			sharingIntent.putExtra(Intent.EXTRA_STREAM, fileUris.get(0) );
		}else{
			sharingIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
			sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
					fileUris);	
		}
		context.startActivity(sharingIntent);
		
		sharePaths.clear();
		Log.d(TAG, "SharePics end");
		return this.arrayList;
	}

	/**
	 * Deletes every item with status 1. For each one it removes the file and its ".dln" companion
	 * from storage, drops the item from the backing list, and sends a "camera_media_change"
	 * broadcast carrying this camera's id. The marked paths are collected first, which keeps the
	 * scan over the list apart from the removals that shift its indexes.
	 */
	public ArrayList<DownloadedFileItem> DelPics() {
		
		DatabaseUtil dbUtil = new DatabaseUtil(context);
		dbUtil.open();
		ArrayList<String> delArray = new ArrayList<String>();
		for (int x = 0; x < this.arrayList.size(); x++) {
			DownloadedFileItem tmpDf = this.arrayList.get(x);
			String path = tmpDf.path;
			if (tmpDf.status == 1) {
				Log.d(TAG, "path:" + path);
				delArray.add(path);
			}
		}
		int delchecknum = delArray.size();
		Log.d(TAG, "delArray.size():" + delchecknum);
		for (int i = 0; i < delchecknum; i++) {
			String fileStr = delArray.get(i);
			Log.d(TAG, String.valueOf(i) + ":" + fileStr);
			boolean exit = true;
			// Clearing exit after the first equal path ends the scan right after the removal, so
			// shifted indexes are never read. Each collected path therefore removes exactly one
			// item.
			for (int x = 0; x < this.arrayList.size() && exit; x++) {
				DownloadedFileItem df = this.arrayList.get(x);
				String longstr = df.path;
				if (fileStr.equals(longstr)) {
					exit = false;
					Log.d(TAG, "mode:" + mode);
					File tmpFile = new File(longstr);
					if (tmpFile.exists()) {
						tmpFile.delete();
					}
					File tmpdownViewFile = new File(longstr+".dln");
					if (tmpdownViewFile.exists()) {
						tmpdownViewFile.delete();
					}
					
					this.arrayList.remove(x);
					Intent intent= new Intent();
					intent.setAction("camera_media_change");
					intent.putExtra("cameraid", did);
					context.sendBroadcast(intent);
				}
			}
		}
		dbUtil.close();
		delArray.clear();
		Log.d(TAG, "DelPics end");
		return this.arrayList;
	}

	public void addBitmap(Bitmap bmp, String picFlag, int type,int fileStatus) {
		DownloadedFileItem df = new DownloadedFileItem();
		df.bmp = bmp;
		df.path = picFlag;
		// New items start unmarked with zero progress, and picFlag becomes the item's path.
		df.status = 0;
		df.fileStatus = fileStatus;
		df.progress = 0;
		df.type = type;
		this.arrayList.add(df);
	}

	public DownloadedFileItem getItemByPath(String longstr) {
		for (DownloadedFileItem df : arrayList) {
			// Returns the first item whose path equals the argument exactly, or null when none
			// does.
			if (df.path.contentEquals(longstr)) {
				return df;
			}
		}
		return null;
	}

	/**
	 * Writes the int in little-endian order, so 0x12345678 gives the bytes 0x78, 0x56, 0x34, 0x12.
	 */
	public static byte[] intToByte(int res) {
		byte[] targets = new byte[4];
		targets[0] = (byte) (res & 0xff); // 最低位
		targets[1] = (byte) ((res >> 8) & 0xff); // 次低位
		targets[2] = (byte) ((res >> 16) & 0xff); // 次高位
		targets[3] = (byte) (res >>> 24); // 最高位,无符号右移。
		return targets;
	}

	/**
	 * Reverses intToByte by reading four bytes as a little-endian int, so the array needs at least
	 * four elements. Each term masks or shifts so that a byte's sign extension cannot spill into
	 * the higher bits; {0x78,0x56,0x34,0x12} gives 0x12345678.
	 */
	public static int byteToInt(byte[] res) {
		// 一个byte数据左移24位变成0xaa000000，再右移8位变成0x00aa0000
		int targets = (res[0] & 0xff) | ((res[1] << 8) & 0xff00) // | 表示按位或
				| ((res[2] << 24) >>> 8) | (res[3] << 24);
		return targets;
	}

}
