/*
 * Shows the alarm log of one camera and lets the user select, share, delete and open entries, and
 * fetch their pictures. The list is first filled from the local database, then from pages fetched
 * from a cloud endpoint, and alarms that arrive while the screen is open come in through a
 * "report_alarm" broadcast. Tapping an entry with no picture asks the native layer to copy the
 * file from the camera. Progress comes back through TransferFileProgressCallback, which decodes
 * the frame to a JPEG, stores its path in the database and posts results to the handler. The alarm
 * time text "yyyy-MM-dd HH:mm:ss" is the key that ties database rows, adapter entries and
 * downloaded file names together.
 */
package com.dorsavik.s680;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
import object.p2pipcam.bean.AlarmLogBean;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.dialog.MessageDialog;
import object.p2pipcam.utils.DatabaseUtil;
import object.p2pipcam.utils.HttpUtils;
import object.p2pipcam.utils.TransferFileProgressCallbackInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmLogActivity extends Activity implements View.OnClickListener ,TransferFileProgressCallbackInterface {

    private final static String TAG = "AlarmLogActivity";

    private Button btnBack;
    private View view;
    private ListView listView;
    private Button selectall, selectreverse, share_video, delete;
    private LinearLayout del_bottom_layout;
    private int camerType;
    private int streamType;
    private String mUUID, camName;
    private int pos;
    private DatabaseUtil dbUtil = null;
    private TextView tvNoLog;
    private AlarmLogAdapter adapter;
    /**
     * Taken from BridgeService.mSelf when the activity object is built; cloud paging, the download
     * progress callback and the hand-off to the details screen all go through this one instance.
     */
    private BridgeService mBridgeService = BridgeService.mSelf;
    /**
     * Mirrors the adapter's edit mode so a plain tap knows whether to toggle a check or open the
     * entry; it is reset whenever the adapter reports it has left edit mode.
     */
    private boolean isEditing = false;
    private TextView alarm_pic_download_progress_tv;
    /**
     * Marker that must appear in a transferred file's path: the text after it starts with the
     * alarm time, ended by the first underscore, which is how a finished download is matched back
     * to its entry.
     */
    String  alarmpicSign = "alarmpic/";
    private ProgressDialog progressDialog;
    /**
     * Built with the no-argument constructor on the thread that creates the activity, so its
     * messages run on the main thread, where the adapter may be changed.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (adapter == null) return; // the screen was destroyed while a picture was fetched
            AlarmLogBean alarmLogBean = null;
            switch (msg.what){
                // Download finished: the entry with this alarm time gets its local picture path,
                // which replaces the "not_download" marker, and leaves the downloading state.
                case 1:
                    Bundle bundle = msg.getData();
                    String alarmTime = bundle.getString("alarmTime");
                    String path = bundle.getString("path");

                    alarmLogBean = adapter.getAlarmLogBean(alarmTime);
                    if(alarmLogBean != null){
                        alarmLogBean.setFilepath(path);
                        alarmLogBean.isDownloading = false;
                        adapter.notifyDataSetChanged();
                    }
                    break;
                // Download in progress: the entry is marked as downloading and its progress value
                // is stored for the adapter to draw.
                case 2:
                    bundle = msg.getData();
                    alarmTime = bundle.getString("alarmTime");
                    int progress = bundle.getInt("progress");

                    alarmLogBean = adapter.getAlarmLogBean(alarmTime);
                    if(alarmLogBean != null) {
                        alarmLogBean.isDownloading = true;
                        alarmLogBean.mDownloadProgress = progress;
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };
    /**
     * Smallest record id seen across the cloud pages so far, with 0 meaning none yet; it becomes
     * the id parameter of the next page request.
     */
    private int minizeId = 0;
    /**
     * Count of cloud records received over all pages for this activity instance; paging stops once
     * it reaches 500.
     */
    private int numOfGet = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        // With a translucent status bar the content would sit under it, so a view the height of
        // the status bar, in the top bar colour, is added to the decor view to fill that strip.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ViewGroup decorView = (ViewGroup) window.getDecorView();
        view = new View(this);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(this)));
        view.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
        decorView.addView(view);

        // The spinner stays up until paging of the cloud log ends, when onPostExecute dismisses it
        // on the last page or when the response belongs to another camera.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.remote_loading));
        progressDialog.show();
				setContentView(R.layout.alarmlog);
        findView();      
        setListener();
        dbUtil = new DatabaseUtil(this);
        // This adapter is replaced by the one initData creates through getDataFromOther below; the
        // listeners read the field at click time, so they act on the replacement.
        adapter = new AlarmLogAdapter(this);
        listView.setAdapter(adapter);
        

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press toggles the check on an entry; the bottom delete bar follows
                // whether the adapter still counts itself as editing after the toggle.
                adapter.checkAlarmDel(position);
                if (adapter.isEditing()) {
                    isEditing = true;
                    del_bottom_layout.setVisibility(View.VISIBLE);
                } else {
                    isEditing = false;
                    del_bottom_layout.setVisibility(View.GONE);
                }

                return true;
            }


        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In edit mode a tap only toggles the check; when the adapter leaves edit mode,
                // for example after the last check is cleared, the bar is hidden and taps open
                // entries again.
                if (isEditing) { // 在编辑状态
                    adapter.checkAlarmDel(position);
                    if (adapter.isEditing()) {
                        del_bottom_layout.setVisibility(View.VISIBLE);
                    } else {
                        isEditing = false;
                        del_bottom_layout.setVisibility(View.GONE);
                    }

                } else {
                    AlarmLogBean alarmLogBean = (AlarmLogBean) adapter.getItem(position).get("alarmLogBean");
                    // "not_download" is the path given to entries from the broadcast and from the
                    // cloud pages; any other value is taken as a picture that can be shown in the
                    // details screen.
                    if(alarmLogBean.getFilepath().contentEquals("not_download")){
                        Toast.makeText(AlarmLogActivity.this, "报警时间:" + alarmLogBean.getCreatetime() + " 下载图片", Toast.LENGTH_LONG).show();

                        String alarmTime = alarmLogBean.getCreatetime();

                        Log.d(TAG, "download " + alarmTime);
                        // The pattern must match the text built by the broadcast receiver and
                        // onPostExecute, or parse throws and no download is started.
                        SimpleDateFormat dateFormat = new SimpleDateFormat();
                        dateFormat.applyPattern("yyyy-MM-dd HH:mm:ss");
                        dateFormat.setTimeZone(TimeZone.getDefault());

                        try {
                            Date alarmDate = dateFormat.parse(alarmTime);
                            Log.d(TAG, "parse year:" + alarmDate.getYear() + " month:" + alarmDate.getMonth() + " date:" + alarmDate.getDate() + " hour:" + alarmDate.getHours() + " min:" + alarmDate.getMinutes() + " sec:" + alarmDate.getSeconds());

                            String fileOnDevice = "";
                            // Date.getYear counts from 1900 and getMonth from 0, hence the
                            // corrections; an alarm at 14:30:05 on day 15 of month 3 maps to
                            // .../vi0/<year>03/15/14/3005.md.* on the camera.
                            fileOnDevice = String.format(Locale.US, "/mnt/s0/pic/vi0/%04d%02d/%02d/%02d/%02d%02d.md.*",
                                    1900+alarmDate.getYear(), 1+alarmDate.getMonth(), alarmDate.getDate(),
                                    alarmDate.getHours(), alarmDate.getMinutes(), alarmDate.getSeconds());
                            Log.d(TAG, "file on device:" + fileOnDevice);

                            File file = getExternalFilesDir("/S680/alarmpic");
                            String simplePath = null;
                            simplePath = file.getAbsolutePath();

                            // The local name starts with the alarm time followed by an underscore;
                            // TransferFileProgressCallback cuts the time back out after
                            // "alarmpic/" and up to that underscore, so the time text must not
                            // contain one.
                            String fileOnPhone = simplePath + "/" +alarmTime + "_" + mUUID + ".*";

                            Log.d(TAG, "file on phone:" + fileOnPhone);

                            // The call only starts the transfer; progress and completion arrive
                            // later through TransferFileProgressCallback.
                            NativeCaller.IPCNetGetFileFromDevice(mUUID, fileOnDevice, fileOnPhone);

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                    }else {
                        Intent intent = new Intent(AlarmLogActivity.this, AlarmLogDetailsActivity.class);
                        intent.putExtra("mUUID", mUUID);
                        // The whole list goes to the details screen through the bridge service,
                        // and the tapped position tells it which entry to show first.
                        mBridgeService.setShareObject(adapter.getArrayList());
                        intent.putExtra("position", position);
                        startActivityForResult(intent, 1);
                    }
                }
            }
        });
        // Sets mUUID and camName and loads the database rows; the receiver, the callback and the
        // first request below all depend on mUUID being set.
        getDataFromOther();
        if (adapter.getCount() > 0) {
            listView.setVisibility(View.VISIBLE);
            tvNoLog.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            tvNoLog.setVisibility(View.VISIBLE);
        }

        broadcast = new MyStatusBroadCast();
        IntentFilter filter = new IntentFilter("report_alarm");
        registerReceiver(broadcast, filter);

        // From here the bridge service reports file transfers to this activity; onDestroy clears
        // the registration again.
        mBridgeService.setTransferFileProgressCallback(this);


        // The first page is asked for with id 0; later pages pass the smallest id seen so far.
        String request_url = "https://service.alarmcloud.example/device/report/descList?did=" + mUUID + "&id=" + 0;
        String content = mBridgeService.getUserAuthStr();
        Log.d(TAG, "getUserAuthStr");


        // NO_WRAP keeps the encoded credentials on one line with no trailing newline before they
        // are passed to HttpUtils.getData.
        String auth = Base64.encodeToString(content.getBytes(), Base64.NO_WRAP);

        new NewsGetAsyncTask(request_url).execute(auth);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground leaves edit mode and hides the delete bar, so no selection
        // survives a trip to another screen.
        adapter.modifyAlarmDel();
        isEditing = false;
        del_bottom_layout.setVisibility(View.GONE);

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Rebuilds the list from the database when the screen comes back after being stopped, so
        // rows saved in the meantime are shown.
        loadData();
    }

    private static int getStatusBarHeight(android.app.Activity activity) {
        Resources resources = activity.getResources();
        // Looks up the platform's status_bar_height dimension by name and returns it in pixels for
        // the filler views in onCreate and the delete dialog.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        Log.e("TAG",resourceId+" -> "+resources.getDimensionPixelOffset(resourceId)+"");
        return resources.getDimensionPixelOffset(resourceId);
    }

    /**
     * Reads the camera id, name and other extras from the current intent, then rebuilds the list
     * through initData.
     */
    private void getDataFromOther() {
        Intent intent = getIntent();
        camerType = intent.getIntExtra("camera_type", 0);
        streamType = intent.getIntExtra("stream_type", 0);
        mUUID = intent.getStringExtra("cameraid");
        camName = intent.getStringExtra("camera_name");
        pos = intent.getIntExtra("position", 0);
        Log.i("info", "AlarmLogActivity:---name:" + camName + "mUUID:" + mUUID + "p2pMode:" + camerType + "pos:" + pos + "!!!" + streamType);
        initData();
    }

    /**
     * Empties the adapter and refills it from the database rows of the current camera, then shows
     * either the list or the empty-log text.
     */
    private void loadData() {
        if (adapter.getCount() > 0) {
            listView.setVisibility(View.VISIBLE);
            tvNoLog.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            tvNoLog.setVisibility(View.VISIBLE);
        }
        adapter.clearAllAlarmLog();
        dbUtil.open();
        Cursor cursor = dbUtil.queryAllAlarmLog(mUUID);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String createtime = cursor.getString(cursor.getColumnIndex("createtime"));
                String content = cursor.getString(cursor.getColumnIndex("content"));
                // A table with no filepath column has its rows for this camera deleted and the
                // column added, and the method returns with the list cleared.
                if (cursor.getColumnIndex("filepath") == -1) {
                    dbUtil.delAlarmLogDid(mUUID);
                    dbUtil.AddColumFilePath();
                    return;
                }
                String filepath = cursor.getString(cursor.getColumnIndex("filepath"));
                AlarmLogBean alaramLogBean = new AlarmLogBean();
                alaramLogBean.setContent(content);
                alaramLogBean.setCreatetime(createtime);
                alaramLogBean.setCamName(camName);
                alaramLogBean.setFilepath(filepath);
                adapter.addAlarmLog(alaramLogBean, 0);
            }
            adapter.notifyDataSetChanged();
        }
        dbUtil.close();
        if (adapter.getCount() > 0) {
            listView.setVisibility(View.VISIBLE);
            tvNoLog.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            tvNoLog.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates a fresh database helper and adapter, attaches the adapter to the list and fills it
     * from the current camera's database rows.
     */
    private void initData() {
        dbUtil = new DatabaseUtil(this);
        adapter = new AlarmLogAdapter(this);
        listView.setAdapter(adapter);
        if (adapter.getCount() > 0) {
            listView.setVisibility(View.VISIBLE);
            tvNoLog.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            tvNoLog.setVisibility(View.VISIBLE);
        }
        adapter.clearAllAlarmLog();
        dbUtil.open();
        Cursor cursor = dbUtil.queryAllAlarmLog(mUUID);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String createtime = cursor.getString(cursor.getColumnIndex("createtime"));
                String content = cursor.getString(cursor.getColumnIndex("content"));
                if (cursor.getColumnIndex("filepath") == -1) {
                    dbUtil.delAlarmLogDid(mUUID);
                    dbUtil.AddColumFilePath();
                    return;
                }
                String filepath = cursor.getString(cursor.getColumnIndex("filepath"));
                // Rows with the same create time are merged: the first makes the entry, and a
                // later one only replaces its path when that path names an existing file.
                AlarmLogBean alarmLogBean = adapter.getAlarmLogBean(createtime);
                if(alarmLogBean== null) {
                    AlarmLogBean alaramLogBean = new AlarmLogBean();
                    alaramLogBean.setContent(content);
                    alaramLogBean.setCreatetime(createtime);
                    alaramLogBean.setCamName(camName);
                    alaramLogBean.setFilepath(filepath);
                    adapter.addAlarmLog(alaramLogBean, 0);
                }
                else{
                    File alarmLogFile = new File(filepath);
                    if(alarmLogFile.exists()==true){
                        alarmLogBean.setFilepath(filepath);
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }
        dbUtil.close();
    }

    private void setListener() {
        btnBack.setOnClickListener(this);
        selectall.setOnClickListener(this);
        selectreverse.setOnClickListener(this);
        share_video.setOnClickListener(this);
        delete.setOnClickListener(this);

    }

    private void findView() {
        btnBack = (Button) findViewById(R.id.back);
        listView = (ListView) findViewById(R.id.listView1);
        tvNoLog = (TextView) findViewById(R.id.no_log);
        selectall = (Button) findViewById(R.id.selectall);
        selectreverse = (Button) findViewById(R.id.selectreverse);
        share_video = (Button) findViewById(R.id.share);
        delete = (Button) findViewById(R.id.delete);
        del_bottom_layout = (LinearLayout) findViewById(R.id.del_bottom_layout);
        alarm_pic_download_progress_tv = (TextView) findViewById(R.id.alarm_pic_download_progress_tv);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        getDataFromOther();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Setting dbUtil and adapter to null is what the handler, onPostExecute and the download
        // thread check before touching them once the screen is gone.
        dbUtil = null;
        mBridgeService.setShareObject(null);
        mBridgeService.setTransferFileProgressCallback(null);
        // The adapter's update thread is stopped before the field is cleared, because afterwards
        // there is no reference left to stop it through.
        adapter.closeUpdateThread();
        adapter = null;
        if (broadcast != null) {
            unregisterReceiver(broadcast);
            broadcast = null;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.selectall:
                adapter.selectall();
                break;

            case R.id.selectreverse:
                // Inverting the selection can leave nothing checked, so the delete bar and
                // isEditing are brought in line with the adapter afterwards.
                adapter.selectreverse();
                if (adapter.isEditing()) {
                    del_bottom_layout.setVisibility(View.VISIBLE);
                } else {
                    isEditing = false;
                    del_bottom_layout.setVisibility(View.GONE);
                }
                break;
            case R.id.share:
                adapter.SharePics(this);
                break;
            case R.id.delete:
                showDeletDialog();
                break;
            default:
                break;
        }

    }

    private void showDeletDialog() {
        // Builds a full-screen confirmation dialog with the same status bar filler as the
        // activity; only the OK button deletes.
        final Dialog lDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = lDialog.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ViewGroup decorView = (ViewGroup) window.getDecorView();
        View view = new View(this);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(this)));
        view.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
        decorView.addView(view);
        lDialog.setContentView(R.layout.r_okcanceldialogprogressview);
        Button ok = (Button) lDialog.findViewById(R.id.ok);
        TextView dialog_message = (TextView) lDialog.findViewById(R.id.dialog_message);
        dialog_message.setText(R.string.operation_delete_confirm_message);
        ok.setText(R.string.str_ok);
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Deletes the checked entries for this camera through the adapter, then leaves
                // edit mode and shows the empty-log text if nothing remains.
                adapter.delcheck(mUUID);
                isEditing = false;
                del_bottom_layout.setVisibility(View.GONE);
                if (adapter.getCount() > 0) {
                    listView.setVisibility(View.VISIBLE);
                    tvNoLog.setVisibility(View.GONE);
                } else {
                    listView.setVisibility(View.GONE);
                    tvNoLog.setVisibility(View.VISIBLE);
                }
                lDialog.dismiss();
            }
        });
        Button cancel = (Button) lDialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                lDialog.dismiss();
            }
        });
        lDialog.show();
    }

    private AlarmLogActivity.MyStatusBroadCast broadcast;

    /**
     * Receives live alarm reports and adds them to the list as entries whose picture has not been
     * fetched yet.
     */
    private class MyStatusBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("report_alarm".contentEquals(action)) {
                String did = intent.getStringExtra("cameraid");

                Log.w("AlarmLogActivity", "mUUID:" + mUUID + " did:" + did);
                // Reports for other cameras, or with no camera id, are ignored.
                if (did == null || !did.contentEquals(mUUID)) {
                    return;
                }

                final String content = intent.getStringExtra("content");
                int date = intent.getIntExtra("date", 0);
                int time = intent.getIntExtra("time", 0);

                Log.e("AlarmLogActivity", "did:" + did + " date:" + date + " time:" + time + " ======================");

                int date_year, date_month, date_day;
                int date_second, date_minute, date_hour;

                // The date extra is laid out as YYYYMMDD: dividing by 10000 keeps the year digits,
                // the middle two are the month and the last two the day.
                date_year = date / 10000;
                date_month = (date % 10000) / 100;
                date_day = date % 100;

                // The time extra is HHMMSS multiplied by 1000; for 143005000, dividing by 1000
                // gives 143005, so seconds are 5, minutes 30 and hours 14.
                date_second = (time / 1000) % 100;
                date_minute = ((time / 1000) / 100) % 100;
                date_hour = (time / 1000) / 10000;

                // Formats the same "yyyy-MM-dd HH:mm:ss" text that the database rows, the click
                // handler's parser and the download file names use as the key.
                String alarmTime = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d", date_year, date_month, date_day, date_hour, date_minute, date_second);

                AlarmLogBean alarmLogBean = new AlarmLogBean();
                alarmLogBean.setContent(content);
                alarmLogBean.setCreatetime(alarmTime);
                alarmLogBean.setCamName(camName);
                alarmLogBean.setFilepath("not_download");

                // checkAndAddAlarmLog is used here rather than addAlarmLog, so a report whose time
                // already has an entry is checked against the list first.
                adapter.checkAndAddAlarmLog(alarmLogBean, 0);
                adapter.notifyDataSetChanged();

            }

        }

    }

    /**
     * Fetches one page of the camera's cloud alarm log, adds it to the list and starts the request
     * for the next page until there is no more data or 500 records have arrived.
     */
    private class NewsGetAsyncTask extends AsyncTask<String, Void, String> {
        private String mUrl;

        public NewsGetAsyncTask(String url) {
            mUrl = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            Log.d(TAG, "mUrl:" + mUrl);
            Log.d(TAG, "params[0] set");
            // Runs off the main thread; params[0] is the Base64 credentials and the result is the
            // raw JSON text, or null or empty on failure.
            String jsonstr = HttpUtils.getData(mUrl, params[0], null, "utf-8");
            return jsonstr;
        }

        @Override
        protected void onPostExecute(String jsonstr) {
            super.onPostExecute(jsonstr);
            if (adapter == null) return; // the screen was left while the page loaded
            if (!mUrl.contains("did=" + mUUID + "&")) { // another camera is shown now
                progressDialog.dismiss();
                return;
            }

            // An empty or missing reply shows an error dialog and ends paging without closing the
            // spinner.
            if (jsonstr == null || jsonstr.equals("")) {
                AlarmLogActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MessageDialog.showCustomMessageOKNoTitle(AlarmLogActivity.this, R.string.unknow_error);
                    }
                });
                return;
            }

            String operateStr;
            String masterOperateStr = "null";
            // For ".../device/report/descList?did=X&id=0" the last slash gives operateStr
            // "descList?did=X&id=0" and the slash before it gives masterOperateStr "report";
            // operateStr starts with "descList", not "list", so it keeps that value.
            int findIndex = mUrl.lastIndexOf('/');

            operateStr = mUrl.substring(mUrl.lastIndexOf('/')+1);

            if(findIndex > 0){
                int prevIndex = mUrl.lastIndexOf('/', findIndex-1-1);
                masterOperateStr = mUrl.substring(prevIndex+1, findIndex);
                if(masterOperateStr.contentEquals("report") && operateStr.startsWith("list")){
                    operateStr = "report_list";
                }
            }

            Log.e(TAG, "operateStr:" + operateStr + " jsonstr:" + jsonstr + " masterOperateStr:" + masterOperateStr);

            try {
                boolean more_data = false;
                JSONObject jsonObject = new JSONObject(jsonstr);

                // 解析数据

                JSONArray jsonArray = jsonObject.getJSONArray("data");

                List<AlarmLogBean> DataDescList = new ArrayList<AlarmLogBean>();

                // Each record is read with getInt and getString, so a missing or mistyped field
                // throws JSONException, which ends this page before anything is added and requests
                // no further page.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    int createTime = obj.getInt("createTime");
                    String content = obj.getString("content");
                    int dataSeq = obj.getInt("dataSeq");
                    int date = obj.getInt("date");
                    String did = obj.getString("did");
                    int id = obj.getInt("id");
                    // Keeps the smallest id of all records; for ids 57, 42 and 49 it ends at 42,
                    // which the next request sends as id=42.
                    if(minizeId == 0) minizeId = id;
                    else minizeId = minizeId > id ? id : minizeId;
                    String msgType = obj.getString("msgType");
                    String picRes = obj.getString("picRes");
                    int time = obj.getInt("time");
                    String title = obj.getString("title");

                    AlarmLogBean dataDesc = null;

                    // Every cloud record gets the motion-alarm title from resources in place of
                    // the title in the JSON.
                    title = (String) getText(R.string.alarm_motion_alarm);

                    // The bridge service's answer for the last record of the page decides whether
                    // another page is requested.
                    more_data = mBridgeService.addAlarmLog(did, title, date, time);

                    numOfGet++;

                    {
                        int date_year, date_month, date_day;
                        int date_second, date_minute, date_hour;

                        date_year = date / 10000;
                        date_month = (date % 10000) / 100;
                        date_day = date % 100;

                        date_second = (time / 1000) % 100;
                        date_minute = ((time / 1000) / 100) % 100;
                        date_hour = (time / 1000) / 10000;

                        String alarmTime = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d", date_year, date_month, date_day, date_hour, date_minute, date_second);

                        dataDesc = new AlarmLogBean();
                        dataDesc.setFilepath("not_download");
                        dataDesc.setCamName(camName);
                        dataDesc.setContent(content);
                        dataDesc.setCreatetime(alarmTime);

                        DataDescList.add(dataDesc);
                    }
                }

                // onPostExecute already runs on the main thread, so this block runs straight away;
                // the list is made visible in case the database held no rows.
                AlarmLogActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(listView.getVisibility() != View.VISIBLE) {
                            listView.setVisibility(View.VISIBLE);
                            tvNoLog.setVisibility(View.GONE);
                        }
                        adapter.addAlarmLogList(DataDescList);
                        adapter.notifyDataSetChanged();
                    }
                });
                Log.e(TAG, "numOfGet:"+numOfGet);
                // Paging ends when the bridge service reports no more data or when 500 records
                // have been received in total, whichever comes first.
                if(more_data == false || numOfGet >= 500) {
                    AlarmLogActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                        }
                    });
                } else{
                    // The next page asks for records relative to the smallest id seen so far, with
                    // fresh credentials from the bridge service.
                    String request_url = "https://service.alarmcloud.example/device/report/descList?did=" + mUUID + "&id=" + minizeId;

                    String content = mBridgeService.getUserAuthStr();
                    Log.d(TAG, "getUserAuthStr");

                    String auth = Base64.encodeToString(content.getBytes(), Base64.NO_WRAP);

                    new NewsGetAsyncTask(request_url).execute(auth);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Called with the progress of a file transfer: at 100 the file is turned into a saved picture
     * on a worker thread, below 100 the progress is posted to the handler.
     */
    @Override
    public void TransferFileProgressCallback(final String did, final int u32Ret, final int u32Uid, final String filename, final int progress, final int s32TransferedSize) {

        Log.e("AlarmLogActivity", filename + " progress:"+progress+" transferedSize:"+s32TransferedSize);

        // Only transfers into the alarm picture directory, whose path contains "alarmpic/", belong
        // to this screen.
        if(filename.contains(alarmpicSign) == false){
            Log.e("AlarmLogActivity", filename +" not " + alarmpicSign);
            return;
        }

        if(progress == 100) {
            // dbUtil is copied before the thread starts, so onDestroy setting the field to null
            // does not affect this thread; a null copy ends the thread before the database is
            // opened.
            final DatabaseUtil db = dbUtil;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int fileType = 0;
                    // The extension token picks the native decoder; a file with neither token
                    // keeps its name and goes straight to the database update.
                    if (filename.contains("i265")) fileType = 36;
                    else if (filename.contains("i264")) fileType = 35;

                    String strSaveFileName = filename;
                    if (fileType == 35 || fileType == 36) {
                        CameraParamsBean camera = mBridgeService.getCamera(did);
                        // The decode buffer is sized from the camera's first reported resolution,
                        // but never below 1920x1080; a camera reporting 1280x720 still gets
                        // 1920*1080*2 = 4,147,200 bytes.
                        int sFmt_wh[] = {1920, 1080};
                        int image_width = sFmt_wh[0];
                        int image_height = sFmt_wh[1];
                        if ((camera != null) && (camera.mIPCNetSysInfo != null) && (camera.mIPCNetSysInfo.video_input[0] != null) && (camera.mIPCNetSysInfo.video_input[0].Resl != null) && (camera.mIPCNetSysInfo.video_input[0].Resl[0] != null)) {
                            image_width = camera.mIPCNetSysInfo.video_input[0].Resl[0].width;
                            image_height = camera.mIPCNetSysInfo.video_input[0].Resl[0].height;

                            image_width = image_width >= sFmt_wh[0] ? image_width : sFmt_wh[0];
                            image_height = image_height >= sFmt_wh[1] ? image_height : sFmt_wh[1];
                        }

                        int[] width_heigth = new int[2];
                        // Two bytes per pixel is more than the 1.5 bytes a 4:2:0 frame needs,
                        // which leaves headroom; the decoder writes the real width and height into
                        // width_heigth.
                        byte[] dst_yuv = new byte[image_width * image_height * 2];
                        byte[] src_264_data = null;
                        File file = new File(filename);
                        if (file.exists() && file.isFile()) {
                            try {
                                File file2 = new File(filename);
                                DataInputStream dis = new DataInputStream(new FileInputStream(file2));
                                int size = (int) file.length();
                                src_264_data = new byte[size];
                                // The whole file is read as one frame and then deleted, so only
                                // the converted JPEG stays on the device.
                                dis.read(src_264_data, 0, (int) file.length());
                                dis.close();
                                if (fileType == 36)
                                    NativeCaller.DecodeH265Frame(src_264_data, 1, dst_yuv, size, width_heigth);
                                else NativeCaller.DecodeH264Frame(src_264_data, 1, dst_yuv, size, width_heigth);
                                file2 = new File(filename);
                                file2.delete();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        int w = width_heigth[0];
                        int h = width_heigth[1];
                        Log.e("AlarmLogActivity", "w:" + w + " h:" + h);
                        // width_heigth starts as zeros, so a missing file, a read error or a
                        // failed decode all end here with the entry unchanged.
                        if (w == 0 || h == 0) return; // nothing was decoded: the alarm's picture stays to be fetched

                        // RGB565 takes two bytes per pixel, so a 1920x1080 frame needs 4,147,200
                        // bytes, exactly what Bitmap.copyPixelsFromBuffer expects for an RGB_565
                        // bitmap of that size.
                        byte[] dst_rgb565 = new byte[w * h * 2];
                        NativeCaller.YUV4202RGB565(dst_yuv, dst_rgb565, w, h);

                        ByteBuffer rgb565_buffer = ByteBuffer.wrap(dst_rgb565);
                        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                        bitmap.copyPixelsFromBuffer(rgb565_buffer);

                        if (fileType == 36) {
                            // The JPEG is written next to the raw file, with the extension token
                            // replaced by "jpg", at quality 80.
                            strSaveFileName = filename.replace("i265", "jpg");
                        } else {
                            strSaveFileName = filename.replace("i264", "jpg");
                        }
                        try {
                            File f = new File(strSaveFileName);
                            FileOutputStream fos = new FileOutputStream(f);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                            try {
                                fos.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    // Recovers the alarm time from the saved name: the text after "alarmpic/" up
                    // to the first underscore, matching the name built in the click handler.
                    int pos = strSaveFileName.indexOf(alarmpicSign) + alarmpicSign.length();
                    String str = strSaveFileName.substring(pos);
                    String alarmTime = str.substring(0, str.indexOf("_"));
                    Log.d(TAG, "alarmTime:" + alarmTime);

                    if (db == null) return;
                    db.open();
                    Cursor cursor = db.queryAllAlarmLog(did);
                    if (cursor != null) {
                        Log.d(TAG, "cursor");
                        while (cursor.moveToNext()) {
                            String _alarmTime = cursor.getString(cursor.getColumnIndex("createtime"));
                            Log.d(TAG, "createTime:" + _alarmTime);

                            // Only the first row with the same create time is updated and
                            // reported, and the loop stops there.
                            if (_alarmTime != null && _alarmTime.contentEquals(alarmTime)) {
                                db.updateAlarmLogToDB(did, alarmTime, strSaveFileName);
                                {
                                    // The handler copies the saved path into the matching adapter
                                    // entry on the main thread and clears its downloading state.
                                    Message msg = new Message();
                                    msg.what = 1;
                                    Bundle bundle = new Bundle();
                                    bundle.putString("alarmTime", alarmTime);
                                    bundle.putString("path", strSaveFileName);
                                    msg.setData(bundle);

                                    handler.sendMessage(msg);
                                }

                                break;
                            }
                        }
                    }
                    db.close();
                }
            }).start();
        }else{
                // The 9 is the length of "alarmpic/"; the alarm time is taken the same way as in
                // the completion branch, so progress lands on the entry with that time.
                String str = filename.substring(filename.indexOf("alarmpic/")+9);
                String alarmTime = str.substring(0, str.indexOf("_"));

                {
                    Message msg = new Message();
                    msg.what = 2;
                    Bundle bundle = new Bundle();
                    bundle.putString("alarmTime", alarmTime);
                    bundle.putInt("progress", progress);
                    msg.setData(bundle);

                    handler.sendMessage(msg);
                }
        }
    }
}
