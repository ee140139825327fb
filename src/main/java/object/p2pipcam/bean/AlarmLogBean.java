package object.p2pipcam.bean;

/**
 * One alarm record of a camera. createtime is "yyyy-MM-dd HH:mm:ss"; filepath is the local
 * snapshot, or "not_download" while the picture is still on the camera.
 */
public class AlarmLogBean {
	private String content;
	private String createtime;
	private String camName;
	private String filepath;

	// download of the snapshot from the camera, in percent
	public boolean isDownloading = false;
	public int mDownloadProgress = 0;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreatetime() {
		return createtime;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	public void setCamName(String camName) {
		this.camName = camName;
	}

	public String getFilepath() {
		return filepath;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}
}
