/*
 * Lists cameras found by a timed LAN search and offers other ways to add a device. onCreate builds
 * a cancellable progress dialog and calls startSearch, which hands this activity to BridgeService
 * as the SearchResultHandler and schedules updateThread to end the search after SEARCH_TIME. Each
 * setSearchResultData call stores the result in the adapter and posts a message so
 * updateListHandler refreshes the list. Tapping a row adds that camera through BridgeService in an
 * AsyncTask. Child screens are started with request code 201, and an "exit" extra coming back from
 * one closes this screen too, passing the same result up.
 */
package com.dorsavik.s680;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import fenzhi.nativecaller.NativeCaller;

import object.p2pipcam.adapter.SearchListAdapter;
import object.p2pipcam.bean.SearchResultHandler;
import object.p2pipcam.dialog.LuDialog;

public class AddDeviceSelectionActivity extends BaseActivity implements View.OnClickListener, SearchResultHandler {

    private static final String TAG = "AddDevSelectionActivity";
    /**
     * Length of the search window in milliseconds; updateThread runs this long after startSearch
     * and stops the native search.
     */
    private static final int SEARCH_TIME = 3000;

    private ImageButton back;

    private ProgressDialog progressdlg;

    /**
     * Only reset, in the empty-result branch of updateListHandler.
     */
    private boolean isSearched = false;
    /**
     * Stops startSearch from starting a second search and tells onClick whether a running search
     * must be stopped before leaving.
     */
    private boolean isSearching = false;

    private SearchListAdapter listAdapter = null;
    private View add_device_in_network_lay, add_device_by_scan_lay, add_device_and_config_wifi_lay, add_voice_qrcode_config_lay, add_4g_dev_lay;
    private ListView dev_listview;
    private BridgeService mBridgeService;

    WifiManager mWifiManager;

    /**
     * Takes whatever BridgeService.mSelf holds when the activity object is created; later calls
     * through mBridgeService use that reference, while the row-click code also reads
     * BridgeService.mSelf directly.
     */
    public AddDeviceSelectionActivity() {
        mBridgeService = BridgeService.mSelf;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_device_selection);

