/*
 * Holds the views of one list row ending in an on/off switch image, laid out like the general row;
 * openSwitcher picks the enabled or disabled drawable and setSwitcherOnClicked routes taps on that
 * image to the adapter's listener.
 */
package object.p2pipcam.adapter.ListViewItems;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsavik.s680.R;

public class LuSwitcherItemViewHolde {
	public TextView titleTextView, detailTextView;
	public ImageView iconImageView, switcherImageView;
	public View bottomLine;
	public LuSwitcherItemViewHolde(View view)
	{
		titleTextView = (TextView)view.findViewById(R.id.title_textview);
		detailTextView = (TextView)view.findViewById(R.id.detail_textview);
		iconImageView = (ImageView)view.findViewById(R.id.icon_imageview);
		iconImageView.setVisibility(View.GONE);
		bottomLine = view.findViewById(R.id.bottom_splitline_view);
		switcherImageView = (ImageView) view.findViewById(R.id.switcher_imageview);
	}
	
	public void showBottomLint(boolean is) {bottomLine.setVisibility(is ? View.VISIBLE : View.GONE);}
	public void setIconResource(int resid)
	{
		iconImageView.setVisibility(View.VISIBLE);
		iconImageView.setImageResource(resid);
	}
	
	/**
	 * The holder stores no switch state, so the caller must track it and pass it back on each
	 * bind.
	 */
	public void openSwitcher(boolean isopen) {
		switcherImageView.setImageResource(isopen ? R.drawable.btn_enable : R.drawable.btn_disable);
	}
	
	public void setSwitcherOnClicked(View.OnClickListener listener) {
		switcherImageView.setOnClickListener(listener);
	}
}
