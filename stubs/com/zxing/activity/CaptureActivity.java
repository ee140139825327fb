/*
 * onCreate decodes at once when the starting intent carries a path; otherwise a picked picture
 * comes back through onActivityResult. Both paths read the bytes, take the bounds, and halve the
 * sample size while half the longer side is still at least the larger screen side. For example,
 * 4000 px against a 1920 px limit gives a sample size of 2. They then run ZXing with TRY_HARDER
 * and always finish with RESULT_OK.
 */
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the ZXing scanner screen (not served by a registry). A scanner is a camera, which
 * is not here: this screen reads a picture instead, the file named by the starting intent's extra
 * "picture_path" or one the user picks, decodes the code in it with ZXing core and returns its
 * text as the result's extra "cameraid" (empty when the picture holds no code).
 */
public class CaptureActivity extends Activity {
	private static final String TAG = "CaptureActivity";
	private static final int PICK_PICTURE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView tip = new TextView(this);
		tip.setText("No camera here: pick a picture of the QR code");
		Button pick = new Button(this);
		pick.setText("Pick a picture");
		pick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, PICK_PICTURE);
			}
		});
		layout.addView(tip);
		layout.addView(pick);
		setContentView(layout);

		String path = getIntent().getStringExtra("picture_path");
		if (path != null) {
			try (InputStream in = new FileInputStream(path)) {
				returnResult(decode(in));
			} catch (IOException e) {
				Log.e(TAG, "cannot read " + path, e);
				returnResult("");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != PICK_PICTURE || resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		Uri uri = data.getData();
		try (InputStream in = getContentResolver().openInputStream(uri)) {
			returnResult(decode(in));
		} catch (IOException e) {
			Log.e(TAG, "cannot read " + uri, e);
			returnResult("");
		}
	}

	/** Reads the picture, sampled down to about the screen's size, and decodes the code in it. */
	private static String decode(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, n);
		}
		byte[] picture = bytes.toByteArray();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(picture, 0, picture.length, options);
		int limit = Math.max(ZXingLibrary.screenWidth, ZXingLibrary.screenHeight);
		options.inSampleSize = 1;
		while (limit > 0 && Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= limit) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return decode(BitmapFactory.decodeByteArray(picture, 0, picture.length, options));
	}

	private static String decode(Bitmap bitmap) {
		if (bitmap == null) {
			return "";
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			return new MultiFormatReader().decode(
					new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints).getText();
		} catch (NotFoundException e) {
			Log.w(TAG, "no code in the picture");
			return "";
		}
	}

	private void returnResult(String text) {
		Intent data = new Intent();
		data.putExtra("cameraid", text);
		setResult(RESULT_OK, data);
		finish();
	}
}
