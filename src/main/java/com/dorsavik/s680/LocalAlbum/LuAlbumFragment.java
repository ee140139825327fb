/*
 * A grid page listing one device's local media of the kind chosen by fileType: pictures and videos
 * come from database rows, and downloads come from a folder under the app's external files
 * directory. onCreateView builds the view once, wires grid taps and long presses to the
 * LuAlbumFragmentCallback, and starts reloadData on a background thread. reloadData collects the
 * files, records every date it sees in mDateList, keeps only files matching mFilterDate when one
 * is set, sorts them, and gives the list to the adapter on the UI thread. In edit mode a tap
 * toggles selection; otherwise it asks the host to play the file.
 */
package com.dorsavik.s680.LocalAlbum;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dorsavik.s680.LocalAlbum.sghGridLib.sghGridView;
import com.dorsavik.s680.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.utils.DatabaseUtil;
import object.p2pipcam.utils.FzFragment;

@SuppressWarnings("ALL")
public class LuAlbumFragment extends FzFragment {

    public interface LuAlbumFragmentCallback {
        public void willPlayFile(LuLocalFileModel file);
        public void willEnterEditMode(boolean isEdit);
        public void updateSelectCount(boolean selectAll, boolean editEmpty);
    }

    private static final String TAG = "LuAlbumFragment";

    private Activity mAct = null;
    private Context m_context = null;
    public int fileType = 0; //0 picture 1 video 2 download
    public sghGridView mGridView = null;
    private LuGridAdapter mGridAdp = null;
    private LuEmptyView mEmptyView = null;

    /**
     * Replaced as a whole on the UI thread by reloadData; grid positions index into this list.
     */
    private List<LuLocalFileModel> mFilelist = new ArrayList<>();
    private LuAlbumFragmentCallback mInterface = null;
    private DatabaseUtil mDbUtil;
    private CameraParamsBean mDevice = null;

    /**
     * Every date found in the last reload, newest first, including dates whose files the filter
     * excluded. Each entry is a dash-joined year-month-day key.
     */
    public List<String> mDateList  = new ArrayList<>();
    /**
     * When not null, only files whose day key equals this exact string are listed; null lists
     * everything.
     */
    public String mFilterDate = null;

    /**
     * Cached root view; it lets later onCreateView calls skip rebuilding and reloading.
     */
    private View mView = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAct = getActivity();
        m_context = getActivity();

