package object.p2pipcam.adapter;

import android.content.Context;

import java.util.ArrayList;

import object.p2pipcam.bean.CameraParamsBean;

/**
 * The cameras of the cloud storage screen, listed the way the media screens list them.
 */
public class CloudDevListAdapter extends PictureActivityAdapter {

	public CloudDevListAdapter(Context context, ArrayList<CameraParamsBean> list, int mode) {
		super(context, list, mode);
	}
}
