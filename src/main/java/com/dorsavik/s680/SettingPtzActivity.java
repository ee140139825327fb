/*
 * Declares a screen whose onCreate only calls the superclass and sets no content view.
 */
package com.dorsavik.s680;

import android.app.Activity;
import android.os.Bundle;

public class SettingPtzActivity extends Activity{
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
	}

}
