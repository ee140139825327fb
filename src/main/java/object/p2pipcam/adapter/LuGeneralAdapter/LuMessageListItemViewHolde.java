/*
 * Binds one alarm message row: updateModel stores the AlarmLogBean and edit flag, writes its
 * creation time and content into the text views, and shows the selection marker only in edit mode.
 */
package object.p2pipcam.adapter.LuGeneralAdapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsavik.s680.R;

import object.p2pipcam.bean.AlarmLogBean;

public class LuMessageListItemViewHolde {
	private Context m_context;

	public ImageView previewImageView, selectImgView;
	public TextView nameTextView, timeTextView;

	private AlarmLogBean model = null;
	private boolean mIsEdit = false;
	
	public LuMessageListItemViewHolde(Context context, View view) {
		m_context = context;

		previewImageView = (ImageView)view.findViewById(R.id.preview_imageview);
		nameTextView = (TextView)view.findViewById(R.id.filename_textview);
		timeTextView = (TextView)view.findViewById(R.id.filetime_textview);
		selectImgView = (ImageView)view.findViewById(R.id.select_imageview);
	}
	
	public void updateModel(Context m_context, String camId, AlarmLogBean model, boolean isEdit) {
		mIsEdit = isEdit;
		this.model = model;
		nameTextView.setText(model.getCreatetime());
		timeTextView.setText(model.getContent());
		// Cleared on every bind so a reused row does not keep the selection of the row it showed
		// before.
		selectImgView.setSelected(false);

		if (mIsEdit == true) {
			selectImgView.setVisibility(View.VISIBLE);
		}else {
			// INVISIBLE rather than GONE keeps the marker's space, so the text does not shift when
			// edit mode toggles.
			selectImgView.setVisibility(View.INVISIBLE);
		}
	}
}
