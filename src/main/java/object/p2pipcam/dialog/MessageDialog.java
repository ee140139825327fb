/*
 * Builds message dialogs on a common base. createDialog makes a translucent dialog with no title,
 * adds a colour strip the height of the status bar, and loads the given layout. Each show method
 * then hides the layout's title, fills in the message, and wires buttons that close the dialog
 * before showing it.
 */
package object.p2pipcam.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dorsavik.s680.R;

import object.p2pipcam.utils.LuUtil;

/**
 * Full-screen message dialogs in the style of the app's other dialogs: a translucent status bar
 * with a strip in the title colour behind it.
 */
public class MessageDialog {

    /**
     * Resolves the string resource and hands it to the String overload.
     */
    public static void showCustomMessageOKNoTitle(Context context, int messageId) {
        showCustomMessageOKNoTitle(context, context.getString(messageId));
    }

    /**
     * The message with a single OK button that closes it.
     */
    public static void showCustomMessageOKNoTitle(Context context, String message) {
        final Dialog lDialog = createDialog(context, R.layout.r_okdialogview);
        // These variants have no title, so the layout's title view is removed from the layout.
        lDialog.findViewById(R.id.dialog_title).setVisibility(View.GONE);
        ((TextView) lDialog.findViewById(R.id.dialog_message)).setText(message);
        Button ok = (Button) lDialog.findViewById(R.id.ok);
        // The button text is set in code rather than taken from the layout.
        ok.setText(R.string.str_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes the dialog; no callback is made.
                lDialog.dismiss();
            }
        });
        lDialog.show();
    }

    /**
     * The message with a check box (e.g. "never notice again") and OK and Cancel. The check
     * listener sees each change of the box; either button closes the dialog after its listener
     * ran.
     */
    public static void showCustomMessage(Context context, int messageId, boolean checked, int checkTextId,
                                         CompoundButton.OnCheckedChangeListener checkListener,
                                         final View.OnClickListener okListener,
                                         final View.OnClickListener cancelListener) {
        // This layout is reused because it has OK, Cancel and a check box; the parts that don't
        // belong to a message are hidden below.
        final Dialog lDialog = createDialog(context, R.layout.r_okcanceleditpwddialogview);
        lDialog.findViewById(R.id.dialog_title).setVisibility(View.GONE);
        ((TextView) lDialog.findViewById(R.id.dialog_message)).setText(messageId);
        // the layout's password fields are not part of a message
        lDialog.findViewById(R.id.old_pwd_et).setVisibility(View.GONE);
        lDialog.findViewById(R.id.new_pwd_et).setVisibility(View.GONE);
        lDialog.findViewById(R.id.new_pwd_confirm_et).setVisibility(View.GONE);

        // The layout's show-password check box serves as the message's check box.
        CheckBox checkBox = (CheckBox) lDialog.findViewById(R.id.dev_show_passwd_cb);
        checkBox.setText(checkTextId);
        // The box is checked before the listener is attached, so the starting state is not
        // reported as a change.
        checkBox.setChecked(checked);
        checkBox.setOnCheckedChangeListener(checkListener);

        Button ok = (Button) lDialog.findViewById(R.id.ok);
        ok.setText(R.string.str_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Either listener may be null; the button still closes the dialog.
                if (okListener != null) {
                    okListener.onClick(v);
                }
                // Dismissing after the listener means the listener runs while the dialog is still
                // open.
                lDialog.dismiss();
            }
        });
        Button cancel = (Button) lDialog.findViewById(R.id.cancel);
        cancel.setText(R.string.str_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                }
                lDialog.dismiss();
            }
        });
        lDialog.show();
    }

    private static Dialog createDialog(Context context, int layoutId) {
        Dialog lDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        // Window features must be requested before any content is set, so this comes before
        // setContentView.
        lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = lDialog.getWindow();
        // With a translucent status bar the window reaches under it, which is why the coloured
        // strip is added next.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ViewGroup decorView = (ViewGroup) window.getDecorView();
        View statusBarView = new View(context);
        statusBarView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, LuUtil.getStatusBarHeight(context)));
        statusBarView.setBackgroundColor(context.getResources().getColor(R.color.color_top_bg));
        // The decor view is a frame, so the strip sits at the top of the window behind the status
        // bar.
        decorView.addView(statusBarView);
        lDialog.setContentView(layoutId);
        return lDialog;
    }
}