        progressdlg = new ProgressDialog(this);
        progressdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressdlg.setMessage(getString(R.string.searching_tip));
        progressdlg.setCancelable(false);
        // The cancel button stops the native search and drops the pending updateThread, so the
        // timer cannot later dismiss the dialog or post a refresh for a search the user already
        // ended.
        progressdlg.setButton(ProgressDialog.BUTTON_NEGATIVE,
                getResources().getString(R.string.operation_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                isSearching = false;
                                NativeCaller.IPCNetStopSearchDevice();
                                progressdlg.dismiss();
                                updateListHandler.removeCallbacks(updateThread);
                            }
                        }).start();
                    }
                });

        listAdapter = new SearchListAdapter(this);

        initView();
        initListener();

        dev_listview.setAdapter(listAdapter);

        // The search starts only after the adapter is attached, because results are written
        // straight into listAdapter.
        startSearch();

        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private void initListener() {
        back.setOnClickListener(this);
        add_device_in_network_lay.setOnClickListener(this);
        add_device_by_scan_lay.setOnClickListener(this);
        add_device_and_config_wifi_lay.setOnClickListener(this);
        add_voice_qrcode_config_lay.setOnClickListener(this);
        add_4g_dev_lay.setOnClickListener(this);
        dev_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemContent can return null for a position with no entry; the tap is then
                // ignored.
                SearchListAdapter.SearchDevItem item = listAdapter.getItemContent(position);
                if (item == null)
                    return;
                final String strName = item.name;
                final String strDID = item.uuid;
                // A device the service already holds is rejected before any network work.
                if (BridgeService.mSelf.getCamera(strDID) != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.device_exist), Toast.LENGTH_SHORT).show();
                    return;
                }
                new AsyncTask<Void, Void, Integer>() {

                    boolean bShowLoading = false;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // The loading overlay appears only when the service reports a user status
                        // of true; bShowLoading remembers this so onPostExecute closes only what
                        // it opened.
                        if (BridgeService.mSelf.getUserStatus()) {
                            bShowLoading = true;
                            LuDialog.getInstance().showLoading(m_context, null);
                        }
                    }

                    @Override
                    protected Integer doInBackground(Void... params) {
                        // Runs off the UI thread; the returned integer is a status code, and only
                        // 200 is treated as success.
                        return mBridgeService.addCamera(strName, strDID, "admin", "admin");
                    }

                    @Override
                    protected void onPostExecute(Integer add_result) {
                        super.onPostExecute(add_result);
                        if (bShowLoading) {
                            LuDialog.getInstance().close();
                        }
                        // On 200 the new camera id goes back to the caller under "cameraid" with
                        // result 201; any other code is appended to the failure toast, so a code
                        // of -1 shows the failed text followed by -1.
                        if (add_result == 200) {
                            Toast.makeText(
                                    AddDeviceSelectionActivity.this,
                                    AddDeviceSelectionActivity.this.getResources().getString(
                                            R.string.add_camera_succeed), Toast.LENGTH_LONG).show();
                            Intent intent = new Intent();
                            intent.putExtra("cameraid", strDID);
                            AddDeviceSelectionActivity.this.setResult(201, intent);
                            AddDeviceSelectionActivity.this.finish();
                        } else {
                            Toast.makeText(
                                    AddDeviceSelectionActivity.this,
                                    AddDeviceSelectionActivity.this.getResources().getString(R.string.add_camera_failed)
                                            + add_result, Toast.LENGTH_SHORT).show();
                        }
                    }
                }.execute();
            }
        });
    }

    private void initView() {
        back = (ImageButton) findViewById(R.id.back);
        add_device_in_network_lay = findViewById(R.id.add_device_in_network_lay);
        add_device_by_scan_lay = findViewById(R.id.add_device_by_scan_lay);
        add_device_and_config_wifi_lay = findViewById(R.id.add_device_and_config_wifi_by_ap_lay);
        add_voice_qrcode_config_lay = findViewById(R.id.add_voice_qrcode_config_lay);
        add_4g_dev_lay = findViewById(R.id.add_4g_dev_lay);
        dev_listview = (ListView) findViewById(R.id.dev_listview);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // Back also reports 201, but with no data, so the caller gets no camera id.
                setResult(201);
                finish();
                break;
            case R.id.add_device_by_scan_lay:
                Intent add_device_by_scan = new Intent(this, AddDeviceActivity.class);
                // The option value 5 is passed on to AddDeviceActivity.
                add_device_by_scan.putExtra("camera_option", 5);
                startActivityForResult(add_device_by_scan, 201);
                break;
            case R.id.add_4g_dev_lay:
            case R.id.add_voice_qrcode_config_lay:
            case R.id.add_device_in_network_lay:
            case R.id.add_device_and_config_wifi_by_ap_lay: {
                // These four layouts share one flow: the search is stopped first so it does not
                // keep running behind the next screen, and the clicked view id is forwarded as
                // "add_device_action" so the next screen can tell which option was picked.
                if (isSearching) {
                    isSearching = false;
                    mBridgeService.stopSearch();
                }

                Intent intent = new Intent(this, AddDeviceNoticeSupplyPowerActivity.class);
                intent.putExtra("add_device_action", v.getId());
                startActivityForResult(intent, 201);
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "requestCode:" + requestCode + " resultCode:" + resultCode);
        // Only results from screens started here with 201 are checked; a child that returns "exit"
        // true makes this screen finish with the same intent, so the close passes down the chain
        // of screens. With null data, bExit stays false and the screen stays open.
        if (requestCode == 201) {
            boolean bExit = false;
            if (data != null)
                bExit = data.getBooleanExtra("exit", false);
            if (bExit) {
                setResult(201, data);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the flag and the pending timer before stopping the search keeps updateThread
        // from touching the dialog after the activity is gone.
        isSearching = false;
        updateListHandler.removeCallbacks(updateThread);
        mBridgeService.stopSearch();
        super.onDestroy();
    }

    private void startSearch() {
        // The list is cleared even when a search is already running; the flag check only prevents
        // starting the native search twice.
        listAdapter.ClearAll();
        listAdapter.notifyDataSetChanged();
        if (isSearching == false) {
            isSearching = true;
            progressdlg.show();
            // The timer is posted before the search starts, so a search that reports nothing still
            // ends after SEARCH_TIME.
            updateListHandler.postDelayed(updateThread, SEARCH_TIME);
            mBridgeService.startSearch(AddDeviceSelectionActivity.this);
        }
    }

    @Override
    public void setSearchResultData(int cameraIndex, String strName, String strMac, String strDeviceID, String strIpAddr, int port,
                                    int nDeviceType) {
        Log.d(TAG, "SearchResult:" + strDeviceID + " dev:" + nDeviceType);
        // bExist marks cameras the service already holds, so the adapter can show them as added.
        boolean bExist = false;
        if (mBridgeService != null && mBridgeService.getCamera(strDeviceID) != null) {
            bExist = true;
        }
        // When AddCamera returns false the entry was not accepted and no refresh is posted.
        if (!listAdapter.AddCamera(strName, strMac, strDeviceID, nDeviceType, bExist))
            return;
        // The refresh goes through the handler so notifyDataSetChanged runs on the thread that
        // created updateListHandler, not on the caller's thread.
        Message message = updateListHandler.obtainMessage();
        message.what = 1;
        updateListHandler.sendMessage(message);
    }


    /**
     * Timer body for the end of the search window: stops the native search, hides the dialog and
     * requests a final refresh, which is where the no-results toast can appear.
     */
    Runnable updateThread = new Runnable() {
        @Override
        public void run() {
            NativeCaller.IPCNetStopSearchDevice();
            progressdlg.dismiss();
            Message message = updateListHandler.obtainMessage();
            message.what = 1;
            updateListHandler.sendMessage(message);
        }
    };

    Handler updateListHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Message 1 is the only kind handled; both new results and the end of the search send
            // it, and a count of zero shows the no-results toast.
            if (msg.what == 1) {
                listAdapter.notifyDataSetChanged();
                if (listAdapter.getCount() <= 0) {
                    Toast.makeText(AddDeviceSelectionActivity.this,
                            getResources().getString(R.string.add_search_no), Toast.LENGTH_LONG).show();
                    isSearched = false;
                }
            }
        }
    };
}
