package object.p2pipcam.dialog;

import android.app.ProgressDialog;
import android.content.Context;

import com.dorsavik.s680.R;

/**
 * The one loading dialog shown while an account or device request runs. It can't be cancelled
 * by the user; close() takes it down.
 */
public class LuDialog {
    private static final LuDialog mSelf = new LuDialog();
    private ProgressDialog mDialog = null;

    public static LuDialog getInstance() {
        return mSelf;
    }

    /**
     * A null message shows the default loading text. A dialog still showing from an earlier call
     * is closed first.
     */
    public void showLoading(Context context, String message) {
        close();
        mDialog = new ProgressDialog(context);
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mDialog.setMessage(message != null ? message : context.getString(R.string.remote_loading));
        mDialog.setCancelable(false);
        mDialog.show();
    }

    public void close() {
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = null;
        }
    }
}
