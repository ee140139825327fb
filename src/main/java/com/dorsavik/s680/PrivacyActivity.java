/*
 * Shows a web page in a full-screen WebView, picked by the integer "type" extra: the service
 * agreement or the privacy policy (a Chinese or an English page, chosen by device language), or a
 * charge page built from the "url" and "iccid" extras. onCreate reserves the status-bar strip and
 * inflates the layout. initView then wires the back button, configures the WebView and installs a
 * client that sends two payment URL schemes to an installed external app and keeps every other
 * link inside the view. The back key first steps through the WebView history and leaves the
 * activity only when there is none.
 */
package com.dorsavik.s680;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import object.p2pipcam.utils.LuUtil;

public class PrivacyActivity extends BaseActivity {

	private final String TAG = "PrivacyActivity";
	private Context mContext = null;

	/**
	 * Values accepted in the "type" extra read in initView. An absent extra defaults to 2, the
	 * privacy page; any other value loads no page and leaves the heading text unchanged.
	 */
	public static final int LuPrivacyActivityType_service = 1;
	public static final int LuPrivacyActivityType_privacy = 2;
	public static final int LuPrivacyActivityType_4g_charge = 3;

	/**
	 * Assigned in initView during onCreate and read by onBackPressed to step back through page
	 * history.
	 */
	private WebView mWebview = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Window window = getWindow();
		// With a translucent status bar the window content draws underneath it, so a view as tall
		// as the status bar, in the top-bar colour, is added to the decor view to fill that strip.
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		//使ChildView预留StatusBar的位置
		ViewGroup mContentChild = (ViewGroup) window.getDecorView();
		View statusBarPaddingView = new View(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				LuUtil.getStatusBarHeight(this));
		statusBarPaddingView.setLayoutParams(params);
		statusBarPaddingView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
		mContentChild.addView(statusBarPaddingView);

		setContentView(R.layout.activity_privacy);

		initView();
	}

	@Override
	public void onBackPressed() {
		// 判断时候可以返回
		if (mWebview.canGoBack()) {
			mWebview.goBack();
			return;
		} else {
			super.onBackPressed();
		}
	}

	private void initView() {
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		mWebview = (WebView) findViewById(R.id.privacy_webview);
		// JavaScript and DOM storage are on for the loaded pages. Wide viewport with overview mode
		// fits a desktop-width page to the screen, and built-in pinch zoom is allowed.
		mWebview.getSettings().setJavaScriptEnabled(true);
		mWebview.getSettings().setDomStorageEnabled(true);
		mWebview.getSettings().setSupportMultipleWindows(true);
		mWebview.getSettings().setLoadWithOverviewMode(true);
		mWebview.getSettings().setUseWideViewPort(true);

		mWebview.getSettings().setBuiltInZoomControls(true);  //缩放操作

		mWebview.setWebViewClient(new WebViewClient() {

			// Added as the Referer header only when a page on the payment host checked further
			// down is loaded.
			String referer = "http://jss.camvendor.example";

			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				try {

					Log.i(TAG, "url is " + url);

					// Payment-scheme URLs are never loaded in the WebView. Returning true marks
					// the click as handled, whether an external app was started or a notice dialog
					// was shown because none was found.
					if (url.contains("alipays://platformapi")) {

						boolean isAliPay = checkAliPayInstalled(mContext);
						Log.i(TAG, "alipay is installed ? " + isAliPay);

						if (isAliPay) {
							// A VIEW intent with the unchanged URL lets whichever installed app
							// accepts that scheme handle it.
							Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
							startActivity(intent);
						} else {
							LuUtil.showOnlyOKDialog(mContext, getString(R.string.str_notice), "请先安装支付宝客户端", null);
						}

						return true;

					} else if (url.contains("weixin://wap/pay")) {
						boolean isWeixin = isWeixinAvilible(mContext);
						Log.i(TAG, "weixin is installed ? " + isWeixin);
						if (isWeixin) {
							Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
							startActivity(intent);
						} else {
							LuUtil.showOnlyOKDialog(mContext, getString(R.string.str_notice), "请先安装微信客户端", null);
						}
						return true;
					}
				} catch (Exception e) {
					// Any exception here, for example from startActivity, is logged, and false is
					// returned so the WebView attempts the URL itself.
					Log.d(TAG, "exception: " + e.toString());
					return false;
				}

				// Pages on this host are reloaded with the extra Referer header. Every other URL
				// is loaded into the same WebView, so links do not open in an outside browser.
				if (url.contains("https://wx.tenpay.com")) {
					Map<String, String> extraHeaders = new HashMap<>();
					extraHeaders.put("Referer", referer);
					webView.loadUrl(url, extraHeaders);
					return true;
				}

				webView.loadUrl(url);

				return true;
			}
		});

		mWebview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				// Copies the loaded page's title into the activity title.
				setTitle(title);
			}
		});

		int type = getIntent().getIntExtra("type", 2);

		if (type == PrivacyActivity.LuPrivacyActivityType_privacy) {
			((TextView) findViewById(R.id.tv_camera_setting)).setText(getString(R.string.lu_privacy_dialog_key_privacy));
			String lang = Locale.getDefault().getLanguage();
			Log.d(TAG, "language is " + lang);
			// Only the language code "zh" selects the Chinese page; every other code gets the
			// English one.
			if (lang.equals("zh")) {
				mWebview.loadUrl("http://app.camvendor.example/html/policy/privacyPolicyCn");
			} else {
				mWebview.loadUrl("http://app.camvendor.example/html/policy/privacyPolicyEn");
			}
		} else if (type == PrivacyActivity.LuPrivacyActivityType_service) {
			((TextView) findViewById(R.id.tv_camera_setting)).setText(getString(R.string.lu_privacy_dialog_key_service));
			String lang = Locale.getDefault().getLanguage();
			Log.d(TAG, "language is " + lang);
			if (lang.equals("zh")) {
				mWebview.loadUrl("http://app.camvendor.example/html/policy/userAgreementCn");
			} else {
				mWebview.loadUrl("http://app.camvendor.example/html/policy/userAgreementEn");
			}
		} else if (type == PrivacyActivity.LuPrivacyActivityType_4g_charge) {
			((TextView) findViewById(R.id.tv_camera_setting)).setText(getString(R.string.setting_4g_charge));
			String iccid = getIntent().getStringExtra("iccid");
			// The iccid is appended directly to the url extra with no separator, so the base URL
			// must already end where the id belongs.
			String url = getIntent().getStringExtra("url") + iccid;
			Log.d(TAG, "4g charge url " + url);

			mWebview.loadUrl(url);
		}
	}

	/**
	 * 检测支付宝是否安装
	 *
	 */
	public static boolean checkAliPayInstalled(Context context) {
		// Resolves a VIEW intent for the scheme's base URL. A non-null component means some
		// installed activity accepts the scheme, whichever app it is.
		Uri uri = Uri.parse("alipays://platformapi/startApp");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		ComponentName componentName = intent.resolveActivity(context.getPackageManager());
		return componentName != null;
	}

	/**
	 * 检测是否安装微信
	 */
	public static boolean isWeixinAvilible(Context context) {
		final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
		// Scans every installed package for one exact package name; a null list counts as not
		// installed.
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
		if (pinfo != null) {
			for (int i = 0; i < pinfo.size(); i++) {
				String pn = pinfo.get(i).packageName;
				if (pn.equals("com.tencent.mm")) {
					return true;
				}
			}
		}

		return false;
	}
}
