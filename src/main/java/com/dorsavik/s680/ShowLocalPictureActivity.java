/*
 * Pages through picture files with a ViewPager. The adapter builds one TouchImageView per page
 * from the file at that position and removes the view when the pager drops the page. The pager
 * opens at the "position" extra, and a page-change listener keeps the "current/total" counter in
 * step with the page shown.
 */
package com.dorsavik.s680;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Map;

import object.p2pipcam.customComponent.ExtendedViewPager;
import object.p2pipcam.customComponent.TouchImageView;

/**
 * Shows the phone's pictures of one camera one at a time, zoomable, swiping between them. The
 * caller hands "list" (maps whose "path" is a picture file), the "position" to open at and
 * "camera_name".
 */
public class ShowLocalPictureActivity extends Activity implements View.OnClickListener {
	private ExtendedViewPager view_pager;
	private TextView sum;
	private ArrayList<Map<String, String>> mList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Without a list extra an empty list is used, so the pager has no pages and the counter
		// reads "0/0".
		mList = (ArrayList<Map<String, String>>) intent.getSerializableExtra("list");
		if (mList == null) {
			mList = new ArrayList<Map<String, String>>();
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.show_local_picture);
		((TextView) findViewById(R.id.tv_title)).setText(intent.getStringExtra("camera_name"));
		findViewById(R.id.back).setOnClickListener(this);
		sum = (TextView) findViewById(R.id.sum);
		view_pager = (ExtendedViewPager) findViewById(R.id.view_pager);
		view_pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return mList.size();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// An undecodable file gives an empty page.
				TouchImageView imageView = new TouchImageView(container.getContext());
				// The file is decoded again at full size each time the pager creates this page;
				// nothing is cached.
				imageView.setImageBitmap(BitmapFactory.decodeFile(mList.get(position).get("path")));
				container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				return imageView;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// The page object is the view itself, so identity is the match.
				return view == object;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		view_pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showSum(position);
			}
		});
		int position = intent.getIntExtra("position", 0);
		// ViewPager clamps the item to its pages, e.g. position 9 with 4 pictures opens the last
		// one; so the counter reads getCurrentItem rather than the extra.
		view_pager.setCurrentItem(position);
		// Called directly so the counter is set even before any page change is reported.
		showSum(view_pager.getCurrentItem());
	}

	/** "current/total", counting from 1. */
	private void showSum(int position) {
		// Position 2 of 5 shows "3/5"; with no pictures, "0/0".
		sum.setText((mList.isEmpty() ? 0 : position + 1) + "/" + mList.size());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			finish();
		}
	}
}