        mDbUtil = new DatabaseUtil(mAct);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // fileType and the device must be set before the first call, because both the empty-state
        // text and the initial load are chosen here.
        if(mView == null) {

        mView = inflater.inflate(
                R.layout.fragment_lu_album, container, false);
        mGridView = mView.findViewById(R.id.girdview);
        mEmptyView = mView.findViewById(R.id.emptyview);



        // fileType 2 gets no empty-state info at this point.
        if (fileType == 0) {
            mEmptyView.setEmptyInfo(R.string.local_picture, R.mipmap.blank_file_bg);
        } else if (fileType == 1) {
            mEmptyView.setEmptyInfo(R.string.local_video_date, R.mipmap.blank_file_bg);
        }

        mGridAdp = new LuGridAdapter(mAct, mGridView);
        mGridView.setEmptyView(mEmptyView);
        mGridView.setAdapter(mGridAdp);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                Log.d(TAG, "onItemClick " + position);

                // In edit mode, a tap flips the file's flag and reports whether all or none are
                // selected. For example, with 4 files and 4 selected the host gets (true, false);
                // with 0 selected it gets (false, true).
                if (mGridAdp.mIsEdit) {
                    mFilelist.get(position).isSelected = !mFilelist.get(position).isSelected;

                    if (mInterface != null) {
                        int count = getSelectCount();
                        mInterface.updateSelectCount(count == mFilelist.size(), count == 0);
                    }

                    mGridAdp.notifyDataSetChanged();
                } else {

                    if (mInterface != null) mInterface.willPlayFile(mFilelist.get(position));
                }
            }
        });

        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                Log.d(TAG, "onItemLongClick " + position);
                if (mInterface != null) mInterface.willEnterEditMode(true);

                // Returns false, so the long press is reported as not consumed; the host decides
                // whether edit mode starts.
                return false;
            }
        });

            // Loading reads the database and walks folders, so it runs off the UI thread.
            // reloadData posts its result back to the UI thread itself.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    reloadData();
                }
            }).start();
        }



        return mView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Lets the adapter release its receivers when the fragment is destroyed.
        if (mGridAdp != null) mGridAdp.removeReceivers();
    }

    public void setInterface(LuAlbumFragmentCallback callback) {
        mInterface = callback;
    }

    public void setDevice(CameraParamsBean device) {
        mDevice = device;
    }

    /**
     * Returns the number of files found. It returns 0 and changes nothing if the view has not been
     * built yet, and it returns an empty list when no device is set.
     */
    public int reloadData() {
        if(mGridAdp == null) return 0;


        final List<LuLocalFileModel> fileList = new ArrayList<>();
        mDateList.clear();

        if(mDevice != null) {

            Log.d(TAG, "before init model");

            // Downloads are found by walking the folder tree, not by querying the database.
            if(fileType == 2) { // Download

                Map<String, ArrayList<LuLocalFileModel> > dateFilesMap = new HashMap<String, ArrayList<LuLocalFileModel>>();

                ArrayList<String> files = new ArrayList<String>();
                // Downloads live under each device id in a video subfolder. The folder is created
                // if it is missing, so listFiles sees a directory.
                String filepath = m_context.getExternalFilesDir("/S680/download/").getAbsolutePath();

                File path = new File(filepath, mDevice.getDid() + "/video");
                if (!path.exists()) {
                    path.mkdirs();
                }

                File[] folderList = path.listFiles();

                if (folderList != null) {
                    // Folders are named yyyyMM and hold one folder per day
                    for (File file : folderList) {

                        File[] dayFileList = file.listFiles();

                        // The first four characters of the yyyyMM folder name give the year and
                        // the next two give the month; the day comes from the subfolder name.
                        String year = file.getName().substring(0,4);
                        String month = file.getName().substring(4,6);

                        for(File dayFile:dayFileList){

                            String date = year + "/" + month + "/" + dayFile.getName();

                            // Slashes become dashes so the key has the same year-month-day form
                            // that mFilterDate is compared against.
                            date = date.replace("/", "-");

                            // A date is recorded before filtering, so mDateList offers every day
                            // even while a filter is active.
                            if(mDateList.contains(date) == false){
                                mDateList.add(date);
                            }

                            if(mFilterDate != null && date.equals(mFilterDate) == false) {
                                continue;
                            }

                            File[] videoFileList = dayFile.listFiles();

                            for(File videoFile : videoFileList){
                                // Files ending in .dln are skipped; every other file in the day
                                // folder is listed.
                                if (!videoFile.getName().endsWith(".dln")) {
                                    LuLocalFileModel lfm = new LuLocalFileModel(videoFile.getAbsolutePath(), mDevice.getDid(), fileType);
                                    fileList.add(lfm);
                                }

                            }
                        }
                    }
                }

            } else {
                // The database is opened here and closed in the finally block, even if the query
                // or a row fails.
                mDbUtil.open();
                Cursor cursor = null;
                try {
                if (fileType == 0) {
                    cursor = mDbUtil.queryAllPicture(mDevice.getDid());
                } else if (fileType == 1) {
                    cursor = mDbUtil.queryAllVideo(mDevice.getDid());
                }

                while (cursor != null && cursor.moveToNext()) {
                    String filePath = cursor.getString(cursor.getColumnIndex("filepath"));

                    try {
                        // Rows whose file no longer exists are deleted while the load runs, so
                        // each reload also prunes the table. The type string follows fileType 0 or
                        // 1. If the check itself throws, the row is kept and listed.
                        if (!new File(filePath).exists()) {
                            mDbUtil.deleteVideoOrPicture(mDevice.getDid(), filePath, fileType == 0 ? "picture" : "video");
                            continue;
                        }
                    } catch (Exception e) {
                    }

                    LuLocalFileModel lfm = new LuLocalFileModel(filePath, mDevice.getDid(), fileType);

                    // The first ten characters of the model's dateTime form the day key compared
                    // against the filter.
                    String date = lfm.dateTime.substring(0, 10);

                    if (mDateList.contains(date) == false) {
                        mDateList.add(date);
                    }

                    if(mFilterDate != null && date.equals(mFilterDate) == false){
                        continue;
                    }

                    fileList.add(lfm);
                }
                } finally {
                    if (cursor != null) cursor.close();
                    mDbUtil.close();
                }
            }



            Log.d(TAG, "end init mode ");

        }

        // Files are ordered by LuLocalFileModel's own ordering.
        Collections.sort(fileList);

        // Dates are sorted in descending string order, which for zero-padded year-month-day keys
        // puts the newest first.
        Collections.sort(mDateList, new Comparator<String>() {
            @Override
            public int compare(String t1, String t2) {
                return t2.compareTo(t1);
            }
        });

        // The list is complete before it is handed over; swapping mFilelist on the UI thread keeps
        // it in step with what the adapter shows.
        mAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFilelist = fileList;
                mGridAdp.setList(mFilelist);
            }
        });


        return fileList.size();
    }

    public int getFileCount() {
        return mFilelist.size();
    }

    /**
     * Selection state lives on the models, so the adapter counts it.
     */
    public int getSelectCount() {
        return mGridAdp.getSelectCount();
    }

    /**
     * Returns the live list rather than a copy; a later reload replaces it.
     */
    public List<LuLocalFileModel> getFiles() {
        return mFilelist;
    }

    public List<LuLocalFileModel> getselectFiles() {
        return mGridAdp.getSelectFiles();
    }
}
