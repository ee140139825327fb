/*
 * Static helpers for a camera app, with no instances and only static fields as shared state. The
 * path helpers all build on getCacheRootPath, which resolves the app's external "S680" files
 * directory and creates it if needed. The credential getters return fixed strings only when
 * g_current_oem equals g_oem_s680. The dialog builders share one status-bar tinting setup and
 * report taps through the two nested callback interfaces. The share and play helpers turn file
 * paths into URIs through getFileUriForPath before starting system intents.
 */
package object.p2pipcam.utils;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.dorsavik.s680.DemoApplication;
import com.dorsavik.s680.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

public class LuUtil {

    private static final String TAG = "LuUtil";

    public static String mUMengPushToken;
    public static String mFCMPushToken;
    public static boolean isLogcatMode = false;

    /**
     * Both start at 1, so every credential getter's equality check passes and returns its
     * non-empty string; changing either value makes those getters return "".
     */
    public static int g_current_oem = 1;
    public static int g_oem_s680 = 1;

    // 获取缓存根目录
    public static String getCacheRootPath()
    {
        // getExternalFilesDir can return null when shared storage is unavailable, and
        // getAbsolutePath would then throw; the trailing "/" lets callers append names directly.
        String path = DemoApplication.m_context.getExternalFilesDir("S680").getAbsolutePath() + "/";

        if (g_current_oem == g_oem_s680) {
            path = DemoApplication.m_context.getExternalFilesDir("S680").getAbsolutePath() + "/";
        }

        Log.e(TAG, "getCacheRootPath: " + path);

        // Every path helper calls this, so the root directory is checked and created on each call;
        // mkdirs' result is ignored, so a failed create still returns the path.
        File dirPath = new File(path);

        if (!dirPath.exists()){
            dirPath.mkdirs();
        }

        return path;
    }

    // 获取log文件路径
    public static String getLogPath()
    {
        String path = "";
        String pathbak = getCacheRootPath();
        // The root already ends in "/", so the joined path carries a doubled separator, which File
        // tolerates; unlike the root, this LOG folder is also created here.
        path = pathbak + "/LOG/";

        File dirPath = new File(path);
        if (!dirPath.exists()){
            dirPath.mkdirs();
        }

        return path;
    }

    // 获取拍照图片存放目录
    public static String getCachePictureDir()
    {
        // Only the root directory is created by this call; the "pic" subfolder itself is not made
        // here, so callers must create it before writing into it.
        return getCacheRootPath() + "pic/";
    }

    // 获取缩略图存放目录
    public static String getThumbDir()
    {
        return getCacheRootPath() + "thumbnail/";
    }

    /**
     * The name is appended verbatim with a trailing "/", so for example "rec" gives "<root>rec/";
     * no directory is created for it.
     */
    public static String getDirWithName(String name)
    {
        return getCacheRootPath() + name + "/";
    }

    /**
     * Each of these credential getters follows the same pattern: start from "" and return the
     * fixed string only when the OEM check matches.
     */
    public static String getUMengAPPKey() {
        String szUMengAPPKey = "";

        if (g_current_oem == g_oem_s680) {
            szUMengAPPKey = "YOUR_UMENG_APP_KEY";
        }

        return szUMengAPPKey;
    }

    public static String getUMengMessageSecret() {
        String szUMengMessageSecret = "";

        if (g_current_oem == g_oem_s680) {
            szUMengMessageSecret = "YOUR_UMENG_MESSAGE_SECRET";
        }

        return szUMengMessageSecret;
    }

    public static String getUMengMasterSecret() {
        String szUMengMasterSecret = "";

        if (g_current_oem == g_oem_s680) {
            szUMengMasterSecret = "YOUR_UMENG_MASTER_SECRET";
        }

        return szUMengMasterSecret;
    }

    public static String getXiaomiAppID() {
        String szXiaomiAppID = "";

        if (g_current_oem == g_oem_s680) {
            szXiaomiAppID = "YOUR_XIAOMI_APP_ID";
        }

        return szXiaomiAppID;
    }

