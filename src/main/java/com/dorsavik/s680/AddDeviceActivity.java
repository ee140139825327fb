/*
 * Collects a camera's ID, user and password from the form and, on a background task, either adds
 * the camera or updates an existing one through BridgeService, then reports the outcome with a
 * toast. Scanning goes through AddDeviceActivityPermissionsDispatcher: a scan tap, or option 5 at
 * start, requests permission, and a grant opens the scanner, whose answer fills the ID field in
 * onActivityResult. mOption and mOldDid are set once in onCreate and read later by save's task.
 */
package com.dorsavik.s680;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zxing.activity.CaptureActivity;

import object.p2pipcam.dialog.LuDialog;
import permissions.dispatcher.PermissionRequest;

/**
 * Adds a camera by its ID, user and password, or edits one ("camera_option" 2 with "camera_name",
 * "cameraid", "camera_user", "camera_pwd"). The ID can be scanned from its QR code; option 5 opens
 * the scanner at once. An added camera answers result 201 with "cameraid", "exit" and "Flag", so
 * each add-device screen below passes it down and closes.
 */
public class AddDeviceActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "AddDeviceActivity";
	/**
	 * Ties the scanner's answer in onActivityResult to the scan started in permissionSucceed;
	 * results with other request codes are ignored.
	 */
	private static final int SCAN_REQUEST_CODE = 2017;

	/**
	 * Defaults to 0 when the intent carries no option, which takes the add path.
	 */
	private int mOption;
	/**
	 * Set only in edit mode. updataCamera finds the listed camera by this ID, so the ID field
	 * itself may be edited.
	 */
	private String mOldDid;
	private EditText name_et, did_et, user_et, pwd_et;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_device);
		name_et = (EditText) findViewById(R.id.camera_name_et);
		did_et = (EditText) findViewById(R.id.camera_id_et);
		user_et = (EditText) findViewById(R.id.camera_user_et);
		pwd_et = (EditText) findViewById(R.id.camera_pwd_et);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.scan_id).setOnClickListener(this);
		findViewById(R.id.ok_btn).setOnClickListener(this);

		Intent intent = getIntent();
		mOption = intent.getIntExtra("camera_option", 0);
		// The ID is prefilled in every mode, so a caller can hand over a found ID for adding.
		if (intent.getStringExtra("cameraid") != null) {
			did_et.setText(intent.getStringExtra("cameraid"));
		}
		if (mOption == 2) {
			((TextView) findViewById(R.id.title_tv)).setText(R.string.operation_edit_device);
			mOldDid = intent.getStringExtra("cameraid");
			name_et.setText(intent.getStringExtra("camera_name"));
			user_et.setText(intent.getStringExtra("camera_user"));
			pwd_et.setText(intent.getStringExtra("camera_pwd"));
		} else if (mOption == 5) {
			// Requests permission at once, so the scanner opens without a tap.
			AddDeviceActivityPermissionsDispatcher.permissionSucceedWithPermissionCheck(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.scan_id:
			AddDeviceActivityPermissionsDispatcher.permissionSucceedWithPermissionCheck(this);
			break;
		case R.id.ok_btn:
			save();
			break;
		}
	}

	private void save() {
		final String did = did_et.getText().toString().trim();
		final String user = user_et.getText().toString().trim();
		// The password is deliberately not trimmed, so any spaces at its ends stay part of it; the
		// other three fields are trimmed.
		final String pwd = pwd_et.getText().toString();
		String name = name_et.getText().toString().trim();
		if (did.length() == 0) {
			showToast(R.string.add_device_input_id);
			return;
		}
		if (user.length() == 0) {
			showToast(R.string.user_name_no_empty);
			return;
		}
		// A blank name falls back to the camera's ID.
		final String finalName = name.length() == 0 ? did : name;
		// The duplicate check applies only when adding; in edit mode the ID matches the camera's
		// own entry.
		if (mOption != 2 && BridgeService.mSelf.getCamera(did) != null) {
			showToast(R.string.device_exist);
			return;
		}
		new AsyncTask<Void, Void, Integer>() {
			// The loading dialog is shown only while an account is logged in, and onPostExecute
			// closes it only if it was shown.
			boolean bShowLoading = false;

			@Override
			protected void onPreExecute() {
				if (BridgeService.mSelf.getUserStatus()) {
					bShowLoading = true;
					LuDialog.getInstance().showLoading(m_context, null);
				}
			}

			@Override
			protected Integer doInBackground(Void... params) {
				if (mOption == 2) {
					// Runs off the main thread because, for a logged-in account, the store is a
					// network request to the server.
					return BridgeService.mSelf.updataCamera(mOldDid, finalName, did, user, pwd);
				}
				return BridgeService.mSelf.addCamera(finalName, did, user, pwd);
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (bShowLoading) {
					LuDialog.getInstance().close();
				}
				Log.d(TAG, "option " + mOption + " result " + result);
				// Any code other than 200 counts as a failure, and the code is appended to the
				// message. For example, -1 is appended when the server gave no JSON reply.
				if (result != 200) {
					showToast(getString(mOption == 2 ? R.string.date_setting_failed : R.string.add_camera_failed) + result);
					return;
				}
				if (mOption == 2) {
					showToast(R.string.date_setting_success);
					finish();
					return;
				}
				showToast(R.string.add_camera_succeed);
				Intent data = new Intent();
				data.putExtra("cameraid", did);
				data.putExtra("exit", true);
				data.putExtra("Flag", true);
				setResult(201, data);
				finish();
			}
		}.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null data, such as from a scanner closed without an answer, leaves the field as it is.
		if (requestCode == SCAN_REQUEST_CODE && data != null) {
			String did = data.getStringExtra("cameraid");
			if (TextUtils.isEmpty(did)) {
				showToast(R.string.scan_cameraid_fail);
			} else {
				did_et.setText(did.trim());
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Hands the grant results to the dispatcher, which decides which of the permission methods
		// below runs.
		AddDeviceActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}

	/** The camera may be used: the scanner opens. */
	void permissionSucceed() {
		startActivityForResult(new Intent(this, CaptureActivity.class), SCAN_REQUEST_CODE);
	}

	void permissionShowRationable(PermissionRequest request) {
		// No rationale is shown; the request proceeds at once.
		request.proceed();
	}

	void permissionDenied() {
		showToast(R.string.str_permission_messege_camere);
	}

	/**
	 * Shows the same message as a plain denial, and the scanner stays closed.
	 */
	void permissionAskAgain() {
		showToast(R.string.str_permission_messege_camere);
	}
}
