/*
 * Screen that performs only the base Activity creation, setting no content view.
 */
package com.dorsavik.s680;

import android.app.Activity;
import android.os.Bundle;

public class SettingDNSActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