    public static String getXiaomiKey() {
        String szXiaomiKey = "";

        if (g_current_oem == g_oem_s680) {
            szXiaomiKey = "YOUR_XIAOMI_APP_KEY";
        }

        return szXiaomiKey;
    }

    public static String getHuaweiAppID() {
        String szHuaweiAppID = "";

        if (g_current_oem == g_oem_s680) {
            szHuaweiAppID = "YOUR_HUAWEI_APP_ID";
        }

        return szHuaweiAppID;
    }

    public static String getOPPOAppKey() {
        String szAppKey = "";

        if (g_current_oem == g_oem_s680) {
            szAppKey = "YOUR_OPPO_APP_KEY";
        }

        return szAppKey;
    }

    public static String getOPPOAppSecret() {
        String szAppSecret = "";

        if (g_current_oem == g_oem_s680) {
            szAppSecret = "YOUR_OPPO_APP_SECRET";
        }

        return szAppSecret;
    }

    public static String getMeizuAPPID() {
        String szMeizuAPPID = "";

        if (g_current_oem == g_oem_s680) {
            szMeizuAPPID = "YOUR_MEIZU_APP_ID";
        }

        return szMeizuAPPID;
    }

    public static String getMeizuAPPKey() {
        String szMeizuAPPKey = "";

        if (g_current_oem == g_oem_s680) {
            szMeizuAPPKey = "YOUR_MEIZU_APP_KEY";
        }

        return szMeizuAPPKey;
    }

    public static String getFCMSecretKey() {
        String szFCMSecretKey = "";

        if (g_current_oem == g_oem_s680) {
            szFCMSecretKey = "YOUR_FCM_SERVER_KEY";
        }

        return szFCMSecretKey;
    }

    /**
     * Returns true unconditionally, so callers branching on it always take the true path.
     */
    public static boolean isCheckTime(){
        boolean mbool = true;
        return mbool;
    }

    /**
     * Returns silently when either argument is null, so a missing target class starts nothing and
     * raises no error.
     */
    public static void gotoActivity(Context currentActivity, Class<?> activity, Bundle bundle) {
        if (activity == null || currentActivity == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(currentActivity, activity);
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target and finishes those
        // above it, delivering the intent to onNewIntent; NEW_TASK allows launching from a
        // non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (bundle != null) {
            intent.putExtras(bundle);
        }

        currentActivity.startActivity(intent);
    }

    // 跳转到WIFI设置页面
    public static void gotoWiFiSetting(Context context) {
        // Starts the system Wi-Fi settings screen; with a non-Activity context, Android requires
        // NEW_TASK, which is not set here.
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        context.startActivity(intent);
    }

