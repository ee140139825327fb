package object.p2pipcam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorsavik.s680.R;

import java.util.ArrayList;

import object.p2pipcam.bean.WifiScanBean;

/**
 * The Wi-Fi networks a camera found: name, security, signal and whether the camera is on it.
 * Each row's settings button carries its WifiScanBean as tag for the settings listener.
 */
public class WifiScanListAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private final ArrayList<WifiScanBean> mList = new ArrayList<WifiScanBean>();
	private View.OnClickListener mSettingClickListener = null;

	public WifiScanListAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public void clearWifi() {
		mList.clear();
	}

	public void addWifiScan(WifiScanBean bean) {
		mList.add(bean);
	}

	public WifiScanBean getWifiScan(int position) {
		if (position < 0 || position >= mList.size()) {
			return null;
		}
		return mList.get(position);
	}

	public void setOnSettingClickListener(View.OnClickListener listener) {
		mSettingClickListener = listener;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return getWifiScan(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.wifi_scan_list_adapter_item, null);
		}
		WifiScanBean bean = mList.get(position);
		((TextView) convertView.findViewById(R.id.wifi_scan_ssid_tv)).setText(bean.getSsid());
		((TextView) convertView.findViewById(R.id.wifi_scan_security_tv)).setText(bean.getSecurity());
		((TextView) convertView.findViewById(R.id.wifi_scan_signal_tv)).setText(signalText(bean.getDbm0()));
		convertView.findViewById(R.id.wifi_scan_connected_tv).setVisibility(bean.connected ? View.VISIBLE : View.GONE);
		View setting = convertView.findViewById(R.id.wifi_scan_setting_btn);
		// a focusable child would take the row's own clicks
		setting.setFocusable(false);
		setting.setTag(bean);
		setting.setOnClickListener(mSettingClickListener);
		return convertView;
	}

	/**
	 * The signal level the way the network's detail screen words it: (quality + 25) / 25 gives
	 * 4 and above for the strongest, 1 or less for none.
	 */
	private int signalText(int dbm0) {
		int level = (dbm0 + 25) / 25;
		if (level >= 4) {
			return R.string.wifi_signal_3;
		} else if (level == 3) {
			return R.string.wifi_signal_2;
		} else if (level == 2) {
			return R.string.wifi_signal_1;
		}
		return R.string.wifi_signal_0;
	}
}
