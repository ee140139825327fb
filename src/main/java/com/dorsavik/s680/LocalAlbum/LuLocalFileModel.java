/*
 * Describes one local photo or video, deriving its id, display date and video flag from the file
 * path. The date comes from the folder path for downloads and from the file name otherwise. Models
 * sort newest first by comparing their "yyyy-MM-dd HH:mm:ss" date strings.
 */
package com.dorsavik.s680.LocalAlbum;

import java.io.File;
import java.util.Date;

import object.p2pipcam.utils.DateUtil;
import object.p2pipcam.utils.LuUtil;

public class LuLocalFileModel implements Comparable<LuLocalFileModel> {
    public String devid;
    public String fileID;
    public String fileName;
    public String filePath;
    public String previewPath;
    public String dateTime;
    public String videoDuration;
    public long fileSize;
    public boolean isVideo;
    public boolean isSelected;

    public static final int LuLocalFileType_photo = 0;
    public static final int LuLocalFileType_video = 1;
    public static final int LuLocalFileType_download = 2;

    public int filetype;

    /**
     * f is the file path, and fileType is one of the three constants above, which also select how
     * the date is parsed.
     */
    public LuLocalFileModel(String f, String devid, int fileType){
        this.devid = null;
        this.fileID = null;
        this.fileName = null;
        this.filePath = null;
        this.previewPath = null;
        this.dateTime = null;
        this.videoDuration = null;
        this.fileSize = 0;
        this.isVideo = false;
        this.isSelected = false;
        this.filetype = LuLocalFileType_photo;

        File file = null;
        {
            String str = LuUtil.lastPathComponent(f);
            file = new File(f);

            String dateStr = "";
            // For downloads, the last three path segments are joined and parsed as yyyyMMddHHmmss,
            // so together they must form those 14 digits. A path with three or fewer segments
            // falls back to an all-zero date.
            if (fileType == LuLocalFileType_download) {
                String[] strs = f.split("/");
                if (strs.length > 3) {
                    dateStr = strs[strs.length-3] + strs[strs.length-2] + strs[strs.length-1];
                    Date time = DateUtil.parseStrToDate(dateStr, "yyyyMMddHHmmss");
                    dateStr = DateUtil.parseDateToStr(time, "yyyy-MM-dd HH:mm:ss");
                } else {
                    dateStr = "0000-00-00 00:00:00";
                }
            } else {
                // For other types, the first 19 characters of the file name must match
                // yyyy-MM-dd_HH_mm_ss, so names shorter than 19 characters cannot be parsed.
                String sub = str.substring(0, 19);
                Date time = DateUtil.parseStrToDate(sub, "yyyy-MM-dd_HH_mm_ss");
                dateStr = DateUtil.parseDateToStr(time, "yyyy-MM-dd HH:mm:ss");
            }

            long length = file.length();

            // The id is the file name followed by its length in bytes; "a.jpg" of 2048 bytes gives
            // "a.jpg2048".
            if(this.fileID == null)
                this.fileID = str + Long.valueOf(length).toString();
            // The path is used both as the file path and as the preview path, and the video
            // duration is fixed at "00:00".
            this.initFileModel(this.fileID, devid, str, f, f, dateStr, "00:00", length, fileType);
        }
    }

    public void initFileModel(String fileID, String devid, String fileName, String PicUrl, String PreviewUrl, String date, String time, long size, int filetype){

        this.fileID = fileID;
        this.devid = devid;
        this.fileName = fileName;
        this.filePath = PicUrl;
        this.previewPath = PreviewUrl;
        this.dateTime = date;
        this.videoDuration = time;
        this.fileSize = size;
        this.filetype = filetype;

        // isVideo is decided only by LuUtil.isVideo from the file name.
        this.isVideo = LuUtil.isVideo(fileName);
    }

    public String descryption(){
        return String.format("fileid = %s, devid = %s filename = %s previewPath = %s", this.fileID, this.devid, this.fileName, this.previewPath);
    }

    public String getFileDate(){
        // Both getters rely on dateTime having the "yyyy-MM-dd HH:mm:ss" layout: characters 0–9
        // are the date and everything from index 11 is the time.
        return this.dateTime.substring(0, 10);
    }
    public String getFileTime(){
        return this.dateTime.substring(11, this.dateTime.length());
    }

    public long getHeaderID(){

        // Removing the dashes turns the date into a yyyyMMdd number, so files from the same day
        // share one header id; the all-zero fallback date gives 0.
        String str = this.getFileDate().replace("-", "");
        return Long.parseLong(str);
    }

    @Override
    public int compareTo(LuLocalFileModel other){
        // The arguments are reversed so that later dates sort first; string order matches time
        // order because the format is fixed-width and zero-padded.
        int result = other.dateTime.compareTo(this.dateTime);
        return result;
    }
}