    /******************************create QRCode*****************************************************/
    public static Bitmap createQrcode(String url) {
        // Any exception from encoding or bitmap creation makes the method return null, so callers
        // must null-check the result.
        try {
            Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
            // Declaring UTF-8 lets non-ASCII content, such as Chinese text in the URL, be encoded
            // correctly.
            hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
            //生成二维矩阵,编码时指定大小,不要生成了图片以后再进行缩放,这样会模糊导致识别失败
            BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 640, 640, hst);
            //二维矩阵转为一维像素数组,也就是一直横着排了
            int[] pixels = new int[640 * 640];
            // The outer loop walks rows (i) and the inner loop walks columns (j). BitMatrix.get
            // takes (x, y), hence get(j, i); for example, row 2, column 3 lands at index 2*640+3 =
            // 1283.
            for (int i = 0; i < 640; i++) {
                for (int j = 0; j < 640; j++) {
                    if (matrix.get(j, i)) {
                        // Set modules become opaque black and unset ones opaque white, in ARGB
                        // form.
                        pixels[i * 640 + j] = 0xff000000;
                    } else {
                        pixels[i * 640 + j] = 0xffffffff;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
            // A stride of 640 matches the row length used when filling the array, so rows line up
            // one to one.
            bitmap.setPixels(pixels, 0, 640, 0, 0, 640, 640);
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Single-button callback, used by showConfirmDialog and showOnlyOKDialog; it fires only on OK.
     */
    public interface LuConfirmDialogInterface
    {
        void didClickedOK();
    }

    /**
     * Two-button callback: index 1 means the OK button and index 0 the cancel button.
     */
    public interface LuCustomDialogInterface
    {
        void didClickedIndex(int index);
    }

    public static boolean lacksPermission(Context context, String permission)
    {
        // Returns true only for PERMISSION_DENIED; any other result counts as granted.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED;
    }


    /**
     * 跳转到本应用的系统设置页面
     *
     * @param context
     */
    public static void toSelfSetting(Context context){
        // NEW_TASK is needed because the context may not be an Activity.
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // API 9 and above open the per-app details screen through a "package:" URI; the older
        // branch targets the settings class directly and passes the package name as an extra.
        if (Build.VERSION.SDK_INT >= 9) {
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= 8) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.setting.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
        }

        context.startActivity(intent);
    }

    public static void showConfirmDialog(Context context, String title, String message, LuConfirmDialogInterface callback) {
        // The translucent, no-title theme together with FLAG_TRANSLUCENT_STATUS lets the dialog
        // draw under the status bar.
        final Dialog lDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = lDialog.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ViewGroup contentView = (ViewGroup) window.getDecorView();
        View statusBarView = new View(context);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(context));
        statusBarView.setLayoutParams(lp);
        statusBarView.setBackgroundColor(context.getResources().getColor(R.color.color_top_bg));
        contentView.addView(statusBarView);

        // setContentView runs after the tint view is added to the decor; the layout must contain
        // the ok, cancel and dialog_message ids, or findViewById returns null and the setText
        // calls throw.
        lDialog.setContentView(R.layout.r_okcanceldialogprogressview);


        Button btnConfirm = (Button) lDialog.findViewById(R.id.ok);
        TextView tvTitle = (TextView) lDialog.findViewById(R.id.dialog_message);

        tvTitle.setText(message);

        btnConfirm.setText(R.string.str_ok);


        // The callback runs before dismiss, so it runs while the dialog is still showing.
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (callback != null) {
                    callback.didClickedOK();
                }
                lDialog.dismiss();
            }
        });

        Button btnCancel = (Button) lDialog.findViewById(R.id.cancel);

