/*
 * Shows the alarm log for one camera and lets the user download each alarm's picture. Rows are
 * read from the local database in initData, then newer records are paged in from the cloud report
 * service by a chain of NewsGetAsyncTask requests, and live alarms arrive through the
 * "report_alarm" broadcast. Tapping a row whose path is "not_download" asks the device for the
 * picture file. TransferFileProgressCallback then reports progress, decodes raw H.264/H.265 frames
 * to JPEG on a worker thread, and records the path in the database. The handler applies the
 * results to the adapter on the main thread. Two bubble dialogs switch the shown camera and the
 * date filter. Each switch reloads the list through initData.
 */
package com.dorsavik.s680;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.xujiaji.happybubble.BubbleDialog;

import fenzhi.nativecaller.NativeCaller;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import object.p2pipcam.adapter.AlarmLogAdapter;
import object.p2pipcam.adapter.ListViewItems.LuGeneralItemViewHolde;
import object.p2pipcam.adapter.LuSettingAdapter;
import object.p2pipcam.adapter.LuSettingItem;
import object.p2pipcam.bean.AlarmLogBean;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.dialog.MessageDialog;
import object.p2pipcam.utils.DatabaseUtil;
import object.p2pipcam.utils.FzFragment;
import object.p2pipcam.utils.HttpUtils;
import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.TransferFileProgressCallbackInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the bridge service's file-transfer progress listener in onCreateView and
 * unregistered in onDestroy, so picture downloads started from this page report back here.
 */
public class NoticeFragmentPage extends FzFragment implements TransferFileProgressCallbackInterface {
    private final String TAG = "NoticeFragmentPage";
    /**
     * The hosting activity, taken in onCreate; used for dialogs, the database helper, receiver
     * registration and the external files directory.
     */
    private Context m_context;
    private View mView;

    /**
     * Created once in onCreateView and set to null in onDestroy; the picture worker thread copies
     * this reference and skips its database update when the copy is null.
     */
    private DatabaseUtil dbUtil = null;
    /**
     * Captured when the fragment object is constructed, so the bridge service instance must
     * already exist by then.
     */
    private BridgeService mBridgeService = BridgeService.mSelf;
    private ListView listView;
    private TextView tvNoLog;
    private TextView mDevidTextview;
    private TextView mDateTextview;
    private TextView mAlarmTypeTextview;
    private CameraParamsBean mDevice;
    private TextView alarm_pic_download_progress_tv;
    private AlarmLogAdapter logAdapter;
    /**
     * Registered for the "report_alarm" action in onCreateView and unregistered in onDestroy; the
     * null check there keeps a second unregister from happening.
     */
    private MyStatusBroadCast broadcast;
    /**
     * Holds whichever bubble dialog was built last, device or date, so the item listeners inside
     * each dialog can dismiss it.
     */
    private BubbleDialog mBubbleDialog;
    /**
     * Spinner shown while the cloud pages load; dismissed when the chain ends, when a response is
     * empty, or when JSON parsing fails.
     */
    private ProgressDialog progressDialog;
    /**
     * Stores the activity as context before onCreateView runs, because every setup step there
     * depends on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_context = (Context) getActivity();
    }
    /**
     * The view is inflated and wired only on the first call and is kept in mView, so the adapter,
     * receiver and transfer callback are set up once per fragment instance. Every call, including
     * later ones that reuse the cached view, runs getDataFromOther and so reloads the list and
     * restarts the cloud fetch.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(mView == null) {
            mView = inflater.inflate(R.layout.msg_notice_fragment_page, container, false);
            progressDialog = new ProgressDialog(m_context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.remote_loading));
            findView(mView);
            dbUtil = new DatabaseUtil(m_context);

            logAdapter = new AlarmLogAdapter(m_context);

            listView.setAdapter(logAdapter);

            listView.setOnItemClickListener(mOnItemClickListener);

            // The receiver adds live alarms only for the camera in mDevice; alarms for other
            // cameras are dropped.
            broadcast = new MyStatusBroadCast();
            IntentFilter filter = new IntentFilter("report_alarm");
            m_context.registerReceiver(broadcast, filter);
            mBridgeService.setTransferFileProgressCallback(this);
        }
        Log.d(TAG,"onCreateView");
        // Runs after findView and adapter creation because it writes to mDevidTextview and fills
        // logAdapter.
        getDataFromOther();
        return mView;
    }

    /**
     * Item clicks are ignored while isEditing is true; coming back to the page always clears it.
     */
    @Override
    public void onResume() {
        super.onResume();
        logAdapter.modifyAlarmDel();
        isEditing = false;
    }

