/*
 * Base activity that removes the title bar, makes the status bar translucent on API 19 and later,
 * and keeps itself in m_context. Its toasts show a text message briefly and a string resource id
 * for the long duration.
 */
package com.dorsavik.s680;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

public class BaseActivity extends Activity {
	public Context m_context = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (Build.VERSION.SDK_INT >= 19) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		m_context = this;
	}

	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	public void showToast(int id) {
		Toast.makeText(this, getResources().getString(id), Toast.LENGTH_LONG).show();
	}
}
