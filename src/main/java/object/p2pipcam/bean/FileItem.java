/*
 * Describes one entry in a file listing; a directory entry links its children in list and its
 * enclosing entry in parent, forming a tree.
 */
package object.p2pipcam.bean;

import java.util.ArrayList;

public class FileItem {
	//文件下载状态
	public static final int FILE_ITEM_DOWNLOAD_STATUS_NOT_DOWNLOAD = 0;
	public static final int FILE_ITEM_DOWNLOAD_STATUS_DOWNLOADING = 1;
	public static final int FILE_ITEM_DOWNLOAD_STATUS_DOWNLOADED = 2;
	public static final int FILE_ITEM_DOWNLOAD_STATUS_PAUSED = 3;

	//说常规的文件项.
	public String name;
	public int type;
	public long size;
	public String time;

	public int year;
	public int month;
	public int day;
	public int hour;
	public int minute;
	public int second;
	public int duration;

	public String path;			//文件路径.
	public String downloadPath = "";	//文件下载到本地路径.
	
	/**
	 * Holds one of the FILE_ITEM_DOWNLOAD_STATUS constants; the default 0 means not downloaded.
	 */
	public int isDownloadStatus = 0;
	public int progress = 0;

	//下面说一些目录使用的成员.
	public ArrayList<FileItem> list;
	public FileItem parent;
}
