/*
 * Shows one device's local video files for one date as a thumbnail grid, plays a tapped file, and
 * lets the user select, share or delete files. Paths arrive as intent extras and become maps in
 * arrayList, each holding a "path" and a "status" of 0 or 1. The adapter keeps its own list of
 * maps whose "status" is updated alongside, and every selection step relies on both lists matching
 * by index. A background thread grabs one frame per file, hands it to the adapter and posts to
 * handler, which refreshes the grid on the main thread. Edit mode starts from the edit button or a
 * long press, and ends when the selection empties, on back, share or edit again, and in some cases
 * after deletion.
 */
package com.dorsavik.s680;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import object.p2pipcam.adapter.ShowLocPicGridViewAdapter;
import object.p2pipcam.utils.LuUtil;

public class LocalVideoGridActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener, AdapterView.OnItemLongClickListener {

    private final static String TAG = "LocalVideoGridActivity";
    /**
     * One map per file, in the order of the "list" extra: "path" is the file path and "status" is
     * 1 when selected in edit mode, else 0. Indexes here line up with videoTime and with the
     * adapter's list.
     */
    private ArrayList<Map<String, Object>> arrayList;
    private String strDID;
    private String strDate;
    private GridView gridView;
    private TextView tvTakePicTime;
    private TextView tvSelectSum;
    private ShowLocPicGridViewAdapter mAdapter;
    private Button btnDel;
    private Button btnEdit;
    /**
     * True while taps toggle selection instead of opening the player; the edit button label and
     * the delete bar visibility follow it.
     */
    private boolean isEditing = false;
    private Button btnSelectAll;
    private Button btnSelectReverse;
    private Button btnBack;
    private LinearLayout layoutDel;
    private Button share_video;
    /**
     * Count of selected items shown in tvSelectSum and the header; each single toggle adjusts it
     * by one, while select all and invert recompute it.
     */
    private int seletNum;
    private TextView tvNoVideo;
    /**
     * Position of the last long press, or -1. Because onItemLongClick does not consume the press,
     * a click for the same position follows; onItemClick sees the match, only resets this to -1,
     * and so leaves the toggle just made in place.
     */
    private int mPosition = -1;
    /**
     * Per-file time strings from the "videotime" extra, indexed like arrayList; deletion removes
     * entries at the same index, and the player gets the one at the tapped position.
     */
    private ArrayList<String> videoTime;
    private ArrayList<String> aList;
    private String strCameraName;

    @Override
    protected void onPause() {
        // 定义离开此Activity的动画效果
        this.overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, since window features can only be requested before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Fills arrayList from the intent; the header text and initBmp below read it, so this has
        // to run first.
        getDataFromOther();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.showlocalpicgrid);

        // The translucent status bar exists from API 19 on; the tint manager then paints the area
        // behind it with the top bar color.
        if (android.os.Build.VERSION.SDK_INT >= 19) { // 4.4或以上
            setTranslucentStatus(true);
            SystemBarTintManager tintManager = new SystemBarTintManager(
                    LocalVideoGridActivity.this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.color_top_bg);// 设置状态栏颜色
        }
        findView();
        setListener();

        // Header reads the date, a slash and the file count, e.g. three files under date D give
        // "D/3".
        tvTakePicTime.setText(strDate + "/" + arrayList.size());

