/*
 * Binds the title, detail, icon, arrow and divider views of one general list row once, so an
 * adapter can refill them on reuse; showBottomLint toggles the divider and setIconResource both
 * sets and shows the icon.
 */
package object.p2pipcam.adapter.ListViewItems;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsavik.s680.R;

public class LuGeneralItemViewHolde {
	public TextView titleTextView, detailTextView;
	public ImageView iconImageView, arrowImageView;
	public View bottomLine;
	public LuGeneralItemViewHolde(View view)
	{
		titleTextView = (TextView)view.findViewById(R.id.title_textview);
		detailTextView = (TextView)view.findViewById(R.id.detail_textview);
		iconImageView = (ImageView)view.findViewById(R.id.icon_imageview);
		// Hidden at construction so rows that never call setIconResource show no empty icon slot.
		iconImageView.setVisibility(View.GONE);
		bottomLine = view.findViewById(R.id.bottom_splitline_view);
		arrowImageView = (ImageView) view.findViewById(R.id.arrow_imageview);
	}
	
	public void showBottomLint(boolean is) {bottomLine.setVisibility(is ? View.VISIBLE : View.GONE);}
	public void setIconResource(int resid)
	{
		iconImageView.setVisibility(View.VISIBLE);
		iconImageView.setImageResource(resid);
	}
}
