/*
 * Hosts three album pages (photos, videos, downloads) in a swipeable pager. Around them sit an
 * action bar with a segment control, a tool view for edit mode, and two bubble menus that filter
 * by device and by date. onStart picks the current device and reloadData pushes it into every
 * page. Changes to edit mode and select-all are broadcast as intents and mirrored on the action
 * bar, pager scrolling and tool view. Delete, share, play and the date menu all act on the page
 * currently shown, and the pager position doubles as the LuLocalFileModel file-type constant.
 */
package com.dorsavik.s680.LocalAlbum;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dorsavik.s680.BridgeService;
import com.dorsavik.s680.R;
import com.dorsavik.s680.ShowLocalPictureActivity;
import com.xujiaji.happybubble.BubbleDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import object.p2pipcam.adapter.ListViewItems.LuGeneralItemViewHolde;
import object.p2pipcam.adapter.LuFragmentPagerAdapter;
import object.p2pipcam.adapter.LuSettingAdapter;
import object.p2pipcam.adapter.LuSettingItem;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.utils.DatabaseUtil;
import object.p2pipcam.utils.FzFragment;
import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.LuUtil;

public class LuLocalAlbumFragment extends FzFragment
        implements LuAlbumToolView.LuAlbumToolViewCallback,
                   LuAlbumFragment.LuAlbumFragmentCallback,
                   LuFragmentPagerAdapter.LuFragmentPagerAdapterCallback,
                   ViewPager.OnPageChangeListener,
                   LuAlbumActionBar.LuAlbumActionBarCallback {
    private static final String TAG = "LuLocalAlbumFragment";
    private Context m_context = null;
    private CameraParamsBean mDevice = null;

    private View mRootView = null;
    private LuAlbumActionBar mAlbumActionBar = null;
    private LuViewPager mPager = null;
    private LuFragmentPagerAdapter mPagerAdapter = null;
    /**
     * Filled in onCreateView so that index 0, 1 and 2 hold the photo, video and download pages,
     * matching LuLocalFileType_photo, _video and _download; getCurrentAlbumFragment and the delete
     * path rely on this match.
     */
    private List<LuAlbumFragment> mFragmentList = new ArrayList<LuAlbumFragment>();
    private LuAlbumToolView mToolview = null;

    /**
     * Stays true until the end of the first onStart, so the loading spinner is shown only on the
     * first appearance.
     */
    public boolean mIsFirstAppear = true;
    private ProgressDialog progressDialog;

    /**
     * Action names of the broadcasts sent by willEnterEditMode and willSelectAll; each carries a
     * boolean extra named "value".
     */
    public static final String g_albumEnterEditIntent = "g_albumEnterEditIntent";
    public static final String g_albumSelectAllIntent = "g_albumSelectAllIntent";
    public static final String g_albumSelectIntent = "g_albumSelectIntent";

    /**************************************** Override Start *****************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This activity context is reused for the spinner, dialogs, toasts, broadcasts and
        // settings reads and writes.
        m_context = getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "mRootView = " + mRootView);

        // The inflated view is cached and returned as-is on later calls; rebuilding it would
        // append three more pages to mFragmentList and shift every index.
        if (mRootView != null) {
            return mRootView;
        }

        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.activity_lu_local_album, container, false);

        mAlbumActionBar = (LuAlbumActionBar) view.findViewById(R.id.navigation_view);
        mAlbumActionBar.setInterface(this);
        // On the first inflate mPager is still null, so the segment starts at 0.
        mAlbumActionBar.setSegmentIndex(mPager == null ? 0 : mPager.getCurrentItem());
        mAlbumActionBar.showBackBtn(false);

        progressDialog = new ProgressDialog(m_context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.remote_loading));

        mToolview = (LuAlbumToolView) view.findViewById(R.id.toolview);
        // Hidden until willEnterEditMode(true) shows it.
        mToolview.setVisibility(View.GONE);
        mToolview.setInterface(this);

        mDevidTextview = (TextView) view.findViewById(R.id.filter_devid_tv);
        mDateTextview = (TextView) view.findViewById(R.id.filter_date_tv);
        view.findViewById(R.id.filter_devid_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // initBubbleDialog returns false when there are no cameras, and then no menu is
                // shown.
                if (initBubbleDialog(v)) {
                    mBubbleDialog.show();
                }
            }
        });
        view.findViewById(R.id.filter_date_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (initFilteDateBubbleDialog(v)) {
                    mBubbleDialog.show();
                }
            }
        });

        // The order of the next three blocks sets the page index of each file type.
        LuAlbumFragment albumfragment;
        albumfragment = new LuAlbumFragment();
        albumfragment.fileType = LuLocalFileModel.LuLocalFileType_photo;
        albumfragment.setInterface(this);
        mFragmentList.add(albumfragment);

        albumfragment = new LuAlbumFragment();
        albumfragment.fileType = LuLocalFileModel.LuLocalFileType_video;
        albumfragment.setInterface(this);
        mFragmentList.add(albumfragment);

        albumfragment = new LuAlbumFragment();
        albumfragment.fileType = LuLocalFileModel.LuLocalFileType_download;
        albumfragment.setInterface(this);
        mFragmentList.add(albumfragment);

        FragmentManager fragmentManager = this.getChildFragmentManager();
        // With this behaviour only the visible page is moved to the resumed state.
        mPagerAdapter = new LuFragmentPagerAdapter(fragmentManager,
                                                   FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mPagerAdapter.setInterface(this);

        mPager = (LuViewPager) view.findViewById(R.id.album_viewpager);
        mPager.setAdapter(mPagerAdapter);
        mPager.setCurrentItem(0);
        mPager.addOnPageChangeListener(this);

        mRootView = view;
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.d(TAG, "onStart");

        // The device is chosen from the device id saved at the last file operation; if that is
        // missing or unknown, the first camera in BridgeService's list is used.
        String lastDevid = LuDefaultSetting.getLastDevFileOperateDevid(m_context);
        if (lastDevid != null) {
            mDevice = BridgeService.mSelf.getCamera(lastDevid);
        }

        if (mDevice == null && BridgeService.mSelf.getCameraList().size() > 0) {
            mDevice = (CameraParamsBean) BridgeService.mSelf.getCameraList().get(0);
        }

        // With no camera at all the saved id is cleared and the label reads "all devices";
        // otherwise the chosen id is saved again, so the next start picks the same device.
        if (mDevice == null) {
            LuDefaultSetting.setLastDevFileOperateDevid(m_context, null);
            mDevidTextview.setText(getString(R.string.filter_all_device));
        } else {
            LuDefaultSetting.setLastDevFileOperateDevid(m_context, mDevice.getDid());
            mDevidTextview.setText(mDevice.getName());
        }

        // The spinner is dismissed later in onPageScrolled.
        if (mIsFirstAppear) {
            progressDialog.show();
        }
        reloadData();
        mIsFirstAppear = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Leaving the screen always drops edit mode; willEnterEditMode returns at once if it is
        // already off.
        willEnterEditMode(false);
    }
    /**************************************** Override End *****************************************/

    /**************************************** Public Start *****************************************/
    public void reloadData() {
        // mPager is null until onCreateView has run, so before then there are no built pages to
        // reload.
        if (mPager == null) return;

        for (LuAlbumFragment fragment : mFragmentList) {
            fragment.setDevice(mDevice);
            fragment.reloadData();
        }
    }

    /**
     * The edit button is enabled only when the visible page holds at least one file.
     */
    public void autoEnableEdit() {
        int fileCount = getCurrentAlbumFragment().getFileCount();
        boolean enable = fileCount > 0;
        mAlbumActionBar.enableEdit(enable);
    }
    /**************************************** Public End *******************************************/

    /**************************************** Callback Start ***************************************/
    // LuAlbumActionBar.LuAlbumActionBarCallback
    @Override
    public void willReturnBack() {

    }
    // LuAlbumActionBar.LuAlbumActionBarCallback

    // LuAlbumToolView.LuAlbumToolViewCallback
    @Override
    public void willDeleteFiles() {
        // Both delete and share refuse to act with an empty selection and show a hint instead.
        if (getCurrentAlbumFragment().getSelectCount() == 0) {
            Toast.makeText(m_context, getString(R.string.lu_download_need_select_file), Toast.LENGTH_SHORT).show();
            return;
        }

        // The confirmation is a full-screen translucent dialog.
        final Dialog lDialog = new Dialog(m_context, android.R.style.Theme_Translucent_NoTitleBar);

        lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = lDialog.getWindow();
        // A translucent status bar lets content draw beneath it, so a view of status-bar height in
        // the top colour is added to the decor view to fill that strip.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ViewGroup mContentView = (ViewGroup) window.getDecorView();
        final View statusBarView = new View(m_context);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                              LuUtil.getStatusBarHeight(m_context));
        statusBarView.setLayoutParams(lp);
        statusBarView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
        mContentView.addView(statusBarView);

        lDialog.setContentView(R.layout.r_okcanceldialogprogressview);
        Button ok = (Button) lDialog.findViewById(R.id.ok);

        TextView dialog_message = (TextView) lDialog.findViewById(R.id.dialog_message);
        dialog_message.setText(R.string.lu_download_delete_all_confirm);

        ok.setText(R.string.str_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                LuAlbumFragment albumfragment = getCurrentAlbumFragment();
                List<LuLocalFileModel> fileList = albumfragment.getselectFiles();

                // On the download page files are only removed from disk. On the photo and video
                // pages each file's database row is deleted first, keyed by the current device id,
                // the path and "picture" or "video", and then the file.
                if (mPager.getCurrentItem() == LuLocalFileModel.LuLocalFileType_download) {
                    for(int i = 0; i < fileList.size(); i ++){
                        LuLocalFileModel fileModel = fileList.get(i);
                        File checkFile = new File(fileModel.filePath);
                        if(checkFile.exists()){
                            checkFile.delete();
                        }
                    }
                } else {
                    DatabaseUtil databaseUtil = new DatabaseUtil(m_context);
                    databaseUtil.open();
                    int fileType = mPager.getCurrentItem();
                    String type = fileType == LuLocalFileModel.LuLocalFileType_photo ? "picture" : "video";
                    for(int i = 0; i < fileList.size(); i ++){
                        LuLocalFileModel fileModel = fileList.get(i);
                        // delete db
                        databaseUtil.deleteVideoOrPicture(mDevice.getDid(), fileModel.filePath, type);

                        // delete file
                        File checkFile = new File(fileModel.filePath);
                        if(checkFile.exists()){
                            checkFile.delete();
                        }
                    }
                    // The database is opened once before the loop and closed after all selected
                    // files are handled.
                    databaseUtil.close();
                }

                // The page's reloadData returns its new file count. When it reaches 0, edit mode
                // is left and the edit button is disabled, since there is nothing left to select.
                int fileCount = albumfragment.reloadData();
                if (fileCount == 0) {
                    willEnterEditMode(false);
                    autoEnableEdit();
                }

                Toast.makeText(m_context, getString(R.string.str_operate_delete_success), Toast.LENGTH_SHORT).show();

                lDialog.dismiss();
            }
        });

        final Button cancel = (Button) lDialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lDialog.dismiss();
            }
        });

        lDialog.show();
    }

    @Override
    public void willDownloadFiles() {

    }

    @Override
    public void willShareFiles() {
        LuAlbumFragment albumfragment = getCurrentAlbumFragment();
        if (albumfragment.getSelectCount() == 0) {
            Toast.makeText(m_context, getString(R.string.lu_download_need_select_file), Toast.LENGTH_SHORT).show();
            return;
        }

        List<LuLocalFileModel> fileList = albumfragment.getselectFiles();
        ArrayList<String> pathList = new ArrayList<String>();
        for (int i = 0; i < fileList.size(); i ++) {
            LuLocalFileModel fileModel = fileList.get(i);
            pathList.add(fileModel.filePath);
        }

        // Page 0 shares as images; every other page, downloads included, shares as videos.
        if (mPager.getCurrentItem() == 0) {
            LuUtil.shareImages(m_context, pathList, "picture");
        } else {
            LuUtil.shareVideos(m_context, pathList, "video");
        }
    }
    // LuAlbumToolView.LuAlbumToolViewCallback

    // LuAlbumFragment.LuAlbumFragmentCallback
    @Override
    public void willEnterEditMode(boolean editMode) {
        // Returning when the state is unchanged avoids repeated broadcasts and view updates, for
        // example when onStop runs outside edit mode.
        if (editMode == mAlbumActionBar.isEdit()) return;

        Intent intent = new Intent();
        intent.setAction(g_albumEnterEditIntent);
        intent.putExtra("value", editMode);
        m_context.sendBroadcast(intent);

        // While editing, the action bar is switched to edit and its enable flag is set to false,
        // and swiping is locked so the selection stays on one page. The tool view is shown but
        // starts disabled.
        mAlbumActionBar.setEdit(editMode);
        mAlbumActionBar.setEnable(!editMode);
        mPager.setScroll(!editMode);
        mToolview.setVisibility(editMode ? View.VISIBLE : View.GONE);
        mToolview.setEnabled(false);
    }

    @Override
    public void updateSelectCount(boolean selectAll, boolean enableTool) {
        // Keeps the select-all toggle and the tool view's enabled state in step with the selection
        // reported by a page.
        mAlbumActionBar.setSelectAll(selectAll);
        mToolview.setEnabled(!enableTool);
    }

    @Override
    public void willPlayFile(LuLocalFileModel fileModel) {
        // Videos open in the system player. Pictures open in ShowLocalPictureActivity with every
        // picture of the current page, skipping videos. For example, with files [video, A, B],
        // tapping B sends a list of A and B and position 1.
        if (fileModel.isVideo) {
            LuUtil.playVideoBySystem(fileModel.filePath, m_context);
        } else {
            List<LuLocalFileModel> filelist = getCurrentAlbumFragment().getFiles();
            ArrayList<Map<String, String>> imgPathList = new ArrayList<>();
            int position = 0;
            for (int i = 0; i < filelist.size(); i ++) {
                LuLocalFileModel filemodel = filelist.get(i);
                if (!filemodel.isVideo) {
                    if (filemodel.fileID.equals(fileModel.fileID)) {
                        // index within the picture-only list passed to the viewer
                        position = imgPathList.size();
                    }
                    Map<String, String> map = new HashMap<>();
                    map.put("path", filemodel.filePath);
                    imgPathList.add(map);
                }
            }

            // The viewer receives the device id and name, a list of maps each holding one "path",
            // and the start index, with request code 1.
            Intent intent = new Intent(m_context, ShowLocalPictureActivity.class);
            intent.putExtra("did", mDevice.getDid());
            intent.putExtra("list", imgPathList);
            intent.putExtra("position", position);
            intent.putExtra("camera_name", mDevice.getName());
            startActivityForResult(intent, 1);
        }
    }
    // LuAlbumFragment.LuAlbumFragmentCallback

    // LuFragmentPagerAdapter.LuFragmentPagerAdapterCallback
    @Override
    public Fragment willGetItem(int i) {
        // The pager adapter gets its pages and page count from mFragmentList through these
        // callbacks.
        return mFragmentList.get(i);
    }

    @Override
    public void willInstantiateItem(Object obj, int i) {
        LuAlbumFragment fragment = mFragmentList.get(i);
    }

    @Override
    public int willGetCount() {
        return mFragmentList == null ? 0 : mFragmentList.size();
    }
    // LuFragmentPagerAdapter.LuFragmentPagerAdapterCallback
    // ViewPager.OnPageChangeListener
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Each scroll callback seen while the spinner is showing queues its dismissal half a
        // second later, so the spinner from the first onStart closes soon after the pager first
        // reports a scroll.
        if (progressDialog.isShowing()){
            Handler handler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    progressDialog.dismiss();
                }
            };
            handler.sendEmptyMessageDelayed(0, 500);
        }

        Log.d(TAG, "onPageScrolled...");
        if (mAlbumActionBar != null) {
            // Keeps the segment control and the edit button in step with the page under the finger
            // during a swipe.
            mAlbumActionBar.setSegmentIndex(mPager.getCurrentItem());
            autoEnableEdit();
        }
    }

    @Override
    public void onPageSelected(int position)
    {
        Log.d(TAG,"onPageSelected...");
    }
    @Override
    public void onPageScrollStateChanged(int status)
    {
        Log.d(TAG,"onPageScrollStateChanged..." + status + " item = " + mPager.getCurrentItem());
    }
    // ViewPager.OnPageChangeListener

    @Override
    public void willSelectSegmentIndex(int index) {
        // A segment tap moves the pager, which in turn triggers onPageScrolled.
        mAlbumActionBar.setSegmentIndex(index);
        mPager.setCurrentItem(index);

    }

    @Override
    public void willSelectAll(boolean select) {
        // Every page is told through a broadcast, and the tool view is enabled only when
        // everything is selected.
        Intent intent = new Intent();
        intent.setAction(g_albumSelectAllIntent);
        intent.putExtra("value", select);
        m_context.sendBroadcast(intent);

        mAlbumActionBar.setSelectAll(select);
        mToolview.setEnabled(select);
    }

    /**************************************** Callback End *****************************************/

    public LuAlbumFragment getCurrentAlbumFragment() {
        // The pager position indexes mFragmentList directly, which is valid only while the order
        // set in onCreateView holds.
        int index = mPager.getCurrentItem();
        LuAlbumFragment fragment = mFragmentList.get(index);
        return fragment;
    }




    //////////////////////////////////////////////////////////////
    private BubbleDialog mBubbleDialog;
    /**
     * Both filter menus share mBubbleDialog; whichever menu was built last is the one shown and
     * dismissed.
     */
    private TextView mDevidTextview;
    private TextView mDateTextview;

    /**
     * Builds a fresh device menu on each tap. Each row's cell id is a camera did, and its title is
     * looked up from BridgeService when the row is bound.
     */
    private boolean initBubbleDialog(View anchorView) {
        List<CameraParamsBean> cameraParamsList = BridgeService.mSelf.getCameraList();

        // no camera
        if (cameraParamsList.size() == 0) {
            return false;
        }

        // add sel item

        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_device_sel, null);
        ListView listView = (ListView) layout.findViewById(R.id.device_sel_lv);

        final List<LuSettingItem> itemList = new ArrayList<LuSettingItem>();
        for (CameraParamsBean cameraParams : cameraParamsList) {
            LuSettingItem item = new LuSettingItem(0, cameraParams.did, true);
            itemList.add(item);
        }

        LuSettingAdapter cellapter = new LuSettingAdapter(getActivity());
        cellapter.setInterface(new LuSettingAdapter.LuSettingAdapterCallback() {
            @Override
            public Object createHolder(int number, View convertView) {
                LuSettingItem item = itemList.get(number);
                if (item.celltype == 0) {
                    LuGeneralItemViewHolde viewHolder = new LuGeneralItemViewHolde(convertView);
                    LuUtil.setMargins(viewHolder.bottomLine, 0, 0, 0, 0);
                    return viewHolder;
                }

                return null;
            }

            @Override
            public void updateHolder(int number, Object holder) {
                if (holder == null) return;

                LuSettingItem item = itemList.get(number);
                if (item == null) return;

                LuGeneralItemViewHolde viewHolder = (LuGeneralItemViewHolde) holder;
                viewHolder.detailTextView.setText("");
                viewHolder.showBottomLint(item.bHasBottomLine);

                if (item.cellid.equals("alldevicessscellid")) {
                    viewHolder.titleTextView.setText(getString(R.string.filter_all_device));
                } else {
                    CameraParamsBean camera = BridgeService.mSelf.getCamera(item.cellid);
                    viewHolder.titleTextView.setText(camera.getName());
                }
            }
        });
        listView.setAdapter(cellapter);
        cellapter.setDataList(itemList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String cellid = itemList.get(position).cellid;
                // Picking a camera makes it the current device, saves its id for the next onStart,
                // renames the label, and reloads every page for that device.
                if (!cellid.equals("alldevicessscellid")) {
                    CameraParamsBean camera = BridgeService.mSelf.getCamera(cellid);
                    if (camera != null) {
                        mDevice = camera;
                        LuDefaultSetting.setLastDevFileOperateDevid(m_context, mDevice.did);
                        mDevidTextview.setText(mDevice.getName());
                    }
                }

                mBubbleDialog.dismiss();
                reloadData();
                autoEnableEdit();
            }
        });

        // The bubble is 4/9 of the root width and 1.2 times that tall; a 1080 px root gives 480 by
        // 576 px.
        int width = (int)(mRootView.getWidth() * 4.0 / 9.0);
        int height = (int)(width * 1.2);
        mBubbleDialog = new BubbleDialog(getActivity())
                .setBubbleContentView(layout)
                .setClickedView(anchorView)
                .setPosition(BubbleDialog.Position.BOTTOM)
                .setTransParentBackground()
                .setLayout(width, height, 0)
                .calBar(true);
        return true;
    }

    /**
     * Builds the date menu from the current page's date list, with "all dates" as the first row,
     * so the choices depend on the visible page.
     */
    private boolean initFilteDateBubbleDialog(View anchorView) {
        LuAlbumFragment albumfragment = getCurrentAlbumFragment();
        final List<String> filterDateList = albumfragment.mDateList;

        // no date
        if (filterDateList.size() == 0) {
            // With no dates on the current page no menu is shown.
            return false;
        }

        // add sel item

        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_device_sel, null);
        ListView listView = (ListView) layout.findViewById(R.id.device_sel_lv);

        final List<String> dataList = new ArrayList<String>();
        dataList.add(getString(R.string.filter_all_date));
        if (filterDateList.size() > 0) {
            dataList.addAll(filterDateList);
        }

        final List<LuSettingItem> itemList = new ArrayList<LuSettingItem>();
        for (String date : dataList) {
            LuSettingItem item = new LuSettingItem(0, date, true);
            itemList.add(item);
        }

        LuSettingAdapter cellapter = new LuSettingAdapter(getActivity());
        cellapter.setInterface(new LuSettingAdapter.LuSettingAdapterCallback() {
            @Override
            public Object createHolder(int number, View convertView) {
                LuSettingItem item = itemList.get(number);
                if (item.celltype == 0) {
                    LuGeneralItemViewHolde viewHolder = new LuGeneralItemViewHolde(convertView);
                    LuUtil.setMargins(viewHolder.bottomLine, 0, 0, 0, 0);
                    return viewHolder;
                }

                return null;
            }

            @Override
            public void updateHolder(int number, Object holder) {
                if (holder == null) return;

                LuSettingItem item = itemList.get(number);
                if (item == null) return;

                String date = dataList.get(number);

                LuGeneralItemViewHolde viewHolder = (LuGeneralItemViewHolde) holder;
                viewHolder.detailTextView.setText("");
                viewHolder.showBottomLint(item.bHasBottomLine);
                viewHolder.titleTextView.setText(date);
            }
        });
        listView.setAdapter(cellapter);
        cellapter.setDataList(itemList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String date = dataList.get(position);

                mDateTextview.setText(date);
                for (LuAlbumFragment fragment : mFragmentList) {
                    // Row 0 ("all dates") clears the filter with null; any other row sets that
                    // date string. The filter is applied to every page, not only the visible one.
                    fragment.mFilterDate = position == 0 ? null : date;
                }

                mBubbleDialog.dismiss();
                reloadData();
                autoEnableEdit();
            }
        });

        int width = (int)(mRootView.getWidth() * 4.0 / 9.0);
        int height = (int)(width * 1.2);
        mBubbleDialog = new BubbleDialog(getActivity())
                .setBubbleContentView(layout)
                .setClickedView(anchorView)
                .setPosition(BubbleDialog.Position.BOTTOM)
                .setTransParentBackground()
                .setLayout(width, height, 0)
                .calBar(true);
        return true;
    }

}