        mAdapter = new ShowLocPicGridViewAdapter(this, strDID);
        mAdapter.setMode(2);
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);

        initBmp();

    }

    /**
     * Sets or clears only the translucent-status bit: OR adds it, AND with its complement removes
     * it, leaving every other window flag as it was.
     */
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * Builds thumbnails off the main thread, one per file in list order. The thread iterates a
     * copy taken here, so removals from arrayList by deletion or onDestroy do not change what it
     * walks.
     */
    private void initBmp() {
        Log.d(TAG, "LocalVideoGridActivity  initBmp:");
        final ArrayList<Map<String, Object>> items = new ArrayList<>(arrayList);
        new Thread() {
            @Override
            public void run() {
                for (int i = 0; i < items.size(); i++) {
                    Bitmap b = null;
                    String file = (String) items.get(i).get("path");
                    Log.e("LocalVideoGridActivity", "file:" + i + "  " + file);
                    // Only these six suffixes are opened with MediaMetadataRetriever; any other
                    // path goes straight to the default icon.
                    if (file.endsWith(".mp4") || file.endsWith(".MP4") || file.endsWith(".avi")
                            || file.endsWith(".AVI") || file.endsWith(".VOB") || file.endsWith(".vob")) {
                        MediaMetadataRetriever retriever = null;
                        try {
                            retriever = new MediaMetadataRetriever();
                            retriever.setDataSource(file);
                            // Time 0 with OPTION_CLOSEST_SYNC returns the sync frame nearest the
                            // start of the file; any exception leaves b null.
                            b = retriever.getFrameAtTime(0,
                                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Released in finally so the retriever is freed whether or not the
                            // frame was read.
                            if (retriever != null) {
                                try {
                                    retriever.release();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // Unreadable videos and other suffixes get the built-in icon, so addBitmap is
                    // still called once per file, in list order.
                    if (b == null) {
                        b = BitmapFactory.decodeResource(getResources(), R.drawable.new_header_icon);
                    }
                    mAdapter.addBitmap(b, file, 0);
                    // Grid changes must be shown on the main thread, so each thumbnail posts a
                    // message and handler refreshes the grid; the message value is not read.
                    handler.sendEmptyMessage(1);
                }
            }
        }.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A screen with no files closes itself; this also runs when the screen comes back into
        // view, e.g. from the player.
        if (arrayList.size() == 0) {
            finish();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While editing, back clears every selection in both lists, restores the header and is
            // consumed by returning true, so the screen stays open.
            if (isEditing) {
                seletNum = 0;
                tvSelectSum.setVisibility(View.GONE);
                btnEdit.setText(getResources().getString(R.string.main_edit));
                tvTakePicTime.setText(strDate + "/" + arrayList.size());
                isEditing = false;
                layoutDel.setVisibility(View.GONE);
                // 恢复列表项正常状态
                ArrayList<Map<String, Object>> arrayPics = mAdapter.getArrayPics();
                int sum = arrayPics.size();
                for (int i = 0; i < sum; i++) {
                    Map<String, Object> item = arrayPics.get(i);
                    item.put("status", 0);
                    arrayList.get(i).put("status", 0);
                }
                mAdapter.notifyDataSetChanged();

                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }

        } else {
            finish();
            // 定义离开此Activity的动画效果
            this.overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);

        }
        return super.onKeyDown(keyCode, event);
    }

    private void setListener() {
        // All six buttons share onClick, which tells them apart by view id.
        btnBack.setOnClickListener(this);
        btnSelectAll.setOnClickListener(this);
        btnSelectReverse.setOnClickListener(this);
        share_video.setOnClickListener(this);
        btnDel.setOnClickListener(this);
        btnEdit.setOnClickListener(this);

    }

    private void findView() {
        btnBack = (Button) findViewById(R.id.back);
        tvTakePicTime = ((TextView) findViewById(R.id.tv_time));
        tvSelectSum = (TextView) findViewById(R.id.tv_select_sum);
        gridView = (GridView) findViewById(R.id.gridView1);
        layoutDel = (LinearLayout) findViewById(R.id.del_bottom_layout);
        tvNoVideo = (TextView) findViewById(R.id.localpic_tv_nopic);
        tvNoVideo.setText(getResources().getString(R.string.no_video));
        btnSelectAll = (Button) findViewById(R.id.selectall);
        btnSelectReverse = (Button) findViewById(R.id.selectreverse);
        share_video = (Button) findViewById(R.id.share_video);

        btnDel = (Button) findViewById(R.id.delete);
        // The shared layout's delete button gets the video-specific label.
        btnDel.setText(R.string.del_localvid);
        btnEdit = (Button) findViewById(R.id.edit);

    }

    private void getDataFromOther() {
        Intent intent = getIntent();
        strDID = intent.getStringExtra("did");
        strDate = intent.getStringExtra("date");
        strCameraName = intent.getStringExtra("camera_name");
        // Both extras are read as serialized lists; "list" must be present because its size is
        // read below, while deletion tolerates a null videoTime.
        videoTime = (ArrayList<String>) intent.getSerializableExtra("videotime");
        aList = (ArrayList<String>) intent.getSerializableExtra("list");
        Log.i(TAG, "videoTime:" + videoTime);
        arrayList = new ArrayList<>();
        int size = aList.size();
        for (int i = 0; i < size; i++) {
            Map<String, Object> item = new HashMap<>();
            String path = aList.get(i);
            Log.i(TAG, "path:" + path);
            // Every item starts unselected.
            item.put("path", path);
            item.put("status", 0);
            arrayList.add(item);
        }
        // The path strings now live in arrayList, so the intermediate list is emptied and dropped.
        aList.clear();
        aList = null;

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // In edit mode a tap toggles the item's status in both lists and adjusts the count by one;
        // e.g. two selected plus a tap on an unselected item gives 3.
        if (isEditing) {
            layoutDel.setVisibility(View.VISIBLE);
            if (mPosition != position) {
                mPosition = -1;

                Map<String, Object> item = mAdapter.getArrayPics().get(position);
                Map<String, Object> item0 = arrayList.get(position);
                if ((Integer) item.get("status") == 0) {
                    item.put("status", 1);
                    item0.put("status", 1);
                    seletNum = seletNum + 1;
                } else {
                    seletNum = seletNum - 1;
                    item.put("status", 0);
                    item0.put("status", 0);
                }
                tvSelectSum.setText(String.valueOf(seletNum));
                tvTakePicTime.setText(getResources().getString(R.string.str_item_select1) + seletNum
                        + getResources().getString(R.string.str_item_select2));
                mAdapter.notifyDataSetChanged();
                // Leaves edit mode if this tap cleared the last selection.
                checkSelect();
            } else {
                // Click that follows the long press on this same item: the long press already
                // toggled it, so only the marker is reset.
                mPosition = -1;
            }

        } else {
            Log.d(TAG, "mPosition:" + mPosition + " position:" + position);
            if (mPosition != position) {
                mPosition = -1;

                String path = (String) arrayList.get(position).get("path");
                File f = new File(path);
                // Missing files and files shorter than 20 bytes are refused with a toast instead
                // of being opened.
                if (!f.exists() || f.length() < 20) {
                    Toast.makeText(LocalVideoGridActivity.this,
                            getResources().getString(R.string.local_video_badfile),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // MP4 goes to the system player, AVI and VOB to LocalVideoMediaPlayer, and any
                // other suffix to LocalVideoMediaPlayer with the whole list and this item's time.
                if (path.endsWith(".mp4") || path.endsWith(".MP4")) {
                    LuUtil.playVideoBySystem(path, LocalVideoGridActivity.this);
                } else if (path.endsWith(".avi") || path.endsWith(".AVI") || path.endsWith(".vob")
                        || path.endsWith(".VOB")) {
                    Intent intent = new Intent(LocalVideoGridActivity.this, LocalVideoMediaPlayer.class);
                    intent.putExtra("did", strDID);
                    intent.putExtra("filepath", path);
                    // Only the device id and file path go with AVI and VOB files.
                    this.startActivityForResult(intent, 2);

                } else {
                    Intent intent = new Intent(LocalVideoGridActivity.this, LocalVideoMediaPlayer.class);
                    intent.putExtra("did", strDID);
                    intent.putExtra("filepath", path);
                    // arrayList is an ArrayList of HashMaps, so it travels as a Serializable
                    // extra, with position naming the file within it.
                    intent.putExtra("arrayList", arrayList);
                    intent.putExtra("position", position);
                    intent.putExtra("camera_name", strCameraName);
                    intent.putExtra("videotime", videoTime.get(position));
                    this.startActivityForResult(intent, 2);

                }
                // 定义进入此Activity的动画效果
                this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            } else {
                mPosition = -1;
            }

        }
    }

    /**
     * Scans arrayList for any item with status 1 and returns at the first one; only when none is
     * found does it leave edit mode and restore the date/count header.
     */
    private void checkSelect() {
        for (int i = 0; i < arrayList.size(); i++) {
            int s = (Integer) arrayList.get(i).get("status");
            Log.d("tag", "checkSelect status:" + s);
            if (s == 1) {
                return;
            }
        }

        tvSelectSum.setVisibility(View.GONE);
        tvTakePicTime.setText(strDate + "/" + arrayList.size());
        layoutDel.setVisibility(View.GONE);
        btnEdit.setText(R.string.main_edit);
        isEditing = false;

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (isEditing) {
            seletNum = 0;
            tvSelectSum.setVisibility(View.GONE);
            tvTakePicTime.setText(strDate + "/" + arrayList.size());
            isEditing = false;
            btnEdit.setText(getResources().getString(R.string.main_edit));
            layoutDel.setVisibility(View.GONE);
            // 恢复列表项正常状态
            ArrayList<Map<String, Object>> arrayPics = mAdapter.getArrayPics();
            int sum = arrayPics.size();
            for (int i = 0; i < sum; i++) {
                Map<String, Object> item = arrayPics.get(i);
                item.put("status", 0);
            }
            mAdapter.notifyDataSetChanged();

        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.back:
                // Same reset as the back key in edit mode: both lists are set to 0, the count to
                // zero, and the header shows the date and total.
                if (isEditing) {
                    seletNum = 0;
                    tvSelectSum.setVisibility(View.GONE);
                    tvTakePicTime.setText(strDate + "/" + arrayList.size());
                    isEditing = false;
                    btnEdit.setText(getResources().getString(R.string.main_edit));
                    layoutDel.setVisibility(View.GONE);
                    // 恢复列表项正常状态
                    ArrayList<Map<String, Object>> arrayPics = mAdapter.getArrayPics();
                    int sum = arrayPics.size();
                    for (int i = 0; i < sum; i++) {
                        Map<String, Object> item = arrayPics.get(i);
                        item.put("status", 0);
                        arrayList.get(i).put("status", 0);
                    }
                    mAdapter.notifyDataSetChanged();

                } else {
                    finish();
                }
                break;
            case R.id.selectall:
                ArrayList<Map<String, Object>> arrayPics = mAdapter.getArrayPics();
                Map<String, Object> item0;
                Map<String, Object> item;
                // Marks every item in the adapter's list and the same index in arrayList, so the
                // count becomes the adapter list's size.
                for (int i = 0; i < arrayPics.size(); i++) {
                    item = arrayPics.get(i);
                    item0 = arrayList.get(i);
                    if ((Integer) item.get("status") != 1) {
                        item0.put("status", 1);
                        item.put("status", 1);
                    }
                }
                seletNum = arrayPics.size();
                tvSelectSum.setText(String.valueOf(seletNum));
                tvTakePicTime.setText(getResources().getString(R.string.str_item_select1) + seletNum
                        + getResources().getString(R.string.str_item_select2));
                mAdapter.notifyDataSetChanged();
                break;
            case R.id.selectreverse:

                ArrayList<Map<String, Object>> arrayPics1 = mAdapter.getArrayPics();
                Map<String, Object> item1;
                Map<String, Object> item2;
                // The count is rebuilt from zero as the number of items switched from 0 to 1; e.g.
                // statuses 1,0,0 become 0,1,1 and the count becomes 2.
                seletNum = 0;
                for (int i = 0; i < arrayPics1.size(); i++) {
                    item1 = arrayPics1.get(i);
                    item2 = arrayList.get(i);
                    int s = (Integer) item1.get("status");
                    switch (s) {
                        case 0:
                            seletNum++;
                            item2.put("status", 1);
                            item1.put("status", 1);
                            break;
                        case 1:
                            item1.put("status", 0);
                            item2.put("status", 0);
                            break;

                        default:
                            break;
                    }
                }

                tvSelectSum.setText(String.valueOf(seletNum));
                tvTakePicTime.setText(getResources().getString(R.string.str_item_select1) + seletNum
                        + getResources().getString(R.string.str_item_select2));
                mAdapter.notifyDataSetChanged();
                break;
            case R.id.delete:
                // Nothing is removed until the user confirms in the dialog.
                showDeletDialog();
                break;
            case R.id.share_video:
                seletNum = 0;
                // The status flags are reset only after this call returns, so the selection is
                // still in place while it runs.
                mAdapter.SharePics();
                // isEditing is cleared here while the delete bar and the selection count are
                // hidden.
                isEditing = false;
                ArrayList<Map<String, Object>> arrayPics3 = mAdapter.getArrayPics();
                for (int i = 0; i < arrayPics3.size(); i++) {
                    arrayPics3.get(i).put("status", 0);
                    arrayList.get(i).put("status", 0);
                }
                mAdapter.notifyDataSetChanged();
                layoutDel.setVisibility(View.GONE);
                btnEdit.setText(getResources().getString(R.string.main_edit));
                tvSelectSum.setVisibility(View.GONE);
                tvTakePicTime.setText(strDate +"/" + arrayList.size());
                break;
            case R.id.edit:
                // Edit toggles: leaving clears every selection and the count; entering only shows
                // the delete bar and relabels the button, with nothing selected yet.
                if (isEditing) {
                    btnEdit.setText(getResources().getString(R.string.main_edit));
                    layoutDel.setVisibility(View.GONE);
                    isEditing = false;
                    tvTakePicTime.setText(strDate + "/" + arrayList.size());
                    // 恢复列表项正常状态
                    ArrayList<Map<String, Object>> arrayPics2 = mAdapter.getArrayPics();
                    int sum1 = arrayPics2.size();
                    for (int i = 0; i < sum1; i++) {
                        Map<String, Object> item3 = arrayPics2.get(i);
                        item3.put("status", 0);
                        arrayList.get(i).put("status", 0);
                    }
                    seletNum = 0;

                    mAdapter.notifyDataSetChanged();
                } else {
                    btnEdit.setText(getResources().getString(R.string.done));
                    layoutDel.setVisibility(View.VISIBLE);
                    isEditing = true;
                }

                break;
            default:
                break;
        }
    }

    private void showDeletDialog() {

        // Full-screen translucent dialog; the translucent status flag lets its content extend
        // under the status bar.
        final Dialog lDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        // 不标题栏
        lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = lDialog.getWindow();
        // 透明状态栏
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // A strip the height of the status bar, colored like the top bar, is added to the decor
        // view so the status bar area matches the activity while the dialog shows.
        ViewGroup decorViews = (ViewGroup) window.getDecorView();
        View mView = new View(this);
        ViewGroup.LayoutParams mParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                getStatusBarHeight(this));
        mView.setLayoutParams(mParams);
        mView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
        decorViews.addView(mView);

        lDialog.setContentView(R.layout.r_okcanceldialogprogressview);

        Button btnOk = (Button) lDialog.findViewById(R.id.ok);
        TextView tv_tip = (TextView) lDialog.findViewById(R.id.dialog_message);
        tv_tip.setText(R.string.operation_delete_confirm_message);
        btnOk.setText(R.string.str_ok);

        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "delete");

                seletNum = 0;
                tvSelectSum.setVisibility(View.GONE);
                // 删除相应的项
                for (int i = arrayList.size() - 1; i >= 0; i--) {
                    if ((Integer) arrayList.get(i).get("status") == 1) {
                        arrayList.remove(i);
                        if (videoTime != null && i < videoTime.size()) {
                            videoTime.remove(i);
                        }
                    }
                }
                // DelPics returns the adapter's list afterwards; the header and the empty check
                // use its size.
                ArrayList<Map<String, Object>> alist = mAdapter.DelPics();
                tvTakePicTime.setText(strDate + "/" + alist.size());
                // With nothing left, the no-video text shows and edit mode ends.
                if (alist.size() == 0) {
                    tvNoVideo.setVisibility(View.VISIBLE);
                    isEditing = false;
                    layoutDel.setVisibility(View.GONE);
                    btnEdit.setText(getResources().getString(R.string.main_edit));
                } else {
                    // status0 stays true only if no remaining item has status 1; the loop stops at
                    // the first selected one, and with none selected edit mode ends.
                    boolean status0 = true;
                    for (int i = 0; i < alist.size(); i++) {
                        if (status0) {
                            int s = (Integer) alist.get(i).get("status");
                            if (s == 1) {
                                status0 = false;
                            }
                        } else {
                            break;
                        }
                    }
                    if (status0) {
                        isEditing = false;
                        layoutDel.setVisibility(View.GONE);
                        btnEdit.setText(getResources().getString(R.string.main_edit));
                    }
                }
                mAdapter.notifyDataSetChanged();
                lDialog.dismiss();
            }

        });

        Button btnCancel = (Button) lDialog.findViewById(R.id.cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                lDialog.dismiss();
            }
        });
        lDialog.show();
    }


    /**
     * Looks up the platform's status_bar_height dimension by name and returns it in whole pixels;
     * if the name does not resolve, the id is 0 and the lookup throws Resources.NotFoundException.
     */
    private static int getStatusBarHeight(Activity context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        Log.e("TAG", resourceId + " -> " + resources.getDimensionPixelOffset(resourceId));
        return resources.getDimensionPixelOffset(resourceId);
    }

    /**
     * A long press enters edit mode and toggles the pressed item like a tap in edit mode,
     * recording its position in mPosition. Returning false leaves the press unconsumed, so the
     * click that follows is caught by the mPosition check in onItemClick.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

        mPosition = position;

        layoutDel.setVisibility(View.VISIBLE);
        isEditing = true;
        btnEdit.setText(R.string.done);
        Log.d("tag", "onItemLongClick");

        Map<String, Object> item = mAdapter.getArrayPics().get(position);
        Map<String, Object> item0 = arrayList.get(position);
        if ((Integer) item.get("status") == 0) {
            seletNum = seletNum + 1;
            item0.put("status", 1);
            item.put("status", 1);
        } else {
            seletNum = seletNum - 1;
            item.put("status", 0);
            item0.put("status", 0);
        }
        tvSelectSum.setText(String.valueOf(seletNum));
        tvTakePicTime.setText(getResources().getString(R.string.str_item_select1) + seletNum
                + getResources().getString(R.string.str_item_select2));
        mAdapter.notifyDataSetChanged();
        // If the press deselected the only selected item, this ends edit mode right away.
        checkSelect();
        return false;
    }

    /**
     * Created on the main thread along with the activity, so it runs there; every message,
     * whatever its what value, just redraws the grid.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Splits an int into four bytes, lowest first; e.g. 0x01020304 gives 04, 03, 02, 01. Each step
     * keeps only the low 8 bits, so the ones shifted in for a negative number never reach the
     * bytes.
     */
    public static byte[] intToByte(int number) {
        int temp = number;
        byte[] b = new byte[4];
        for (int i = 0; i < b.length; i++) {
            b[i] = new Integer(temp & 0xff).byteValue();// 将最低位保存在最低位

            temp = temp >> 8; // 向右移8位
        }
        return b;
    }

    /**
     * Rebuilds an int from the first four bytes, lowest first, the reverse of intToByte; e.g. 04,
     * 03, 02, 01 give 0x01020304. The array needs at least four entries.
     */
    public static int byteToInt(byte[] b) {
        int s = 0;
        // Masking with 0xff stops sign extension: a byte of 0xFF would otherwise become -1 and set
        // every higher bit.
        int s0 = b[0] & 0xff;// 最低位
        int s1 = b[1] & 0xff;
        int s2 = b[2] & 0xff;
        int s3 = b[3] & 0xff;
        // Shifting the top byte by 24 can set the sign bit, so bytes produced from a negative int
        // come back negative.
        s3 <<= 24;
        s2 <<= 16;
        s1 <<= 8;
        s = s0 | s1 | s2 | s3;

        return s;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The thumbnail thread iterates its own copy, so clearing here does not disturb it.
        arrayList.clear();
        arrayList = null;
    }

}