        // Cancel only dismisses; the callback is not told about it.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                lDialog.dismiss();
            }
        });

        lDialog.show();

    }

    /**
     * Same setup as showConfirmDialog, but both buttons take caller-supplied labels and both
     * report to the callback.
     */
    public static void showCustomConfirmDialog(Context context, String title, String message, String cancelTitle, String okTitle, LuCustomDialogInterface callback) {
        final Dialog lDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);

        lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = lDialog.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ViewGroup contentView = (ViewGroup) window.getDecorView();
        View statusBarView = new View(context);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(context));
        statusBarView.setLayoutParams(lp);
        statusBarView.setBackgroundColor(context.getResources().getColor(R.color.color_top_bg));
        contentView.addView(statusBarView);

        lDialog.setContentView(R.layout.r_okcanceldialogprogressview);


        Button btnConfirm = (Button) lDialog.findViewById(R.id.ok);
        TextView tvTitle = (TextView) lDialog.findViewById(R.id.dialog_message);
        tvTitle.setText(message);
        btnConfirm.setText(okTitle);


        // The callback receives 1 for OK, then the dialog closes.
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (callback != null) {
                    callback.didClickedIndex(1);
                }
                lDialog.dismiss();
            }
        });

        Button btnCancel = (Button) lDialog.findViewById(R.id.cancel);
        btnCancel.setText(cancelTitle);

        // The callback receives 0 for cancel, then the dialog closes.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (callback != null) {
                    callback.didClickedIndex(0);
                }
                lDialog.dismiss();
            }
        });

        lDialog.show();

    }

    /**
     * Identical to showCustomConfirmDialog except for the vertical layout; it reports the same
     * index values, 1 and 0.
     */
    public static void showCustomVerticalConfirmDialog(Context context, String title, String message, String cancelTitle, String okTitle, final LuCustomDialogInterface callback) {
        final Dialog lDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);

        lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = lDialog.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ViewGroup contentView = (ViewGroup) window.getDecorView();
        View statusBarView = new View(context);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(context));
        statusBarView.setLayoutParams(lp);
        statusBarView.setBackgroundColor(context.getResources().getColor(R.color.color_top_bg));
        contentView.addView(statusBarView);

        lDialog.setContentView(R.layout.r_okcanceldialogview_vertical);


        Button btnConfirm = (Button) lDialog.findViewById(R.id.ok);
        TextView tvTitle = (TextView) lDialog.findViewById(R.id.dialog_message);
        tvTitle.setText(message);
        btnConfirm.setText(okTitle);


        btnConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (callback != null) {
                    callback.didClickedIndex(1);
                }
                lDialog.dismiss();
            }
        });

        Button btnCancel = (Button) lDialog.findViewById(R.id.cancel);
        btnCancel.setText(cancelTitle);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (callback != null) {
                    callback.didClickedIndex(0);
                }
                lDialog.dismiss();
            }
        });

        lDialog.show();

    }

    /**
     * Single-button variant that, unlike the two-button dialogs, shows the title through
     * dialog_title.
     */
    public static void showOnlyOKDialog(Context context, String title, String message, LuConfirmDialogInterface callback) {
        final Dialog lDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = lDialog.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ViewGroup contentView = (ViewGroup) window.getDecorView();
        View statusBarView = new View(context);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(context));
        statusBarView.setLayoutParams(lp);
        statusBarView.setBackgroundColor(context.getResources().getColor(R.color.color_top_bg));
        contentView.addView(statusBarView);

        // This layout must provide dialog_title, dialog_message and ok; it needs no cancel button.
        lDialog.setContentView(R.layout.r_okdialogview);


        TextView tvTitle = (TextView) lDialog.findViewById(R.id.dialog_title);
        tvTitle.setText(title);

        Button btnConfirm = (Button) lDialog.findViewById(R.id.ok);
        TextView tvMessage = (TextView) lDialog.findViewById(R.id.dialog_message);

        tvMessage.setText(message);

        btnConfirm.setText(R.string.str_ok);


        btnConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (callback != null) {
                    callback.didClickedOK();
                }
                lDialog.dismiss();
            }
        });

        lDialog.show();

    }


    public static String getAppVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packInfo;
        String versionName = "";
        try {
            // Flag 0 asks for basic package info only; on failure the stack trace is logged and ""
            // is returned.
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static String getAppVersionCode(Context context) {
        String tmString = "";
        // Below Android P the int versionCode field is read; from P on, getLongVersionCode is
        // used. It also carries versionCodeMajor in its upper 32 bits, so on P and later the
        // string can exceed the int range.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo pi;
            try {
                pi = packageManager.getPackageInfo(context.getPackageName(), 0);
                tmString = Integer.valueOf(pi.versionCode).toString();
            } catch (Exception e) {
                e.printStackTrace();
                // Any lookup failure yields "", never null.
                tmString = "";
            }
        } else {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo pi;
            try {
                pi = packageManager.getPackageInfo(context.getPackageName(), 0);
                tmString = Long.valueOf(pi.getLongVersionCode()).toString();
            } catch (Exception e) {
                e.printStackTrace();
                tmString = "";
            }
        }

        return tmString;
    }

    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        // Looks up the platform's own status_bar_height dimension by name; if the name is not
        // found the id is 0, and getDimensionPixelOffset then throws Resources.NotFoundException.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        Log.e("TAG", resourceId + " -> " + resources.getDimensionPixelOffset(resourceId));
        // The value is read twice, once for the log and once here; getDimensionPixelOffset
        // truncates the pixel size to an int.
        return resources.getDimensionPixelOffset(resourceId);
    }

    public static Uri getImageContentUri(Context context, File file) {
        String filePath = file.getAbsolutePath();
        // Finds an existing MediaStore image row whose DATA column equals the file's absolute
        // path.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null);
        Uri uri = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int id = cursor.getInt(cursor
                        .getColumnIndex(MediaStore.MediaColumns._ID));
                Uri baseUri = Uri.parse("content://media/external/images/media");
                uri = Uri.withAppendedPath(baseUri, "" + id);
            }
            cursor.close();
        }
        // When no row exists, a new one is inserted with only the path; insert may return null,
        // and that null is what the method then returns.
        if (uri == null) {
            // 如果图片不在手机的共享图片数据库，就先把它插入。
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            uri = context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        return uri;
    }

    public static Uri getFileUriForPath(Context context, String filePath) {
        // Null or empty input returns null. The share helpers add this result to their lists
        // without checking it.
        if(context == null || filePath == null || filePath.equals("")) {
            return null;
        }

        Uri desUri = null;

        File realFile = new File(filePath);
        // 7.0 之后,必须使用 ContentProvider 来分享 URI
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority is the package name plus ".fileprovider", which must match a
            // FileProvider declared in the manifest; a file outside that provider's configured
            // paths makes getUriForFile throw IllegalArgumentException.
            desUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", realFile);

        } else {
            desUri = Uri.fromFile(realFile);

        }
        return desUri;
    }

    /**
     * targetSdkVersion >= 24 使用FileProvider 来分享
     * @param context
     * @param imageFilePaths
     * @param activityTitle
     */
    public static void shareImages(Context context, ArrayList<String> imageFilePaths, String activityTitle) {
        // Callers must pass at least one path: with an empty list the single-image branch calls
        // get(0), which throws IndexOutOfBoundsException.
        Log.v(TAG, "will share images " + imageFilePaths );

        Intent share = new Intent();

        ArrayList<Uri> imageUris = new ArrayList<Uri>();
        for (String path : imageFilePaths) {
            imageUris.add(getFileUriForPath(context, path));
        }

        // Two or more URIs use SEND_MULTIPLE with a list extra; exactly one uses SEND with a
        // single stream extra.
        if (imageUris.size() > 1) {
            // multiple images being shared
            share.setAction(Intent.ACTION_SEND_MULTIPLE);
            share.setType("image/*");
            share.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The grant flags let the receiving app read the FileProvider URIs that were built
            // above.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);

        } else {
            // single image only
            share.setAction(Intent.ACTION_SEND);
            share.setType("image/*");
            share.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            share.putExtra(Intent.EXTRA_STREAM, imageUris.get(0));
        }

        Intent chooser = Intent.createChooser(share, activityTitle);

        context.startActivity(chooser);
    }

    /**
     * Like shareImages, but no URI grant flags are added. An empty list also throws on get(0).
     */
    public static void shareVideos(Context context, ArrayList<String> videoFilePaths, String activityTitle) {
        Log.v(TAG, "will share videos " + videoFilePaths );

        ArrayList<Uri> videoUris = new ArrayList<Uri>();
        for (int i = 0; i < videoFilePaths.size(); i++ ) {
            videoUris.add(getFileUriForPath(context, videoFilePaths.get(i)));
        }

        boolean multiple = videoUris.size() > 1;
        Intent intent = new Intent(multiple ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        if (multiple) {
            intent.setType("video/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, videoUris);
        } else {
            intent.setType("video/*");
            intent.putExtra(Intent.EXTRA_STREAM, videoUris.get(0));
        }

        Intent chooser = Intent.createChooser(intent, activityTitle);

        context.startActivity(chooser);
    }

    /**
     * 调用系统方式播放视频
     * @param filePath
     * @param context
     */
    public static void playVideoBySystem(String filePath, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // setFlags replaces all flags with the read grant, so the player can open a FileProvider
        // URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        File file = new File(filePath);
        // The URI comes from getFileUriForPath, so a null or empty path yields null data for the
        // intent.
        intent.setDataAndType(getFileUriForPath(context, filePath), "video/*");
        context.startActivity(intent);
    }

    public static void setMargins (View v, int l, int t, int r, int b) {
        // Margins change only when the view's current layout params support them; otherwise the
        // call does nothing. requestLayout applies the new margins.
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    /**
     * Returns null only for null input.
     */
    public static String lastPathComponent(String path) {
        if (path == null) {
            return null;
        }

        // Strips trailing slashes first, so "/a/b/" is handled as "/a/b".
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        // "/a/b" splits into ["", "a", "b"]. An empty string, including "///" after stripping,
        // splits into [""], so the result is then "".
        String[] components = path.split("/");

        String result = null;
        if (components.length > 0) {
            int lastIndex = components.length - 1;
            result = components[lastIndex];
        }

        return result;
    }

    /**
     * Returns null for a null or empty parent.
     */
    public static String appendingPathComponent(String parentPath, String subPath) {
        if (parentPath == null || parentPath.length() < 1) {
            return null;
        }
        // Takes the last character of the parent so that exactly one separator ends up between the
        // parts.
        String lastPath = parentPath.substring(parentPath.length() - 1, parentPath.length());
        String fillPath = parentPath + "/" + subPath;
        // For example, "a/" with "b" gives "a/b", and "a" with "b" also gives "a/b" through the
        // default branch; subPath is appended as given.
        if (lastPath.equals("/")) {
            fillPath = parentPath + subPath;
        }
        return fillPath;
    }


    /**
     * Matches only all-lowercase or all-uppercase extensions, so ".Mp4" is not a video; a null
     * name throws NullPointerException.
     */
    public static boolean isVideo(String mediaName) {
        if (mediaName.endsWith(".mp4")
                || mediaName.endsWith(".MP4")
                || mediaName.endsWith(".mov")
                || mediaName.endsWith(".MOV")
                || mediaName.endsWith(".avi")
                || mediaName.endsWith(".AVI")
                || mediaName.endsWith(".ts")
                || mediaName.endsWith(".TS")){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same case rule as isVideo: ".Jpg" returns false, and a null name throws.
     */
    public static boolean isImage(String mediaName) {
        if (mediaName.endsWith(".jpg")
                || mediaName.endsWith(".JPG")
                || mediaName.endsWith(".jpeg")
                || mediaName.endsWith(".JPEG")
                || mediaName.endsWith(".png")
                || mediaName.endsWith(".PNG")){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null when the source cannot be opened or no frame is available; any exception is
     * logged and swallowed.
     */
    public static Bitmap getMp4Bitmap(String mp4Path) {
        Bitmap bitmap = null;
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        try {
            media.setDataSource(mp4Path);

            // Without a time argument, the retriever picks a representative frame of its own
            // choosing rather than a fixed timestamp.
            bitmap = media.getFrameAtTime();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // release runs in finally, so the native retriever is freed even after a failed
                // setDataSource.
                media.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return bitmap;
    }

    public static void open4GUrlByBrowser(Context context, String urlString) {

    }

    /**
     * Zero is special-cased to "0 MB" with no decimal.
     */
    public static String MBFromBytes(long bytes) {
        if (bytes == 0) {
            return "0 MB";
        }
        // Uses binary megabytes: 1572864 bytes gives 1.5, so "1.5 MB", while 1000 bytes shows as
        // "0.0 MB". String.format follows the default locale, so the decimal separator may be a
        // comma.
        float fMB = (float)bytes / (1024 * 1024) ;
        return String.format("%.1f MB", fMB);
    }


}
