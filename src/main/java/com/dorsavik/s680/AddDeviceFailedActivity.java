/*
 * Shows the outcome of adding a device, chosen by the boolean succeed extra, for the device id in
 * the devid extra. On success an editable alias field is shown, prefilled with the stored camera
 * name from BridgeService. Next saves the alias on a background thread and then leaves through
 * doBack. On failure both buttons leave through doBack, which returns result code 201 with an exit
 * flag and closes.
 */
package com.dorsavik.s680;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import object.p2pipcam.bean.CameraParamsBean;

public class AddDeviceFailedActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "AddDeviceFailedActivity";

    private ImageButton back;

    boolean isSucceed = false;
    String mBindedDevid = null;
    EditText mEditText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);// no title bar

        setContentView(R.layout.add_device_failed);

        Intent intent = getIntent();
        // The extras must be read before initView and initListener, since both branch on
        // isSucceed.
        isSucceed = intent.getBooleanExtra("succeed", false);
        mBindedDevid = intent.getStringExtra("devid");

        initView();

        initListener();
    }

    private void initListener() {
        back.setOnClickListener(this);
        findViewById(R.id.next_btn).setOnClickListener(this);
        mEditText = (EditText) findViewById(R.id.alias_textview);
        if (isSucceed) {
            ImageView iv = (ImageView) findViewById(R.id.notice_pic);
            iv.setImageResource(R.mipmap.add_succeed_logo);
            View tv = findViewById(R.id.detail_textview);
            tv.setVisibility(View.GONE);
            // On success the detail text is hidden and the alias field shown; the field stays
            // empty if BridgeService has no camera for the id.
            mEditText.setVisibility(View.VISIBLE);

            CameraParamsBean cpb = BridgeService.mSelf.getCamera(mBindedDevid);
            if (cpb != null)
                mEditText.setText(cpb.getName());
        } else {
            mEditText.setVisibility(View.GONE);
        }
    }

    private void initView() {
        back = (ImageButton) findViewById(R.id.back);

        TextView title = (TextView) findViewById(R.id.tv_add_camera_other);
        if (isSucceed) {
            title.setText("\u6dfb\u52a0\u6210\u529f");
        } else {
            title.setText("\u6dfb\u52a0\u5931\u8d25");
        }

    }

    /**
     * Result code 201 with exit set to true is returned on both outcomes, so the caller cannot
     * tell success from failure by the result alone.
     */
    private void doBack() {
        Intent intent = new Intent();
        intent.putExtra("exit", true);
        setResult(201, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.back:
                doBack();
                break;
            case R.id.next_btn:
                if (isSucceed) {
                    final CameraParamsBean cpb = BridgeService.mSelf.getCamera(mBindedDevid);
                    if (cpb != null) {
                        String alias = mEditText.getText().toString().trim();
                        // A blank or all-space alias falls back to the camera's did, so clearing
                        // the field restores the id as its name.
                        final String finalAlias = alias.length() == 0 ? cpb.getDid() : alias;
                        // The update runs off the UI thread and looks the camera up again there;
                        // doBack is posted to the UI thread only after the update call returns, so
                        // the screen closes after saving.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                CameraParamsBean cpb = BridgeService.mSelf.getCamera(mBindedDevid);
                                if (cpb != null)
                                    BridgeService.mSelf.updataCamera(mBindedDevid, finalAlias, mBindedDevid, cpb.getUser(), cpb.getPwd());
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        doBack();
                                    }
                                });
                            }
                        }).start();
                    } else {
                        // When the camera is not found on success nothing is saved and the screen
                        // stays open.
                        Log.e(TAG, "dev:" + mBindedDevid + " cpb is null");
                    }
                } else {
                    doBack();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
