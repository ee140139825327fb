/*
 * Shows alarm snapshots for one device as a swipeable, zoomable pager and lets the user share or
 * delete the current one. The list of maps comes from BridgeService.getShareObject rather than the
 * intent, and the same list object is held by TouchImageAdapter, so removing an entry here changes
 * what the pager shows. A colored view the height of the status bar is laid behind the translucent
 * status bar, and it is hidden with the other chrome in landscape fullscreen. Deleting removes the
 * image file, its database row and the list entry, then forces the pager to rebuild its pages.
 */
package com.dorsavik.s680;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import object.p2pipcam.bean.AlarmLogBean;
import object.p2pipcam.customComponent.ExtendedViewPager;
import object.p2pipcam.customComponent.TouchImageView;
import object.p2pipcam.utils.DatabaseUtil;
import object.p2pipcam.utils.LuUtil;

public class AlarmLogDetailsActivity extends Activity implements View.OnClickListener {
    private View view;
    private ExtendedViewPager view_pager;
    private Button back, share, delete, sum;
    private String did;
    private int position;
    private LinearLayout del_bottom_layout;
    private TextView no_log;
    private ArrayList<Map<String, Object>> arrayList;
    private TouchImageAdapter mAdapter;
    private RelativeLayout relativeLayout1;
    /**
     * True only while landscape fullscreen is active; onBackPressed uses it to leave fullscreen
     * instead of closing.
     */
    private boolean isFullSCreen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Data is read first because initview uses arrayList.size() for the counter;
        // requestWindowFeature still comes before setContentView, as Android requires.
        getDataFromOther();
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        // With a translucent status bar the content can draw under it, so a view exactly as tall
        // as the status bar, filled with color_top_bg, is added to the decor view to tint that
        // strip.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ViewGroup decorViewGroup = (ViewGroup) window.getDecorView();
        view = new View(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getStatusBarHeight(this));
        view.setLayoutParams(layoutParams);
        view.setBackgroundColor(this.getResources().getColor(R.color.color_top_bg));
        decorViewGroup.addView(view);
        setContentView(R.layout.activity_alarm_log_details);
        initview();
        showAlarmPhoto();
    }

    /**
     * Looks up the platform dimension named status_bar_height in the "android" package by name and
     * returns its value in pixels.
     */
    private static int getStatusBarHeight(Activity activity) {
        int statusBarHeight = 0;
        Resources res = activity.getResources();
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        Log.e("TAG", resourceId + " -> " + res.getDimensionPixelOffset(resourceId));
        statusBarHeight = res.getDimensionPixelOffset(resourceId);
        return statusBarHeight;
    }

    private void getDataFromOther() {
        Intent intent = getIntent();
        if (intent != null) {
            did = intent.getStringExtra("mUUID");
            // The starting page defaults to 0 when "position" is absent.
            position = intent.getIntExtra("position", 0);
            arrayList = (ArrayList<Map<String, Object>>) BridgeService.mSelf.getShareObject();
        }
    }

    private void showAlarmPhoto() {
        mAdapter = new TouchImageAdapter(this, arrayList);
        view_pager.setAdapter(mAdapter);

        // The page margin drawable is a blank 10 by 1 bitmap.
        BitmapDrawable marginDrawable = new BitmapDrawable(getApplicationContext().getResources(), Bitmap.createBitmap(10, 1, Bitmap.Config.ARGB_8888));

        view_pager.setPageMarginDrawable(marginDrawable);
        // Set after the adapter so the pager has pages to select; the listener registered in
        // initview then updates the counter for this page.
        view_pager.setCurrentItem(position);

        view_pager.setPageTransformer(false, new ViewPager.PageTransformer() {

            @Override
            public void transformPage(View view, float position) {
                // Pages shrink as they move away from the centre and grow back toward two pages
                // out: position 0 gives |0-1|/2+0.5 = 1.0, ±0.5 gives 0.75, ±1 gives 0.5 and ±2
                // gives 1.0 again.
                float scaleFactor = Math.abs(Math.abs(position) - 1) / 2 + 0.5f;
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
            }
        });
    }

    private void initview() {
        view_pager = (ExtendedViewPager) findViewById(R.id.view_pager);
        back = (Button) findViewById(R.id.back);
        share = (Button) findViewById(R.id.share);
        delete = (Button) findViewById(R.id.delete);
        sum = (Button) findViewById(R.id.sum);
        no_log = (TextView) findViewById(R.id.no_log);
        del_bottom_layout = (LinearLayout) findViewById(R.id.del_bottom_layout);
        relativeLayout1 = (RelativeLayout) findViewById(R.id.relativeLayout1);

        // The counter shows the total, then the current page counted from 1: with 5 entries on
        // page index 2 it reads 5/3.
        sum.setText(arrayList.size() + "/" + (view_pager.getCurrentItem() + 1));
        view_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int selectedPage) {
                sum.setText(arrayList.size() + "/" + (selectedPage + 1));
            }

            @Override
            public void onPageScrolled(int scrolledPage, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        back.setOnClickListener(this);
        share.setOnClickListener(this);
        delete.setOnClickListener(this);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape switches to fullscreen and hides the bottom bar, top layout and status-bar
        // tint; portrait clears FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS and shows them again.
        // Re-setting the current item keeps the same page selected after the relayout.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            del_bottom_layout.setVisibility(View.GONE);
            relativeLayout1.setVisibility(View.GONE);
            view.setVisibility(View.GONE);
            view_pager.setCurrentItem(view_pager.getCurrentItem());
            isFullSCreen = true;
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            final WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            del_bottom_layout.setVisibility(View.VISIBLE);
            relativeLayout1.setVisibility(View.VISIBLE);
            view.setVisibility(View.VISIBLE);
            view_pager.setCurrentItem(view_pager.getCurrentItem());
            isFullSCreen = false;
        }

    }

    Handler mScreenHandler = new Handler();

    @Override
    public void onBackPressed() {
        // In fullscreen, back returns to portrait instead of closing: orientation is forced to
        // portrait, then after one second handed back to the sensor so rotating the device works
        // again, while the chrome is restored right away.
        if (isFullSCreen) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mScreenHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            }, 1000);
            final WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            del_bottom_layout.setVisibility(View.VISIBLE);
            relativeLayout1.setVisibility(View.VISIBLE);
            view.setVisibility(View.VISIBLE);
            view_pager.setCurrentItem(view_pager.getCurrentItem());
            isFullSCreen = false;
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onClick(View clickedView) {
        switch (clickedView.getId()) {
            case R.id.back:
                finish();
                break;

            case R.id.delete:
                showDeletDialog();
                break;

            case R.id.share:
                sharepics(this);
                break;

        }
    }

    private void sharepics(Context context) {

        ArrayList<String> shareModelList = new ArrayList<String>();
        // Only the current page's file path is shared, as a one-element list.
        shareModelList.add(((AlarmLogBean) arrayList.get(view_pager.getCurrentItem()).get("alarmLogBean")).getFilepath());
        LuUtil.shareImages(context, shareModelList, "分享");

    }

    private void showDeletDialog() {

        // The confirm dialog repeats the activity's status-bar tint, since it also uses a
        // translucent status bar.
        final Dialog lDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = lDialog.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ViewGroup decorViewGroup = (ViewGroup) window.getDecorView();
        View view = new View(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getStatusBarHeight(this));
        view.setLayoutParams(layoutParams);
        view.setBackgroundColor(this.getResources().getColor(R.color.color_top_bg));
        decorViewGroup.addView(view);
        lDialog.setContentView(R.layout.r_okcanceldialogprogressview);
        Button confirm = (Button) lDialog.findViewById(R.id.ok);
        TextView message = (TextView) lDialog.findViewById(R.id.dialog_message);
        message.setText(R.string.operation_delete_confirm_message);
        confirm.setText(R.string.str_ok);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The database is opened for each deletion and closed after the list is updated.
                DatabaseUtil databaseUtil = new DatabaseUtil(AlarmLogDetailsActivity.this);
                databaseUtil.open();
                Map map = (Map) arrayList.get(view_pager.getCurrentItem());
                AlarmLogBean alarmLogBean = (AlarmLogBean) map.get("alarmLogBean");
                // The file, the row keyed by the device id and the entry's creation time, and the
                // list entry are removed in that order; the pager then rebuilds because
                // TouchImageAdapter answers POSITION_NONE after notifyDataSetChanged.
                File file = new File(alarmLogBean.getFilepath());
                file.delete();
                databaseUtil.delAlarmLog(did, alarmLogBean.getCreatetime());
                arrayList.remove(view_pager.getCurrentItem());

                mAdapter.notifyDataSetChanged();
                sum.setText(arrayList.size() + "/" + (view_pager.getCurrentItem() + 1));
                // An empty list hides the pager and delete bar, shows no_log and sets the counter
                // to 0/0.
                if (arrayList.size() < 0 || arrayList.size() == 0) {
                    Log.i("arr", arrayList.size() + "");
                    no_log.setVisibility(View.VISIBLE);
                    view_pager.setVisibility(View.GONE);
                    sum.setText(arrayList.size() + "/0");
                    del_bottom_layout.setVisibility(View.GONE);
                }
                databaseUtil.close();
                lDialog.dismiss();
            }
        });

        Button cancel = (Button) lDialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lDialog.dismiss();
            }
        });
        lDialog.show();
    }

    /**
     * Pages through the same list object the activity edits, building one TouchImageView per entry
     * from its image file.
     */
    static class TouchImageAdapter extends PagerAdapter {
        private Context context;
        private ArrayList<Map<String, Object>> list;
        /**
         * Number of upcoming getItemPosition calls that must report POSITION_NONE.
         */
        private int mChildCount = 0;

        public TouchImageAdapter(Context context, ArrayList<Map<String, Object>> list) {
            super();
            this.context = context;
            this.list = list;

        }

        @Override
        public void notifyDataSetChanged() {
            // Records the item count before asking the pager to revalidate; the pager then calls
            // getItemPosition for each page it holds.
            mChildCount = getCount();
            super.notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager destroy and recreate that page, so pages after a
            // deleted entry are rebuilt with their new content. After deleting one of 5 entries
            // mChildCount is 4, which covers each held page as long as no more than 4 are held;
            // once it reaches 0 the default answer applies.
            if (mChildCount > 0) {
                mChildCount--;
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public View instantiateItem(ViewGroup view, int position) {
            Map<String, Object> map = (Map<String, Object>) list.get(position);
            AlarmLogBean alarmLogBean = (AlarmLogBean) map.get("alarmLogBean");

            // Decodes the whole file at full size; if it cannot be decoded the method returns null
            // and adds no view, leaving that page blank.
            Bitmap bitmap = BitmapFactory.decodeFile(alarmLogBean.getFilepath());
            if (bitmap == null)
                return null;
            TouchImageView imageView = new TouchImageView(view.getContext());
            imageView.setImageBitmap(bitmap);
            view.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are matched by the view itself, since instantiateItem returns the view it
            // added.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view instantiateItem added for this page.
            container.removeView((View) object);
        }
    }
}