    /**
     * Binds the filter header views and list, and makes the device and date headers open their
     * bubble dialogs; each builder returns false when it has nothing to list, in which case no
     * dialog is shown.
     */
    private void findView(View v){
        ((TextView) v.findViewById(R.id.app_tv)).setText(R.string.alarm_record_list);

        mDevidTextview = v.findViewById(R.id.filter_devid_tv);
        mAlarmTypeTextview = v.findViewById(R.id.filter_type_tv);
        mDateTextview = v.findViewById(R.id.filter_date_tv);

        listView = v.findViewById(R.id.listView1);
        tvNoLog = v.findViewById(R.id.no_log);
        alarm_pic_download_progress_tv = v.findViewById(R.id.alarm_pic_download_progress_tv);

        v.findViewById(R.id.filter_devid_layout)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(initBubbleDialog(v)) mBubbleDialog.show();
                    }
                });

        v.findViewById(R.id.filter_date_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(initFilteDateBubbleDialog(v)) mBubbleDialog.show();
            }
        });
    }

    /**
     * Picks the camera to show: first the last camera saved in settings, then the first camera in
     * the bridge service's list, else none. The choice is written back to settings, so a removed
     * camera's id is cleared rather than tried again.
     */
    private void getDataFromOther(){
        String lastDid = LuDefaultSetting.getLastDevFileOperateDevid(m_context);
        if(lastDid != null)
            mDevice = BridgeService.mSelf.getCamera(lastDid);
        if(mDevice == null && BridgeService.mSelf.getCameraList().size() > 0){
            mDevice = BridgeService.mSelf.getCameraList().get(0);
        }
        if(mDevice == null){
            LuDefaultSetting.setLastDevFileOperateDevid(m_context, null);
            mDevidTextview.setText(getString(R.string.filter_all_device));
        }else{
            LuDefaultSetting.setLastDevFileOperateDevid(m_context, mDevice.getDid());
            mDevidTextview.setText(mDevice.getName());
        }

        // The local rows are loaded before the network request starts, so cached alarms appear at
        // once and cloud pages are added on top of them.
        initData();
        if(mDevice != null){
            progressDialog.show();
            // Resetting both counters starts a new paging chain: id=0 asks for the newest page,
            // and the 500-item cap counts from zero again.
            minizeId = 0;
            numOfGet = 0;
            String mUrl="https://api.ipc-cloud.example/device/report/descList?"
                    +"did="+mDevice.getDid()+"&id=0";

            String myAuthStr = mBridgeService.getUserAuthStr();
            NewsGetAsyncTask AsyncTask = new NewsGetAsyncTask(mUrl);
            // The user auth string is Base64-encoded without line wrapping and passed as the
            // task's only parameter; doInBackground hands it to HttpUtils.getData with the URL.
            String AuthStr = Base64.encodeToString(myAuthStr.getBytes(),Base64.NO_WRAP);
            AsyncTask.execute(AuthStr);
        }

    }

    /**
     * Synchronized on the fragment, the same monitor the picture worker thread takes, so the two
     * never use the database helper at the same time. The adapter is cleared first, so with no
     * camera the list simply empties.
     */
    private synchronized void initData(){
        logAdapter.clearAllAlarmLog();
        // With no camera selected the method returns before the visibility update, leaving the
        // list and the empty-log label as they were.
        if(mDevice==null)return;
        dbUtil.open();
        Cursor c = dbUtil.queryAllAlarmLog(mDevice.getDid());
        if(c != null){
            while (c.moveToNext()){
                String mAlarmLogTime = c.getString(c.getColumnIndex("createtime"));
                String mLogContent = c.getString(c.getColumnIndex("content"));
                int filePathIdx = c.getColumnIndex("filepath");
                // A cursor without a filepath column means the table lacks that column. The
                // camera's rows are deleted, the column is added, and the method returns with the
                // adapter still empty and the visibility unchanged.
                if(filePathIdx == -1) {
                    dbUtil.delAlarmLogDid(mDevice.getDid());
                    dbUtil.AddColumFilePath();
                    c.close();
                    dbUtil.close();
                    return;
                }
                String filePath = c.getString(c.getColumnIndex("filepath"));

                // Rows are keyed by creation time. The first row for a time creates the bean. A
                // later row with the same time only replaces the bean's path, and only when that
                // file exists on disk.
                AlarmLogBean alb = logAdapter.getAlarmLogBean(mAlarmLogTime);
                if(alb == null){
                    AlarmLogBean b = new AlarmLogBean();
                    b.setContent(mLogContent);
                    b.setCreatetime(mAlarmLogTime);
                    b.setCamName(mDevice.getName());
                    b.setFilepath(filePath);
                    logAdapter.addAlarmLog(b,0);
                }else{
                    File file = new File(filePath);
                    if(file.exists()){
                        alb.setFilepath(filePath);
                    }
                }
            }
            logAdapter.notifyDataSetChanged();
            c.close();
        }

        dbUtil.close();
        // Shows the list when it has any row, else the "no log" label; the same rule is repeated
        // after each cloud page.
        if(logAdapter.getCount() > 0) {
            listView.setVisibility(View.VISIBLE);
            tvNoLog.setVisibility(View.GONE);
        }else{
            listView.setVisibility(View.GONE);
            tvNoLog.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Detaches everything onCreateView attached: the shared list handed to the details screen, the
     * transfer callback and the receiver. Setting logAdapter to null makes the handler drop
     * results that arrive afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        dbUtil = null;
        mBridgeService.setShareObject(null);
        mBridgeService.setTransferFileProgressCallback(null);
        logAdapter.closeUpdateThread();
        logAdapter = null;
        if(broadcast != null) {
            m_context.unregisterReceiver(broadcast);
            broadcast = null;
        }
    }

    /**
     * Turns a live alarm broadcast for the current camera into a row marked "not_download";
     * checkAndAddAlarmLog is used rather than addAlarmLog, matching how such duplicates are
     * handled in the adapter.
     */
    private class MyStatusBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("report_alarm".contentEquals(intent.getAction())){
                String did = intent.getStringExtra("cameraid");
                // A missing camera id or no selected camera ends here, before mDevice is
                // dereferenced below.
                if(did == null || mDevice == null || !did.contentEquals(mDevice.getDid()))return;

                String content = intent.getStringExtra("content");

                // Missing extras default to 0, which still formats, as year, month and day all
                // zero at time 00:00:00.
                int date = intent.getIntExtra("date", 0);
                int time = intent.getIntExtra("time", 0);
                Log.e(TAG,"did:"+did+" date:"+date+" time:"+time+" ======================");
                // date is packed as yyyyMMdd: date / 10000 is the year, and the remaining four
                // digits split into month (/ 100) and day (% 100).
                int year = date / 10000;
                date = date % 10000;
                int day = date % 100;
                int month = date / 100;

                // time carries three extra low digits. After dividing by 1000 it is HHmmss, so
                // 123456000 gives 123456, hour 12, and 3456 splits into minute 34 and second 56.
                time = time / 1000;
                int sec = time %10000;
                int hour = time / 10000;
                int min = sec /100;
                sec = sec % 100;
                String createTime = String.format(Locale.US,"%04d-%02d-%02d %02d:%02d:%02d",
                        year,month,day,
                        hour,min,sec);
                AlarmLogBean b = new AlarmLogBean();
                b.setContent(content);
                b.setCreatetime(createTime);
                b.setCamName(mDevice.getName());
                // The "not_download" marker is what the item click checks to start a picture
                // download instead of opening the details screen.
                b.setFilepath("not_download");
                logAdapter.checkAndAddAlarmLog(b, 0);
                logAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Fetches one page of cloud alarm records for the device named in mUrl and, on success, starts
     * the next older page itself, so pages load one after another until the service reports no
     * more or the item cap is hit.
     */
    private class NewsGetAsyncTask extends AsyncTask<String,Void,String> {

        private String mUrl;

        public NewsGetAsyncTask(String Url) {
            mUrl =Url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            Log.d(TAG,"mUrl:"+mUrl);
            // Runs on the worker thread; params[0] is the Base64 auth string built by the caller.
            String jsonstr = HttpUtils.getData(mUrl,params[0],null,"utf-8");
            return jsonstr;
        }

        @Override
        protected void onPostExecute(String jsonstr) {
            super.onPostExecute(jsonstr);
            if (getActivity() == null) return; // the screen was left while the page loaded
            if (mDevice == null || !mUrl.contains("did="+mDevice.getDid()+"&")) return; // another device is shown now

            if(jsonstr == null || jsonstr.equals("")){
                progressDialog.dismiss();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MessageDialog.showCustomMessageOKNoTitle(getActivity(), R.string.unknow_error);
                    }
                });
                return;
            }
            // For the descList request the segment before the last slash is report. The last
            // segment starts with descList, not list, so it is kept as is; both values only feed
            // the log line below.
            int index = mUrl.lastIndexOf('/');
            String operateStr = mUrl.substring(mUrl.lastIndexOf('/')+1);
            String masterOperateStr = "null";
            if(index > 0){
                index = mUrl.lastIndexOf('/',index-2);
                masterOperateStr = mUrl.substring(index+1,mUrl.lastIndexOf('/'));
                if(masterOperateStr.contentEquals("report")){
                    if(operateStr.startsWith("list")){
                        operateStr = "report_list";
                    }
                }
            }

            Log.e(TAG,"operateStr:"+operateStr+" jsonstr:"+jsonstr+" masterOperateStr:"+masterOperateStr);

            // A missing key in the response makes getInt, getString or getJSONArray throw
            // JSONException, which ends the chain in the catch below with an error dialog.
            try {
                JSONObject jsonObject = new JSONObject(jsonstr);
                int retCode = jsonObject.getInt("code");
                boolean hasNext = false;
                final List<AlarmLogBean> alarmLogBeanList = new ArrayList<>();

                // Any code other than 200 leaves the bean list empty and hasNext false. The UI
                // refresh below then changes nothing and the chain stops with the spinner
                // dismissed.
                if(retCode == 200){
                    JSONArray dataJsonArray = jsonObject.getJSONArray("data");
                    for(int i=0; i<dataJsonArray.length(); i++){
                        JSONObject item = dataJsonArray.getJSONObject(i);
                        int createTime = item.getInt("createTime");
                        String content = item.getString("content");
                        int dataSeq = item.getInt("dataSeq");
                        int date = item.getInt("date");
                        String did = item.getString("did");
                        int id = item.getInt("id");
                        // Tracks the smallest record id seen across all pages of this chain; the
                        // next request passes it as id so the service returns records older than
                        // that.
                        if(minizeId==0)
                            minizeId = id;
                        else
                            minizeId = minizeId<=id?minizeId:id;
                        String msgType = item.getString("msgType");
                        String picRes = item.getString("picRes");
                        int time = item.getInt("time");
                        String title = item.getString("title");
                        String alarmmessage = (String) getText(R.string.alarm_motion_alarm);
                        // Each record is also handed to the bridge service; the value returned for
                        // the last record of the page decides whether another page is requested.
                        // An empty data array leaves hasNext false.
                        hasNext = mBridgeService.addAlarmLog(did, alarmmessage, date, time);

                        // Counts records across the whole chain, not per page; the cap of 500
                        // below applies to this running total.
                        numOfGet++;

                        int year = date / 10000;
                        date = date % 10000;
                        int day = date % 100;
                        int month = date / 100;

                        time = time / 1000;
                        int sec = time %10000;
                        int hour = time / 10000;
                        int min = sec /100;
                        sec = sec % 100;
                        String createTStr = String.format(Locale.US,"%04d-%02d-%02d %02d:%02d:%02d",
                                year,month,day,
                                hour,min,sec);

                        AlarmLogBean b = new AlarmLogBean();
                        b.setFilepath("not_download");
                        b.setCamName(mDevice.getName());
                        b.setContent(content);
                        b.setCreatetime(createTStr);
                        alarmLogBeanList.add(b);
                    }
                }

                // onPostExecute already runs on the main thread, so this body runs at once; the
                // page's beans are added to the adapter and the list or empty label is shown.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        logAdapter.addAlarmLogList(alarmLogBeanList);
                        logAdapter.notifyDataSetChanged();

                        if (logAdapter.getCount() > 0) {
                            listView.setVisibility(View.VISIBLE);
                            tvNoLog.setVisibility(View.GONE);
                        } else {
                            listView.setVisibility(View.GONE);
                            tvNoLog.setVisibility(View.VISIBLE);
                        }
                    }
                });
                // The chain continues only while the bridge service reports more and fewer than
                // 500 records were fetched; otherwise the spinner is dismissed and loading ends.
                Log.e(TAG,"numOfGet:"+numOfGet);
                // Fetch the next, older page starting from the smallest id seen so far
                if(hasNext&&numOfGet<500) {
                    // The next request is built from the current mDevice, and the next task's
                    // onPostExecute drops its result if the shown camera has changed by then.
                    String mUrl="https://api.ipc-cloud.example/device/report/descList?"
                            +"did="+mDevice.getDid()+"&id="+minizeId;
                    String myAuthStr = mBridgeService.getUserAuthStr();

                    NewsGetAsyncTask AsyncTask = new NewsGetAsyncTask(mUrl);
                    String AuthStr = Base64.encodeToString(myAuthStr.getBytes(),Base64.NO_WRAP);
                    AsyncTask.execute(AuthStr);

                }else{
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                        }
                    });
                }
            } catch (JSONException e) {
                // A malformed response stops paging; records parsed before the failure are dropped
                // with it.
                e.printStackTrace();
                progressDialog.dismiss();
                MessageDialog.showCustomMessageOKNoTitle(getActivity(), R.string.unknow_error);
            }
        }
    }

    /**
     * A row still marked "not_download" starts a picture download from the camera. Any other row
     * opens the details screen.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            if(isEditing)return;

            AlarmLogBean bean = (AlarmLogBean)(logAdapter.getItem(position).get("alarmLogBean"));
            String filepath = bean.getFilepath();
            // Rows marked "not_download" come from live broadcasts and cloud pages; local database
            // rows carry whatever path was stored for them.
            if(filepath.contentEquals("not_download")){
                Toast.makeText(m_context, "报警时间:"+bean.getCreatetime()+" 下载图片", Toast.LENGTH_LONG).show();
                String stringDateTime = bean.getCreatetime();
                Log.d(TAG,"download "+stringDateTime);
                // The creation time string is parsed back with the same pattern it was formatted
                // with, in the default time zone.
                SimpleDateFormat mSimpleDateFormat  = new SimpleDateFormat();
                mSimpleDateFormat.applyPattern("yyyy-MM-dd HH:mm:ss");
                mSimpleDateFormat.setTimeZone(TimeZone.getDefault());
                try {
                    Date date = mSimpleDateFormat.parse(stringDateTime);
                    Log.d(TAG,"parse year:"+date.getYear()+" month:"+date.getMonth()+" date:"+date.getDate()+" hour:"+date.getHours()+" min:"+date.getMinutes()+" sec:"+date.getSeconds());

                    // The deprecated Date getters count years from 1900 and months from 0, hence
                    // the corrections. The device path is built from the alarm's year-month, day,
                    // hour and then minute-second, with a wildcard extension.
                    String fileOnDevice = String.format(Locale.US,"/mnt/s0/pic/vi0/%04d%02d/%02d/%02d/%02d%02d.md.*",
                            date.getYear()+1900,
                            date.getMonth()+1,
                            date.getDate(),
                            date.getHours(),
                            date.getMinutes(),
                            date.getSeconds());
                    Log.d(TAG,"file on device:"+fileOnDevice);
                    // The phone file is named creationtime_deviceid with a wildcard extension
                    // inside an alarmpic folder. TransferFileProgressCallback relies on that
                    // "alarmpic/" segment to recognize the transfer and on the first underscore
                    // after it to recover the creation time.
                    String fileOnPhone = m_context.getExternalFilesDir("/S680/alarmpic").getAbsolutePath()+"/"+stringDateTime+"_"+mDevice.getDid()+".*";
                    Log.d(TAG,"file on phone:"+fileOnPhone);
                    // Only requests the transfer; progress and completion arrive later through
                    // TransferFileProgressCallback.
                    NativeCaller.IPCNetGetFileFromDevice(mDevice.getDid(),fileOnDevice,fileOnPhone);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }else{
                // The details screen gets the adapter's whole list through the bridge service's
                // shared object rather than the intent, plus the row position; onDestroy clears
                // that shared object.
                Intent mIntent = new Intent(m_context, AlarmLogDetailsActivity.class);
                mIntent.putExtra("mUUID", mDevice.getDid());
                mBridgeService.setShareObject(logAdapter.getArrayList());
                mIntent.putExtra("position", position);
                startActivityForResult(mIntent, 1);
            }
        }
    };

    /**
     * Nothing on this page sets it to true; onResume resets it to false.
     */
    private boolean isEditing = false;

    /**
     * Called by the bridge service for each file transfer. Transfers whose name contains
     * "alarmpic/" are handled; others are only logged. Progress below 100 updates the row's
     * download progress. Progress 100 finishes the picture on a worker thread.
     */
    @Override
    public void TransferFileProgressCallback(String did, int cameraindex,int action,
                                             final String filename,
                                             final int progress,
                                             final int transferredSize) {
        Log.e(TAG,filename+" progress:"+progress+" transferedSize:"+transferredSize);
        if(filename.contains(alarmpicSign)){
            if(progress == 100){
                // dbUtil is copied now, because onDestroy may set the field to null before the
                // worker thread reaches its database step.
                final DatabaseUtil db = dbUtil;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // 36: H.265 frame, 35: H.264 frame, 0: file is already a picture
                        int codecId = 0;
                        // The codec is chosen from the extension text in the received name; a name
                        // with neither marker keeps codecId 0 and goes straight to the database
                        // step with its name unchanged.
                        if (filename.contains("i265")) {
                            codecId = 36;
                        } else if (filename.contains("i264")) {
                            codecId = 35;
                        }
                        String finalFilename = filename;
                        if (codecId == 35
                                || codecId == 36) {
                            // The frame buffer is sized from the camera's first reported video
                            // input resolution when the whole chain of fields is present, else
                            // 1920x1080, and never below 1920x1080.
                            int videoWidth,videoHeight;
                            videoWidth = 1920;
                            videoHeight = 1080;
                            CameraParamsBean camera = mBridgeService.getCamera(did);
                            if( camera != null ) {
                                if( camera.mIPCNetSysInfo != null
                                        && camera.mIPCNetSysInfo.video_input[0] != null
                                        && camera.mIPCNetSysInfo.video_input[0].Resl != null
                                        && camera.mIPCNetSysInfo.video_input[0].Resl[0] != null){

                                    videoWidth = camera.mIPCNetSysInfo.video_input[0].Resl[0].width;
                                    videoHeight = camera.mIPCNetSysInfo.video_input[0].Resl[0].height;
                                    if( videoWidth < 1920 ) videoWidth = 1920;
                                    if( videoHeight < 1080 ) videoHeight = 1080;
                                }
                            }

                            int[] width_height = new int[2];//保存返回的图像的宽和高
                            // Two bytes per pixel leaves room for the decoder's YUV 4:2:0 output,
                            // which needs 1.5 bytes per pixel; at 1920x1080 this is 4147200 bytes.
                            int strm_buf_size = videoWidth * videoHeight * 2;
                            byte[] yuv420_buf = new byte[strm_buf_size];

                            // If the file is missing or not a regular file, nothing is decoded and
                            // width_height stays zero, so the early return below ends the thread.
                            File file = new File(filename);
                            if (file.exists()) {
                                if (file.isFile()) {
                                    try {
                                        File tempfile = new File(filename);
                                        DataInputStream in = new DataInputStream(
                                                new FileInputStream(
                                                        tempfile));
                                        // The whole file is read into memory as one encoded frame,
                                        // and its length is passed to the decoder as the stream
                                        // size.
                                        byte strm_buf[] = new byte[(int) file.length()];
                                        int strm_size = strm_buf.length;
                                        in.read(strm_buf, 0, (int) file.length());
                                        in.close();
                                        if (codecId == 36)
                                            NativeCaller.DecodeH265Frame(strm_buf,
                                                    1, yuv420_buf,
                                                    strm_size,
                                                    width_height);

                                        else if (codecId == 35)
                                            NativeCaller.DecodeH264Frame(strm_buf,
                                                    1, yuv420_buf,
                                                    strm_size,
                                                    width_height);

                                        // The raw frame file is deleted after decoding; only the
                                        // JPEG written below remains.
                                        file.delete();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            int srcw,srch,desw,desh;
                            srcw = desw = width_height[0];
                            srch = desh = width_height[1];

                            Log.e(TAG,"w:"+srcw+" h:"+srch);
                            if (srcw == 0 || srch == 0) return; // nothing was decoded: the alarm's picture stays to be fetched
                            // RGB565 takes two bytes per pixel, so this buffer exactly fills an
                            // RGB_565 bitmap of the decoded size for copyPixelsFromBuffer.
                            byte[] abgr_buf =new byte[srcw * srch * 2];

                            NativeCaller.YUV4202RGB565(yuv420_buf, abgr_buf, srcw, srch);//装换成rgb565放到abgr_buff中
                            ByteBuffer bb = ByteBuffer.wrap(abgr_buf);
                            Bitmap bmp = Bitmap.createBitmap(desw,desh, Bitmap.Config.RGB_565);
                            bmp.copyPixelsFromBuffer(bb);

                            // The JPEG keeps the raw file's name with the codec marker replaced by
                            // jpg, so the creation time and device id in the name stay intact for
                            // the parsing below.
                            if (codecId == 36){
                                finalFilename = filename.replace("i265", "jpg");
                            }else if (codecId == 35)
                                finalFilename = filename.replace("i264", "jpg");

                            FileOutputStream fileout;
                            try {
                                fileout = new FileOutputStream(new File(finalFilename));
                                bmp.compress(Bitmap.CompressFormat.JPEG, 80, fileout);
                                try {
                                    fileout.flush();
                                    fileout.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                        }

                        // The alarm time is the text between "alarmpic/" and the first underscore
                        // after it, which is the creation time put into the phone file name by the
                        // item click.
                        int start = finalFilename.indexOf(alarmpicSign)+alarmpicSign.length();
                        String alarmTime = finalFilename.substring(start);
                        alarmTime = alarmTime.substring(0,alarmTime.indexOf("_"));

                        Log.d(TAG,"alarmTime:"+alarmTime);

                        // A null copy means the page was already destroyed when the download
                        // finished, so the database and list are left alone.
                        if (db == null) return;
                        // Shares the fragment's monitor with initData, so a reload never opens or
                        // closes the database helper while this update is using it.
                        synchronized (NoticeFragmentPage.this) {
                            db.open();
                            Cursor c = db.queryAllAlarmLog(did);
                            if(c != null){
                                Log.d(TAG,"cursor");
                                while (c.moveToNext()){
                                    String mAlarmLogTime = c.getString(c.getColumnIndex("createtime"));
                                    Log.d(TAG,"createTime:"+mAlarmLogTime);
                                    // Only the first database row whose creation time matches gets
                                    // the new path; a message then tells the handler to update the
                                    // matching row on the main thread.
                                    if(mAlarmLogTime!=null&&mAlarmLogTime.contentEquals(alarmTime)){
                                        db.updateAlarmLogToDB(did,alarmTime,finalFilename);
                                        Message msg = new Message();
                                        msg.what = 1;
                                        Bundle data = new Bundle();
                                        data.putString("alarmTime", alarmTime);
                                        data.putString("path", finalFilename);
                                        msg.setData(data);
                                        handler.sendMessage(msg);
                                        break;
                                    }
                                }
                                c.close();
                            }
                            db.close();
                        }
                    }
                }).start();
            }else{
                // Intermediate progress extracts the creation time the same way, from the text
                // after "alarmpic/" (9 characters) up to the next underscore.
                int indx = filename.indexOf("alarmpic/")+9;
                String alarmTime = filename.substring(indx);
                alarmTime = alarmTime.substring(0,alarmTime.indexOf("_"));

                Message msg = new Message();
                msg.what = 2;
                Bundle data = new Bundle();
                data.putString("alarmTime", alarmTime);
                data.putInt("progress", progress);
                msg.setData(data);
                handler.sendMessage(msg);
            }
        }else{
            // Transfers without the "alarmpic/" marker are not this page's downloads and are
            // ignored.
            Log.e(TAG,filename+" not "+alarmpicSign);
        }
    }

    /**
     * Marker shared by the phone file path built in the item click and the name checks in
     * TransferFileProgressCallback; changing one without the other stops downloads from being
     * matched.
     */
    String alarmpicSign = "alarmpic/";
    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the fragment. Both the worker thread and the transfer callback post here, and the
     * adapter is only touched from that thread.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            if (logAdapter == null) return; // the page was destroyed while a picture was saved
            switch (msg.what){
                // Message 1: the picture is saved; the row with this creation time gets its path
                // and stops showing download progress.
                case 1:
                    Bundle data = msg.getData();
                    String alarmTime = data.getString("alarmTime");
                    String path = data.getString("path");

                    AlarmLogBean alb = logAdapter.getAlarmLogBean(alarmTime);
                    if(alb != null){
                        alb.setFilepath(path);
                        alb.isDownloading = false;
                        logAdapter.notifyDataSetChanged();
                    }
                    break;
                // Message 2: a download is in progress; the matching row shows the reported
                // percentage. Rows no longer in the adapter are skipped.
                case 2:
                    Bundle data2 = msg.getData();
                    String alarmTime2 = data2.getString("alarmTime");
                    int progress = data2.getInt("progress");

                    AlarmLogBean alb2 = logAdapter.getAlarmLogBean(alarmTime2);
                    if(alb2 != null){
                        alb2.isDownloading = true;
                        alb2.mDownloadProgress = progress;
                        logAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        };
    };

    /**
     * Smallest cloud record id seen in the current paging chain; 0 means none yet, so the first
     * record sets it directly.
     */
    private int minizeId = 0;
    /**
     * Number of cloud records fetched in the current paging chain; the chain stops once it reaches
     * 500.
     */
    private int numOfGet = 0;

    /**
     * Builds the camera picker listing every camera known to the bridge service by name. It
     * returns false, and no dialog is shown, when there are no cameras.
     */
    private boolean initBubbleDialog(View anchor){
        if(BridgeService.mSelf.getCameraList().size() == 0)return false;
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_device_sel, null);
        ListView listView = contentView.findViewById(R.id.device_sel_lv);

        final List<LuSettingItem> itemList = new ArrayList<>();
        // Each item's cell id is the camera id; updateHolder looks the camera up again by that id
        // to show its current name.
        for(CameraParamsBean d: BridgeService.mSelf.getCameraList()){
            itemList.add(new LuSettingItem(0,d.did,true));
        }
        LuSettingAdapter mLuSettingAdapter = new LuSettingAdapter(getActivity());
        mLuSettingAdapter.setInterface(new LuSettingAdapter.LuSettingAdapterCallback() {
            @Override
            public Object createHolder(int position, View v) {
                Object holder = null;
                if (itemList.get(position).celltype == 0) {
                    holder = new LuGeneralItemViewHolde(v);
                    LuUtil.setMargins(((LuGeneralItemViewHolde)holder).bottomLine,0,0,0,0);
                }
                return holder;

            }

            @Override
            public void updateHolder(int position,Object holder) {
                if(holder==null)
                    return;
                LuSettingItem mLuSettingItem = itemList.get(position);
                if(mLuSettingItem == null)
                    return;

                CameraParamsBean bean = BridgeService.mSelf.getCamera(mLuSettingItem.cellid);
                ((LuGeneralItemViewHolde)holder).detailTextView.setText("");
                ((LuGeneralItemViewHolde)holder).showBottomLint(mLuSettingItem.bHasBottomLine);
                ((LuGeneralItemViewHolde)holder).titleTextView.setText(bean.getName());
            }

        });
        listView.setAdapter(mLuSettingAdapter);
        mLuSettingAdapter.setDataList(itemList);

        // Choosing a camera makes it current, saves it, and resets the date filter. The list is
        // then reloaded from the database and cloud paging restarts from id 0 with fresh counters.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String did = itemList.get(position).cellid;
                CameraParamsBean cp = BridgeService.mSelf.getCamera(did);
                // If the chosen id no longer matches a camera, mDevice stays as it was and the
                // reload and fetch below use the previous camera.
                if(cp != null) {
                    mDevice = cp;
                    LuDefaultSetting.setLastDevFileOperateDevid(m_context, mDevice.did);
                    mDevidTextview.setText(mDevice.getName());
                    mDateTextview.setText(getString(R.string.filter_all_date));
                    logAdapter.mFilterDate = null;
                }
                progressDialog.show();
                mBubbleDialog.dismiss();
                initData();
                minizeId = 0;
                numOfGet = 0;

                String mUrl="https://api.ipc-cloud.example/device/report/descList?"
                        +"did="+mDevice.getDid()+"&id="+0;
                String myAuthStr = mBridgeService.getUserAuthStr();

                NewsGetAsyncTask AsyncTask = new NewsGetAsyncTask(mUrl);
                String AuthStr = Base64.encodeToString(myAuthStr.getBytes(),Base64.NO_WRAP);
                AsyncTask.execute(AuthStr);
            }
        });

        // The bubble is 4/9 of the page width and 1.2 times as tall as it is wide; a
        // 900-pixel-wide page gives 400 by 480.
        int w = (int)(mView.getWidth() * 4.0 / 9), h = (int)(w * 1.2);

        // A new dialog is built on each click and replaces mBubbleDialog, so the listeners above
        // always dismiss the one being shown.
        mBubbleDialog = new BubbleDialog(getActivity())
                .setBubbleContentView(contentView)
                .setClickedView(anchor)
                .setPosition(BubbleDialog.Position.BOTTOM)
                .setTransParentBackground()
                .setLayout(w, h, 0)
                .calBar(true);
        return true;
    }

    /**
     * Builds the date picker from the adapter's date list, with an "all dates" entry first. It
     * returns false, and no dialog is shown, when the adapter has no dates.
     */
    private boolean initFilteDateBubbleDialog(View anchor){
        if(logAdapter.mDateList.size() == 0)return false;
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_device_sel, null);
        ListView listView = contentView.findViewById(R.id.device_sel_lv);

        final List<String> dataList = new ArrayList<>();
        dataList.add(getString(R.string.filter_all_date));
        if(logAdapter.mDateList.size() > 0){
            dataList.addAll(logAdapter.mDateList);
        }
        final List<LuSettingItem> itemList = new ArrayList<>();
        for(String d: dataList){
            itemList.add(new LuSettingItem(0,d,true));
        }
        LuSettingAdapter mLuSettingAdapter = new LuSettingAdapter(getActivity());
        mLuSettingAdapter.setInterface(new LuSettingAdapter.LuSettingAdapterCallback() {
            @Override
            public Object createHolder(int position, View v) {
                Object holder = null;
                if (itemList.get(position).celltype == 0) {
                    holder = new LuGeneralItemViewHolde(v);
                    LuUtil.setMargins(((LuGeneralItemViewHolde)holder).bottomLine,0,0,0,0);
                }
                return holder;

            }

            @Override
            public void updateHolder(int position,Object holder) {
                if(holder==null)
                    return;
                LuSettingItem mLuSettingItem = itemList.get(position);
                if(mLuSettingItem == null)
                    return;

                String date = dataList.get(position);
                ((LuGeneralItemViewHolde)holder).detailTextView.setText("");
                ((LuGeneralItemViewHolde)holder).showBottomLint(mLuSettingItem.bHasBottomLine);
                ((LuGeneralItemViewHolde)holder).titleTextView.setText(date);
            }

        });
        listView.setAdapter(mLuSettingAdapter);
        mLuSettingAdapter.setDataList(itemList);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String date = dataList.get(position);
                mDateTextview.setText(date);
                // Position 0 is the "all dates" entry and clears the adapter's filter; any other
                // position filters by the chosen date string.
                if(position == 0){
                    logAdapter.mFilterDate = null;
                }else {
                    logAdapter.mFilterDate = date;
                }
                mBubbleDialog.dismiss();
                // A date change reloads only from the local database; no cloud request is made.
                initData();
            }
        });

        // Same sizing as the camera picker: 4/9 of the page width, and 1.2 times that width tall.
        int w = (int)(mView.getWidth() * 4.0 / 9), h = (int)(w * 1.2);

        mBubbleDialog = new BubbleDialog(getActivity())
                .setBubbleContentView(contentView)
                .setClickedView(anchor)
                .setPosition(BubbleDialog.Position.BOTTOM)
                .setTransParentBackground()
                .setLayout(w, h, 0)
                .calBar(true);
        return true;
    }
}
