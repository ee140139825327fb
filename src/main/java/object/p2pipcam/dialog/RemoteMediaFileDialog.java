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
 * The menu of a file on the camera's SD card, titled with the file name: 0 play, 1 download,
 * 2 delete, 3 file details. A pick closes the menu and tells the listener the item's index (and
 * the menu's item count). mRoot is the dimmed area around the menu; its owner closes the menu on
 * a tap there.
 */
public class RemoteMediaFileDialog extends Dialog {
    public View mRoot;
    private OnListener mListener = null;
    private final int[] mItems = {R.string.remote_media_file_dialog_play, R.string.download,
            R.string.operation_delete, R.string.remote_media_file_dialog_info};

    public RemoteMediaFileDialog(Activity activity, String title, int width, int height) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.remote_media_file_dialog);
        mRoot = findViewById(R.id.root);

        findViewById(R.id.remote_media_file_dialog_panel).setLayoutParams(new FrameLayout.LayoutParams(
                Math.min(width, height) * 3 / 4, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        ((TextView) findViewById(R.id.remote_media_file_dialog_title)).setText(title);

        String[] names = new String[mItems.length];
        for (int i = 0; i < mItems.length; i++) {
            names[i] = activity.getString(mItems[i]);
        }
        ListView listView = (ListView) findViewById(R.id.remote_media_file_dialog_lv);
        listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setTextColor(getContext().getResources().getColor(R.color.generalTextColor));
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
        void onItemClick(int p, int subPosition);
    }
}
