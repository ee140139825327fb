package object.p2pipcam.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsavik.s680.R;

/**
 * The menu of one camera of the device list: settings, remote video, delete. A pick closes the
 * menu and tells the listener the item's index and the menu's item count. mRoot is the dimmed
 * area around the menu; its owner closes the menu on a tap there.
 */
public class MainSettingDialog extends Dialog {
    public View mRoot;
    private OnListener mListener = null;
    private final int[] mItems = {R.string.main_setting_dialog_settings,
            R.string.main_setting_dialog_remote_video, R.string.operation_delete};

    /**
     * status is the camera's state; the remote video item is dimmed unless it is 2 (online).
     */
    public MainSettingDialog(Activity activity, int width, int height, final int status) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_setting_dialog);
        mRoot = findViewById(R.id.root);

        ListView listView = (ListView) findViewById(R.id.main_setting_dialog_lv);
        listView.setLayoutParams(new FrameLayout.LayoutParams(Math.min(width, height) * 3 / 4,
                ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        String[] names = new String[mItems.length];
        for (int i = 0; i < mItems.length; i++) {
            names[i] = activity.getString(mItems[i]);
        }
        listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setTextColor(getContext().getResources().getColor(
                        position == 1 && status != 2 ? R.color.disableStateColor : R.color.generalTextColor));
                return tv;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                if (mListener != null) {
                    mListener.onItemClick(position, mItems.length);
                }
            }
        });
    }

    public void setOnClickListener(OnListener listener) {
        mListener = listener;
    }

    public interface OnListener {
        void onItemClick(int itemIndex, int count);
    }
}
