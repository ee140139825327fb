/*
 * Shows a non-cancelable dialog for an app or firmware update and, for app updates, downloads the
 * APK and hands it to the system package installer. Builder.create inflates the layout, keeps its
 * views in Builder fields and sets the first step. setUpdateStep then swaps the visible views and
 * texts, and records the step in mUpdateStep, which the confirm button reads to choose between
 * starting a download and launching the install. The download runs through OkHttp off the UI
 * thread and reports progress, success or failure only as messages to mUIHandler, which applies
 * them to the views. create must run before any step change, since every step touches the views it
 * binds.
 */
package object.p2pipcam.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.dorsavik.s680.R;
import com.noober.background.drawable.DrawableCreator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import object.p2pipcam.utils.LuUtil;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog whose own code only sets window gravity; its layout, texts and button behaviour are all
 * supplied by Builder.create.
 */
public class LuUpdateDialog extends Dialog {
    private static final String TAG = "LuUpdateDialog";

    /**
     * Update kinds passed to the Builder; create picks the app or firmware branch from these, and
     * any other value leaves the title unset and calls no step.
     */
    public static final int LuUpdateDialogType_firmware = 1;
    public static final int LuUpdateDialogType_app = 2;

    /**
     * Step codes kept in mUpdateStep; the confirm button acts only in the confirm and downloaded
     * steps.
     */
    private static final int LuUpgradeStep_tip = 0;
    private static final int LuUpgradeStep_confirm = 1;
    private static final int LuUpgradeStep_downloading = 2;
    private static final int LuUpgradeStep_updating = 3;
    private static final int LuUpgradeStep_updated = 4;
    private static final int LuUpgradeStep_failed = 5;
    private static final int LuUpgradeStep_downloaded = 6;

    /**
     * Right gravity here is later replaced when create calls window.setGravity(Gravity.CENTER).
     */
    public LuUpdateDialog(@NonNull Context context) {
        super(context);
        getWindow().getAttributes().gravity = Gravity.RIGHT;
    }

    public LuUpdateDialog(@NonNull Context context, int themeResId) {
        super(context,themeResId);
        getWindow().getAttributes().gravity = Gravity.RIGHT;
    }

    public static class Builder {
        /**
         * Message codes for mUIHandler, so the download thread can ask for view changes that must
         * happen on the handler's thread.
         */
        private static final int g_download_packet_failed_msg = 1;
        private static final int g_dismiss_msg = 2;
        private static final int g_update_progress_msg = 3;
        private static final int g_download_succeed_msg = 4;

        private Context m_context;
        /**
         * Update description read by key: "ver", "downloadurl", "desc_cn" and "desc_en".
         */
        private JSONObject mUpdateInfo;
        /**
         * File name of the APK inside the cache root, built in create from the version and reused
         * for both the existence check and the download target.
         */
        private String mAppPacketName = null;

        public int mUpdateType = LuUpdateDialogType_app;
        private int mUpdateStep = LuUpgradeStep_tip;
        TextView detailTextview = null;
        TextView tipTextView = null;
        ProgressBar mProgressBar = null;
        LinearLayout mProgressLayout = null;
        Button mCancelButton = null;
        Button mConfirmButton = null;
        LinearLayout mToolLayout = null;
        LuUpdateDialog  mDialog = null;

