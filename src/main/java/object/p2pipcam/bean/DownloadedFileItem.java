/*
 * Plain holder of a downloaded file's path, states, progress and preview bitmap.
 */
package object.p2pipcam.bean;

import android.graphics.Bitmap;

public class DownloadedFileItem {
	public int type;			//文件类型.
	public int status;			//文件下载状态.
	
	public String path;			//文件路径.
	public int fileStatus;		//文件缓存状态.
	public Bitmap bmp;
	public int progress;		//缓存进度.
}