        /**
         * The no-argument Handler binds to the Looper of the thread that constructs the Builder,
         * so view updates from the download callbacks run there instead of on the OkHttp thread.
         */
        Handler mUIHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what)
                {
                    case g_update_progress_msg:
                    {
                        // arg1 carries a percent from 0 to 100 computed in onResponse.
                        int value = msg.arg1;
                        mProgressBar.setProgress(value);
                    }

                        break;

                    // Posted 1500 ms after the failed or updated step so the final message stays
                    // readable before the dialog closes.
                    case g_dismiss_msg:

                        mDialog.dismiss();
                        mDialog = null;

                        break;
                    case g_download_succeed_msg:
                        // Download finished and the file renamed, so the dialog switches to
                        // offering the install.
                        setUpdateStep(LuUpgradeStep_downloaded);

                        break;
                    case g_download_packet_failed_msg:

                        setUpdateStep(LuUpgradeStep_failed);

                        break;

                }
            }
        };
        public Builder(Context context)
        {
            m_context = context;
        }

        public Builder(Context context,JSONObject updateInfo,int updateType)
        {
            m_context =  context;

            mUpdateInfo = updateInfo;
            mUpdateType = updateType;
        }

        public Builder setContentView(View v)
        {
            return this;
        }

        /**
         * Builds the dialog and fills in texts for the chosen update type. It must run before the
         * confirm button or any message can call setUpdateStep, because that method uses the view
         * fields assigned here.
         */
        public LuUpdateDialog create()
        {
            LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            mDialog = new LuUpdateDialog(m_context, R.style.MyDialogStyle);
            View layout = inflater.inflate(R.layout.lu_app_update_view, null);

            TextView titleTextView = layout.findViewById(R.id.title_textview);
            detailTextview = layout.findViewById(R.id.detail_textview);
            tipTextView = layout.findViewById(R.id.tip_textview);
            mProgressLayout = layout.findViewById(R.id.update_progress_layout);
            mCancelButton = layout.findViewById(R.id.cancel_button);
            mConfirmButton = layout.findViewById(R.id.confirm_button);
            mToolLayout = layout.findViewById(R.id.tool_layout);
            mProgressBar = layout.findViewById(R.id.progressbar);

            if(mUpdateType == LuUpdateDialogType_app)
            {
                try {
                    String newVersion = mUpdateInfo.getString("ver");

                    titleTextView.setText(m_context.getString(R.string.global_update_title) +": "+newVersion);

                    // For example, a "ver" of "2.1.0" gives the file name "S680_2.1.0.apk".
                    mAppPacketName = String.format("S680_%s.apk",newVersion);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // App updates skip the tip step and open straight on the release notes with an
                // update button.
                setUpdateStep(LuUpgradeStep_confirm);
            } else if(mUpdateType == LuUpdateDialogType_firmware)
            {
                titleTextView.setText(m_context.getString(R.string.others_check_update));

                setUpdateStep(LuUpgradeStep_tip);
            }

            // One dimension gives the corner radius of both the title background and the whole
            // layout, so their rounding matches.
            float corner_size = m_context.getResources().getDimension(R.dimen.general_margin_8);

            titleTextView.setBackground(new DrawableCreator.Builder()
                    .setCornersRadius(0, 0, corner_size, corner_size)
                    .setSolidColor(ContextCompat.getColor(m_context, R.color.custom_bg_color))
                    .build());

            mCancelButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {

                    // mDialog is cleared after dismissing so later messages do not reach a closed
                    // dialog through this Builder.
                    mDialog.dismiss();
                    mDialog = null;
                }
            });

            // Behaviour depends on mUpdateStep: in confirm it reuses or downloads the packet, in
            // downloaded it starts the install; other steps ignore the click.
            mConfirmButton.setOnClickListener(new View.OnClickListener(){
                public void onClick(View view)
                {
                    if(mUpdateStep == LuUpgradeStep_confirm)
                    {
                        String packetPath = LuUtil.getCacheRootPath()+"/"+mAppPacketName;

                        File file = new File(packetPath);

                        // Only the final name is checked; a download writes to a ".tmp" name first
                        // and renames on completion, so a file here is a whole packet and is
                        // installed without downloading again.
                        if(file.exists())
                        {
                            setUpdateStep(LuUpgradeStep_downloaded);
                        } else{
                            // The step is switched before the request starts so the progress bar
                            // is visible and reset to 0 before the first progress message arrives.
                            setUpdateStep(LuUpgradeStep_downloading);

                            try {
                                String downloadurl = mUpdateInfo.getString("downloadurl");

                                doDownloadAppPacket(downloadurl,mAppPacketName);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    } else if(mUpdateStep == LuUpgradeStep_downloaded)
                    {
                        String pathString = LuUtil.getCacheRootPath()+"/"+mAppPacketName;
                        // The file path is turned into a URI by LuUtil, which the installer
                        // activity then reads.
                        Uri uriPath = LuUtil.getFileUriForPath(m_context,pathString);

                        Log.d(TAG,"uri is "+uriPath);
                        File apkFile = new File(LuUtil.getCacheRootPath(),mAppPacketName);


                        Intent ii = new Intent(Intent.ACTION_VIEW);
                        // NEW_TASK lets startActivity work from a Context that may not be an
                        // Activity.
                        ii.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Grants the installer read access to the URI it is handed, which it needs
                        // to open a content URI from this app.
                        ii.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        ii.setDataAndType(uriPath, "application/vnd.android.package-archive");

                        m_context.startActivity(ii);

                        mDialog.dismiss();
                        mDialog = null;
                    }
                }
            });

            layout.setBackground(new DrawableCreator.Builder()
                    .setCornersRadius(corner_size)
                    .setSolidColor(Color.parseColor("#FFFFFFFF"))
                    .build());

            int marginSize = (int)m_context.getResources().getDimension(R.dimen.general_margin_20);
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, with equal start and end
            // margins from general_margin_20.
            ViewGroup.MarginLayoutParams params=new ViewGroup.MarginLayoutParams(-1,-2);
            params.setMarginEnd(marginSize);
            params.setMarginStart(marginSize);
            mDialog.setContentView(layout,params);
            // The dialog cannot be dismissed by touch or back; it closes only through the cancel
            // button, the install launch or the delayed dismiss message.
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setCancelable(false);

            Window window = mDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            // Window size wraps the content and the gravity is centred, overriding the right
            // gravity the constructors set.
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;

            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setGravity(Gravity.CENTER);
            window.setAttributes(lp);

            return mDialog;
        }

        /**
         * Stores the step and sets the texts, visibility of the detail, progress and button areas,
         * and the confirm button label for it. Failed and updated also schedule a dismiss after
         * 1500 ms.
         */
        private  void setUpdateStep(int updateStep)
        {
            mUpdateStep = updateStep;

            switch (updateStep)
            {
                case LuUpgradeStep_tip:
                {
                    detailTextview.setText("发现新的固件版本 ，是否立即更新？");
                    detailTextview.setVisibility(View.VISIBLE);
                    mProgressLayout.setVisibility(View.GONE);
                    mConfirmButton.setText(R.string.global_update_now);
                }
                break;
                case LuUpgradeStep_confirm:
                {
                    if(mUpdateType == LuUpdateDialogType_app)
                    {
                        try {
                            String updateDetail = "";
                            // A default locale language of "zh" shows "desc_cn"; every other
                            // language falls back to "desc_en".
                            if(Locale.getDefault().getLanguage().equals("zh"))
                            {
                                updateDetail  = mUpdateInfo.getString("desc_cn");
                            } else{
                                updateDetail  = mUpdateInfo.getString("desc_en");
                            }

                            detailTextview.setText(updateDetail);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        detailTextview.setVisibility(View.VISIBLE);
                        mProgressLayout.setVisibility(View.GONE);
                        mConfirmButton.setText(R.string.global_update_now);
                    } else if(mUpdateType == LuUpdateDialogType_firmware)
                    {
                        detailTextview.setText("在升级过程大概需要3分钟，请保持供电和网络正常，否则会造成设备无法使用，是否继续？");
                        detailTextview.setVisibility(View.VISIBLE);
                        mProgressLayout.setVisibility(View.GONE);
                        mConfirmButton.setText("确定");

                    }

                }
                break;
                case LuUpgradeStep_downloading:
                {
                    // Hiding the button row during download leaves no way to cancel or click
                    // confirm again until a result message arrives.
                    mToolLayout.setVisibility(View.GONE);
                    detailTextview.setVisibility(View.GONE);

                    mProgressLayout.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(0);

                    tipTextView.setVisibility(View.VISIBLE);
                    if(mUpdateType == LuUpdateDialogType_app)
                    {
                        tipTextView.setText(R.string.global_downloading_apk_tip);
                    } else if(mUpdateType == LuUpdateDialogType_firmware)
                    {
                        tipTextView.setText("正在下载固件，请不要断开电源...");
                    }
                }
                break;
                case LuUpgradeStep_downloaded:
                {
                    mToolLayout.setVisibility(View.VISIBLE);
                    detailTextview.setText(R.string.global_downloaded_apk_tip);
                    detailTextview.setVisibility(View.VISIBLE);
                    mProgressLayout.setVisibility(View.GONE);

                    mConfirmButton.setText(R.string.global_install_now);
                }
                break;

                case LuUpgradeStep_failed:
                {
                    detailTextview.setText(R.string.global_download_apk_failed_tip);
                    detailTextview.setVisibility(View.VISIBLE);
                    mProgressLayout.setVisibility(View.GONE);
                    // Buttons are hidden, so the delayed dismiss message below is what closes the
                    // dialog.
                    mToolLayout.setVisibility(View.GONE);

                    mUIHandler.sendEmptyMessageDelayed(g_dismiss_msg,1500);
                }
                break;

                case LuUpgradeStep_updating:
                {
                    mToolLayout.setVisibility(View.GONE);
                    detailTextview.setVisibility(View.GONE);

                    mProgressLayout.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(0);

                    tipTextView.setVisibility(View.VISIBLE);

                    tipTextView.setText("正在升级设备，请不要断开电源...");
                }
                break;

                case LuUpgradeStep_updated:
                {
                    detailTextview.setText("升级完成");
                    detailTextview.setVisibility(View.VISIBLE);
                    mProgressLayout.setVisibility(View.GONE);
                    mToolLayout.setVisibility(View.GONE);

                    mUIHandler.sendEmptyMessageDelayed(g_dismiss_msg,1500);
                }
                break;
            }
        }

        /**
         * Starts a request that writes the body to the packet name plus ".tmp" under the cache
         * root, posting progress per chunk, then renames it and posts success; any early return or
         * exception posts the failure message instead.
         */
        private void doDownloadAppPacket(String downloadUrl,String appPacketPath) {
            new Thread() {
                @Override
                public void run() {

                    String tmppath = appPacketPath + ".tmp";
                    OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
                    // Connect and read timeouts are each 5 seconds; a stall longer than that
                    // between reads fails the download.
                    httpClientBuilder.connectTimeout(5 * 1, TimeUnit.SECONDS);
                    httpClientBuilder.readTimeout(5 * 1, TimeUnit.SECONDS);

                    OkHttpClient client = httpClientBuilder.build();

                    Request request = new Request.Builder()
                            .url(downloadUrl)
                            .build();

                    Call call = client.newCall(request);
                    // enqueue runs the callbacks on OkHttp's own threads, so each result is sent
                    // to mUIHandler rather than touching views.
                    call.enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            mUIHandler.sendEmptyMessage(g_download_packet_failed_msg);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            byte[] buf = new byte[8192];
                            int len = 0;

                            BufferedInputStream bis = null;
                            FileOutputStream output = null;
                            ResponseBody body = null;

                            long total = 0;
                            long currentLen = 0;
                            try {
                                body = response.body();
                                // A cancelled call or a non-2xx status is reported as failure
                                // without writing a file.
                                if (call.isCanceled()) {
                                    mUIHandler.sendEmptyMessage(g_download_packet_failed_msg);

                                    return;
                                }

                                if( !response.isSuccessful())
                                {
                                    mUIHandler.sendEmptyMessage(g_download_packet_failed_msg);
                                    return;
                                }

                                // contentLength is -1 when the server sends no length, which keeps
                                // the progress at 0 below.
                                total = body.contentLength();

                                bis = new BufferedInputStream(body.byteStream());
                                File file = new File(LuUtil.getCacheRootPath(), tmppath);
                                // A leftover temporary file from an earlier attempt is removed
                                // before writing.
                                if (file.exists()) {
                                    file.delete();
                                }
                                output = new FileOutputStream(file);

                                while ((len = bis.read(buf)) != -1) {

                                    Log.i("HttpUtils", "did read len: " + len);

                                    output.write(buf, 0, len);
                                    output.flush();

                                    currentLen += len;

                                    // The multiplication is done in long, so large files do not
                                    // overflow; for example 250,000 of 1,000,000 bytes gives
                                    // 25,000,000 / 1,000,000 = 25.
                                    int progress = total > 0 ? (int) (currentLen * 100 / total) : 0;

                                    Message msg = new Message();
                                    msg.what = g_update_progress_msg;
                                    msg.arg1 = progress;

                                    mUIHandler.sendMessage(msg);

                                    Log.i("HttpUtils", "update progress: " + progress);
                                }

                                //修改文件后缀名
                                File downloadFile = new File(LuUtil.getCacheRootPath(), appPacketPath);
                                // Renaming only after the whole body is written is what lets the
                                // confirm button treat an existing final file as complete.
                                file.renameTo(downloadFile);
                                mUIHandler.sendEmptyMessage(g_download_succeed_msg);

                            } catch (Exception e) {
                                Log.e("HttpUtils", "download exception: " + e.toString());
                                mUIHandler.sendEmptyMessage(g_download_packet_failed_msg);
                            } finally {
                                // Closes the body, the input stream and the file on every path; an
                                // IOException thrown by these closes leaves onResponse, which
                                // declares it.
                                if (body != null) {
                                    body.close();
                                }
                                if (bis != null) {
                                    bis.close();
                                }
                                if (output != null) {
                                    output.close();
                                }
                            }

                        }
                    });
                }
            }.start();
        }
    }
}
