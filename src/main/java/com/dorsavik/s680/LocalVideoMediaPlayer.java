/*
 * Plays one local video file, named by the launching intent, on a SurfaceView, with play/pause,
 * seeking and elapsed and total time labels, in a portrait layout and in a full-screen landscape
 * layout that has its own copy of every control. onCreate builds the views, then the MediaPlayer
 * and its listeners, then the surface callback, which attaches the player's display once a surface
 * exists. startPlayVedio prepares the file on a worker thread, and onPrepared seeks to curIndex
 * and starts. mTicker then refreshes both seek bars and both time labels once a second on the
 * main-thread handler. curIndex carries the resume position across pauses, surface loss and
 * restarts, and HavePlayHistory decides whether the play buttons prepare the file or only toggle
 * pause.
 */
package com.dorsavik.s680;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

public class LocalVideoMediaPlayer extends Activity
{
    private static final String TAG = "LocalVideoMediaPlayer";
    private MediaPlayer mMediaPlayer;
    private SurfaceView mSurfaceview;//SurfaceView对象：视图组件
    private SurfaceHolder surfaceHolder;//SurfaceHolder对象：抽象接口
    /**
     * Only whether this "did" extra is null matters: it decides whether filepath is read from the
     * intent.
     */
    private String strDID = "";
    /**
     * Path handed to startPlayVedio and used to build the title; it keeps its initial value when
     * the intent has no "did" extra.
     */
    private String filepath = "";
    /**
     * Created while the activity is built on the main thread, so every runnable posted here
     * (mTicker, mHideProgress, mEnableListener, mPrepareFailed) runs on the UI thread and may
     * touch views.
     */
    private Handler mVedioViewhandler = new Handler();
    /**
     * Fields ending in _in belong to the full-screen overlay and the plain ones to the portrait
     * controls; the listeners below update both sets so either layout is current after a rotation.
     */
    private Button btn_back;
    private Button btn_back_in;
    private TextView video_record_cur_time;
    private TextView video_record_end_time;
    private TextView video_record_cur_time_in;
    private TextView video_record_end_time_in;
    private SeekBar playback_seekbar;
    private SeekBar playback_seekbar_in;
    private ImageButton video_full_screen_btn;
    private ImageButton video_record_play_btn;
    private ImageButton video_record_play_btn_in;
    private RelativeLayout top;
    private RelativeLayout top_in;
    private LinearLayout ll_vedioview_progress;
    private LinearLayout ll_vedioview_progress_in;
    private RelativeLayout rl_video_view_layout;
    /**
     * True while the landscape full-screen layout is applied; surface taps show or hide the
     * overlay only in this state, and system back leaves this state instead of closing.
     */
    private boolean isPlaying_full = false;
    /**
     * True once preparation has been requested or has finished; cleared on completion or a failed
     * prepare, so the next play press prepares the file again instead of toggling pause.
     */
    private boolean HavePlayHistory = false;
    /**
     * Millisecond position that onPrepared seeks to before starting; saved on pause and on surface
     * destruction, and reset to 0 on completion so a replay starts at the beginning.
     */
    private int curIndex = 0;
    /**
     * Follows the surface callbacks; onResume starts playback only when it is true, and onRestart
     * re-registers the callback when it is false.
     */
    private boolean isSurfaceCreated = false;
    /**
     * Whether the full-screen overlay is currently hidden; the surface click handler recomputes it
     * from top_in's visibility before using it.
     */
    boolean isProgressHide = true;
    private View view;
    private TextView tv_tittle;
    private TextView tv_tittle_in;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edumediaplayer);
        Intent intent = getIntent();
        // Must run before initview, which derives the title from filepath.
        strDID = intent.getStringExtra("did");
        if (strDID != null)
        {
            filepath = intent.getStringExtra("filepath");
        }

        // Order matters: initmedia attaches listeners to the views found by initview, and the
        // surface callback from initsurface calls setDisplay on the player that initmedia creates.
        initview();
        initmedia();
        initsurface();
    }

    private OrientationEventListener listener;

    /**
     * Maps the device's physical rotation, in degrees from 0 to 359, to a forced orientation and
     * layout; -1, reported when the device lies flat, matches no band. Readings in the gaps
     * (46–49, 131–229, 311–314) change nothing. For example, 270 falls in 230–310 and selects
     * landscape, and 90 falls in 50–130 and selects reverse landscape.
     */
    private void initsensor()
    {
        listener = new OrientationEventListener(this)
        {
            public void onOrientationChanged(int orientation)
            {
                // && binds tighter than ||, so this reads as 0–45 or 315 and above, the upright
                // band that wraps around 0.
                if ((orientation >= 0) && (orientation <= 45) || (orientation >= 315))
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    //进入Vertical状态视频的大小
                    WindowManager.LayoutParams attr = getWindow().getAttributes();
                    // ANDing with the complement clears only the fullscreen bit and leaves every
                    // other window flag as it was.
                    attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    getWindow().setAttributes(attr);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                    top.setVisibility(View.VISIBLE);
                    ll_vedioview_progress.setVisibility(View.VISIBLE);
                    top_in.setVisibility(View.GONE);
                    ll_vedioview_progress_in.setVisibility(View.GONE);
                    isPlaying_full=false;
                    // 250 dp converted to pixels with rounding: at density 2.0 this is
                    // (int)(500.5), which is 500 px.
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            (int) (250 *getResources().getDisplayMetrics().density + 0.5f));//pixel
                    mSurfaceview.setLayoutParams(lp);
                }
                if ((orientation >= 230) && (orientation <= 310))
                {
                    // The listener is off for one second and then re-enabled by mEnableListener,
                    // so the stream of readings that follows a turn does not reapply the layout
                    // many times.
                    listener.disable();
                    mVedioViewhandler.postDelayed(mEnableListener, 1000);
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);

                    //横屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                    //进入全屏之后视频的大小
                    isPlaying_full = true;
                    top.setVisibility(View.GONE);
                    top_in.setVisibility(View.VISIBLE);
                    ll_vedioview_progress_in.setVisibility(View.VISIBLE);
                    ll_vedioview_progress.setVisibility(View.GONE);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);//pixel
                    mSurfaceview.setLayoutParams(lp);
                    // The overlay controls disappear ten seconds after entering full screen; a
                    // surface tap brings them back.
                    mVedioViewhandler.postDelayed(mHideProgress, 10000);

                }
                // The same full-screen layout as the landscape band, but the requested orientation
                // is flipped by 180 degrees.
                if ((orientation >= 50) && (orientation <= 130))
                {
                    listener.disable();
                    mVedioViewhandler.postDelayed(mEnableListener, 1000);

                    //反向横屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

                    //进入全屏之后视频的大小
                    isPlaying_full = true;
                    top.setVisibility(View.GONE);
                    top_in.setVisibility(View.VISIBLE);
                    ll_vedioview_progress_in.setVisibility(View.VISIBLE);
                    ll_vedioview_progress.setVisibility(View.GONE);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);//pixel
                    mSurfaceview.setLayoutParams(lp);

                    mVedioViewhandler.postDelayed(mHideProgress, 10000);
                }

            }
        };
        listener.enable();

    }


    /**
     * Runs when the activity handles a rotation itself instead of being recreated; orientations
     * other than landscape and portrait leave the layout as it is.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            //横屏
           landscape();
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            //竖屏
            portrait();
        }
        super.onConfigurationChanged(newConfig);
    }

    private void initsurface()
    {
        // The callback registered below is what connects the player to the surface; the player
        // cannot render until surfaceCreated has passed it the holder.
        surfaceHolder = mSurfaceview.getHolder();////Surfaceview的管理类
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.addCallback(new SurfaceHolder.Callback()
        {
            /*
             * SurfaceView创建完成回调函数
             */
            @Override
            public void surfaceCreated(SurfaceHolder holder)
            {
                isSurfaceCreated = true;
                // Attaches output whenever a new surface appears, for example after returning from
                // the background, because the old surface is gone.
                mMediaPlayer.setDisplay(surfaceHolder);
            }

            /*
             * SurfaceView销毁回调函数
             */
            @Override
            public void surfaceDestroyed(SurfaceHolder holder)
            {
                isSurfaceCreated = false;

                // stop rather than pause is used because the surface is going away; the stopped
                // player must be reset and prepared again, which startPlayVedio does, and the
                // saved curIndex lets onPrepared resume at the same point.
                if (mMediaPlayer != null && mMediaPlayer.isPlaying())
                {
                    // 正在播放直接停止
                    curIndex = mMediaPlayer.getCurrentPosition();
                    mMediaPlayer.stop();
                }

            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2)
            {
            }
        });
    }

    //返回
    @Override
    public void onBackPressed()
    {
        // In full screen, back restores the portrait layout (250 dp tall surface) and keeps the
        // activity open; only from portrait does it close the activity.
        if (isPlaying_full)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            WindowManager.LayoutParams attr = getWindow().getAttributes();
            attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attr);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            top.setVisibility(View.VISIBLE);
            ll_vedioview_progress.setVisibility(View.VISIBLE);
            top_in.setVisibility(View.GONE);
            ll_vedioview_progress_in.setVisibility(View.GONE);
            isPlaying_full=false;
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    (int) (250 *getResources().getDisplayMetrics().density + 0.5f));//pixel
            mSurfaceview.setLayoutParams(lp);
        } else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The field is set to null after release so the null checks in the other callbacks and in
        // startPlayVedio's worker thread skip the released player.
        if (mMediaPlayer != null)
        {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // mTicker reposts itself every second, so this removal is what ends that loop.
        mVedioViewhandler.removeCallbacks(mTicker);
    }

    //取得状态栏高度
    private static int getStatusBarHeight(Activity activity)
    {
        // Looks up the platform's own status_bar_height dimension by name and returns it in
        // pixels, logging the resource id and value first.
        Resources resources = activity.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        Log.e("TAG", resourceId + " -> " + resources.getDimensionPixelOffset(resourceId));
        return resources.getDimensionPixelOffset(resourceId);
    }


    private void initmedia()
    {
        mMediaPlayer = new MediaPlayer();
        // Routes the video's audio to the music stream.
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                //视频准备播放
                mMediaPlayer.seekTo(curIndex);//偏移
                mMediaPlayer.start();
                HavePlayHistory = true;
                video_record_play_btn.setBackgroundResource(R.drawable.video_record_play);
                video_record_play_btn_in.setBackgroundResource(R.drawable.video_record_play);
                // The seek bars work in percent of the duration, not milliseconds; every
                // conversion below multiplies or divides by 100.
                playback_seekbar.setMax(100);
                playback_seekbar_in.setMax(100);

                video_record_end_time.setText(formatTime(mMediaPlayer.getDuration()));
                video_record_end_time_in.setText(formatTime(mMediaPlayer.getDuration()));
                // Starts the once-per-second refresh loop that moves the bars and time labels
                // while playing.
                mVedioViewhandler.post(mTicker);
            }
        });
        //监听视频是否播放完成
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            public void onCompletion(MediaPlayer play)
            {
                // Lets the screen sleep again; mTicker sets keep-screen-on only while the player
                // is playing.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//不常亮
                video_record_play_btn.setBackgroundResource(R.drawable.video_record_pause);
                video_record_play_btn_in.setBackgroundResource(R.drawable.video_record_pause);
                // The last tick can leave a bar short of the end, for example at 98, so completion
                // fills each bar and shows the full duration.
                if (playback_seekbar.getProgress() < playback_seekbar.getMax())
                {
                    video_record_cur_time.setText(formatTime(mMediaPlayer.getDuration()));
                    playback_seekbar.setProgress(playback_seekbar.getMax());
                }
                if (playback_seekbar_in.getProgress() < playback_seekbar_in.getMax())
                {
                    video_record_cur_time_in.setText(formatTime(mMediaPlayer.getDuration()));
                    playback_seekbar_in.setProgress(playback_seekbar_in.getMax());
                }
                // Both are reset so the next play press goes through startPlayVedio and starts
                // from 0.
                HavePlayHistory = false;
                curIndex = 0;
            }
        });


        // Portrait seek bar: the label tracks the bar, and releasing the thumb seeks the player
        // and copies the position to the full-screen bar.
        playback_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            // Remembers whether this drag paused the player, so releasing resumes only a video
            // that was playing when the drag began.
            boolean isPuaseFlag = false;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Fires for user drags and for mTicker's setProgress alike, so the label follows
                // both; progress 40 with a 90000 ms duration gives 40*90000/100 = 36000 ms, shown
                // as 00:00:36.
                video_record_cur_time.setText(formatTime(playback_seekbar.getProgress() * mMediaPlayer.getDuration() / 100));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                if (mMediaPlayer.isPlaying())
                {
                    mMediaPlayer.pause();
                    isPuaseFlag = true;
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                if (mMediaPlayer != null)
                {
                    // Converts percent back to milliseconds for seekTo, then mirrors the bar so
                    // both layouts show the same position.
                    mMediaPlayer.seekTo((playback_seekbar.getProgress() * mMediaPlayer.getDuration()) / 100);
                    video_record_cur_time.setText(formatTime(playback_seekbar.getProgress() * mMediaPlayer.getDuration() / 100));
                    playback_seekbar_in.setProgress(playback_seekbar.getProgress());
                }
                if (isPuaseFlag)
                {
                    mMediaPlayer.start();
                    isPuaseFlag = false;
                }

            }
        });

        // Full-screen seek bar, working like the portrait one but writing to the _in label and
        // copying its position to the portrait bar.
        playback_seekbar_in.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            boolean isPuaseFlag = false;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                video_record_cur_time_in.setText(formatTime(playback_seekbar_in.getProgress() * mMediaPlayer.getDuration() / 100));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                if (mMediaPlayer.isPlaying())
                {
                    mMediaPlayer.pause();
                    isPuaseFlag = true;
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                if (mMediaPlayer != null)
                {
                    mMediaPlayer.seekTo((playback_seekbar_in.getProgress() * mMediaPlayer.getDuration()) / 100);
                    video_record_cur_time_in.setText(formatTime(playback_seekbar_in.getProgress() * mMediaPlayer.getDuration() / 100));
                    playback_seekbar.setProgress(playback_seekbar_in.getProgress());
                }
                if (isPuaseFlag)
                {
                    mMediaPlayer.start();
                    isPuaseFlag = false;
                }

            }
        });


        // Play button with two paths: with no prepared file it zeroes both sets of labels and bars
        // and starts preparation; otherwise it toggles pause. The video_record_pause image is
        // shown while paused and video_record_play while playing.
        video_record_play_btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!HavePlayHistory)
                {
                    video_record_end_time.setText("00:00:00");
                    video_record_cur_time.setText("00:00:00");
                    playback_seekbar.setProgress(0);

                    video_record_end_time_in.setText("00:00:00");
                    video_record_cur_time_in.setText("00:00:00");
                    playback_seekbar_in.setProgress(0);
                    startPlayVedio(filepath);
                    // Set straight away, before onPrepared runs, so further taps take the pause
                    // and resume path.
                    HavePlayHistory = true;
                } else if (HavePlayHistory)
                {
                    if (mMediaPlayer.isPlaying())
                    {
                        video_record_play_btn.setBackgroundResource(R.drawable.video_record_pause);
                        video_record_play_btn_in.setBackgroundResource(R.drawable.video_record_pause);
                        if (mMediaPlayer != null)
                        {
                            mMediaPlayer.pause();// 正在播放直接暂停
                        }
                        // Screen may sleep while paused; mTicker sets keep-screen-on again only
                        // once playback is running.
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//不常亮
                    } else if (!mMediaPlayer.isPlaying())
                    {
                        video_record_play_btn.setBackgroundResource(R.drawable.video_record_play);
                        video_record_play_btn_in.setBackgroundResource(R.drawable.video_record_play);
                        if (mMediaPlayer != null)
                        {
                            mMediaPlayer.start();// 暂停中则直接开始
                            // Posts the refresh loop again so the bars and labels move as soon as
                            // playback resumes.
                            mVedioViewhandler.post(mTicker);
                        }
                    }
                }
            }
        });

        // Same behaviour as the portrait play button, for the full-screen overlay.
        video_record_play_btn_in.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!HavePlayHistory)
                {
                    video_record_end_time.setText("00:00:00");
                    video_record_cur_time.setText("00:00:00");
                    playback_seekbar.setProgress(0);

                    video_record_end_time_in.setText("00:00:00");
                    video_record_cur_time_in.setText("00:00:00");
                    playback_seekbar_in.setProgress(0);
                    startPlayVedio(filepath);
                    HavePlayHistory = true;
                } else if (HavePlayHistory)
                {
                    if (mMediaPlayer.isPlaying())
                    {
                        video_record_play_btn_in.setBackgroundResource(R.drawable.video_record_pause);
                        video_record_play_btn.setBackgroundResource(R.drawable.video_record_pause);
                        if (mMediaPlayer != null)
                        {
                            mMediaPlayer.pause();// 正在播放直接暂停
                        }
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//不常亮
                    } else if (!mMediaPlayer.isPlaying())
                    {
                        video_record_play_btn_in.setBackgroundResource(R.drawable.video_record_play);
                        video_record_play_btn.setBackgroundResource(R.drawable.video_record_play);
                        if (mMediaPlayer != null)
                        {
                            mMediaPlayer.start();// 暂停中则直接开始
                            mVedioViewhandler.post(mTicker);
                        }
                    }
                }
            }
        });

        // Both back buttons finish the activity directly, even in full screen, unlike system back.
        btn_back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        btn_back_in.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });



        // Taps on the video toggle the full-screen overlay; in portrait the controls stay as they
        // are.
        mSurfaceview.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The flag is first read back from top_in's visibility, so a hide done by
                // mHideProgress or by a layout change is taken into account before toggling.
                if (top_in.getVisibility() == View.VISIBLE)
                {
                    isProgressHide = false;
                } else
                {
                    isProgressHide = true;
                }


                if (isProgressHide && isPlaying_full)
                {
                    top_in.setVisibility(View.VISIBLE);
                    ll_vedioview_progress_in.setVisibility(View.VISIBLE);
                    isProgressHide = false;

                } else if (!isProgressHide && isPlaying_full)
                {
                    top_in.setVisibility(View.GONE);
                    ll_vedioview_progress_in.setVisibility(View.GONE);
                    isProgressHide = true;
                }
            }
        });

    }

    /**
     * Runs once a second on the main thread; while playing it keeps the screen on and converts the
     * position to percent, for example 45000 ms of 180000 gives 45000*100/180000 = 25. It reposts
     * itself whether or not the player is playing, so it keeps running while paused until
     * onDestroy removes it.
     */
    private final Runnable mTicker = new Runnable() {

        public void run() {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//常亮
                int come = mMediaPlayer.getCurrentPosition();
                playback_seekbar.setProgress((come * 100) / mMediaPlayer.getDuration());
                playback_seekbar_in.setProgress((come * 100) / mMediaPlayer.getDuration());

                video_record_cur_time.setText(formatTime(come));
                video_record_cur_time_in.setText(formatTime(come));
            }
            mVedioViewhandler.postDelayed(mTicker, 1000);
        }
    };


    /**
     * Formats milliseconds as HH:MM:SS of the part below one day; days and milliseconds are
     * computed but not printed. For example 3725000 ms is 1 h, 2 min and 5 s, giving 01:02:05.
     * Exactly one branch fires for each field, pads values 1–9 with a leading zero, prints 10 and
     * above as they are, and prints 00 for zero or negative, so a negative value within one day
     * such as -5000 gives 00:00:00.
     */
    public static String formatTime(int paramInt)
    {
        // These boxed Integers are unboxed in the arithmetic below, so the results are plain int
        // division.
        Integer millisecondsPerSecond = 1000;
        Integer millisecondsPerMinute = millisecondsPerSecond * 60;
        Integer millisecondsPerHour = millisecondsPerMinute * 60;
        Integer millisecondsPerDay = millisecondsPerHour * 24;

        int Days = (int) (paramInt / millisecondsPerDay);
        int Hours = (int) ((paramInt - (Days * millisecondsPerDay)) / millisecondsPerHour);

        int Minutes = (int) ((paramInt - (Days * millisecondsPerDay)
                - (Hours * millisecondsPerHour)) / millisecondsPerMinute);
        int Seconds = (int) ((paramInt - (Days * millisecondsPerDay)
                - (Hours * millisecondsPerHour) - (Minutes * millisecondsPerMinute)) / millisecondsPerSecond);

        int Millisecond = (int) (paramInt - (Days * millisecondsPerDay)
                - (Hours * millisecondsPerHour)
                - (Minutes * millisecondsPerMinute) - (Seconds * millisecondsPerSecond));

        StringBuffer paramString = new StringBuffer();
        if (Hours >= 10)
        {
            paramString.append(Hours + ":");
        }
        if ((Hours > 0) && (Hours < 10))
        {
            paramString.append("0" + Hours + ":");
        }
        if (Hours <= 0)
        {
            paramString.append("00:");
        }

        if (Minutes >= 10)
        {
            paramString.append(Minutes + ":");
        }
        if (Minutes <= 0)
        {
            paramString.append("00:");
        }
        if ((Minutes < 10) && (Minutes > 0))
        {
            paramString.append("0" + Minutes + ":");
        }


        if ((Seconds > 0) && (Seconds < 10))
        {
            paramString.append("0" + Seconds);
        }
        if (Seconds >= 10)
        {
            paramString.append(Seconds);
        }
        if (Seconds <= 0)
        {
            paramString.append("00");
        }

        return paramString.toString();
    }


    /**
     * Prepares the file on a worker thread and returns at once; playback begins only in the
     * onPrepared listener, which seeks to curIndex first. Any exception is printed and clears
     * HavePlayHistory, so a bad path leaves the player unprepared and the play button labels at
     * 00:00:00, and the next press prepares the file again.
     */
    private void startPlayVedio(final String path)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Reads the field once so the null check and the calls below use the same
                    // object, and a player released by onDestroy before this thread runs is
                    // skipped.
                    MediaPlayer player = mMediaPlayer;
                    if (player == null)
                    {
                        return;
                    }
                    // reset returns the player to its idle state from stopped, completed or
                    // prepared, which setDataSource requires.
                    player.reset();// 重置播放器
                    player.setDataSource(path);// 设置视频文件的路径
                    // Sets the display again here so this preparation renders even when
                    // surfaceCreated ran before an earlier reset.
                    player.setDisplay(mSurfaceview.getHolder());//在SurfaceView上显示画面
                    // Returns at once; onPrepared then runs on the main thread, since the player
                    // was created there in initmedia.
                    player.prepareAsync();// 异步预加载视频文件
                } catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                    mVedioViewhandler.post(mPrepareFailed);
                } catch (SecurityException e)
                {
                    e.printStackTrace();
                    mVedioViewhandler.post(mPrepareFailed);
                } catch (IllegalStateException e)
                {
                    e.printStackTrace();
                    mVedioViewhandler.post(mPrepareFailed);
                } catch (IOException e)
                {
                    e.printStackTrace();
                    mVedioViewhandler.post(mPrepareFailed);
                }
            }
        }).start();
    }


    private void initview()
    {
        //标题
        tv_tittle = (TextView) findViewById(R.id.tv_tittle);
        // The title is the path with every occurrence of that fixed directory text removed; a file
        // stored elsewhere shows its full path.
        String field = filepath.replace("/storage/emulated/0/S680/video/", "");
        tv_tittle.setText(field);
        tv_tittle_in = (TextView) findViewById(R.id.tv_tittle_in);
        tv_tittle_in.setText(field);


        ll_vedioview_progress = (LinearLayout) findViewById(R.id.ll_vedioview_progress);
        top = (RelativeLayout) findViewById(R.id.top);
        playback_seekbar = (SeekBar) findViewById(R.id.playback_seekbar);
        playback_seekbar_in = (SeekBar) findViewById(R.id.playback_seekbar_in);
        btn_back = (Button) findViewById(R.id.back);
        btn_back_in = (Button) findViewById(R.id.back_in);

        mSurfaceview = (SurfaceView) findViewById(R.id.surfaceview);
        video_record_cur_time = (TextView) findViewById(R.id.video_record_cur_time);
        video_record_end_time = (TextView) findViewById(R.id.video_record_end_time);
        video_record_cur_time_in = (TextView) findViewById(R.id.video_record_cur_time_in);
        video_record_end_time_in = (TextView) findViewById(R.id.video_record_end_time_in);

        video_record_play_btn = (ImageButton) findViewById(R.id.video_record_play_btn);
        video_record_play_btn_in = (ImageButton) findViewById(R.id.video_record_play_btn_in);
        video_full_screen_btn = (ImageButton) findViewById(R.id.video_full_screen_btn);
        top_in = (RelativeLayout) findViewById(R.id.top_in);

        //android:visibility="gone"相当于top_in.setVisibility(View.GONE);
        top_in.setVisibility(View.GONE);
        ll_vedioview_progress_in = (LinearLayout) findViewById(R.id.ll_vedioview_progress_in);
        ll_vedioview_progress_in.setVisibility(View.GONE);

        rl_video_view_layout = (RelativeLayout) findViewById(R.id.rl_video_view_layout);
        //以下代码可以判断现在是竖屏还是横屏：
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            landscape();
        }
        else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            portrait();
        }

    }

    //竖屏
    private void portrait()
    {
        //去掉全屏效果
        WindowManager.LayoutParams attr = getWindow().getAttributes();
        attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attr);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        //显示进度条
        top.setVisibility(View.VISIBLE);
        ll_vedioview_progress.setVisibility(View.VISIBLE);
        top_in.setVisibility(View.GONE);
        ll_vedioview_progress_in.setVisibility(View.GONE);
        isPlaying_full = false;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                (int) (200 * getResources().getDisplayMetrics().density + 0.5f));//pixel
        mSurfaceview.setLayoutParams(lp);
    }

    //横屏显示
    private void landscape()
    {
        //添加这一行，全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Log.e("onConfigurationChanged", ("LANDSCAPE"));
        isPlaying_full = true;
        //设置显示和隐藏
        top.setVisibility(View.GONE);
        top_in.setVisibility(View.VISIBLE);
        ll_vedioview_progress_in.setVisibility(View.VISIBLE);
        ll_vedioview_progress.setVisibility(View.GONE);

        //全屏参数
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);//pixel
        mSurfaceview.setLayoutParams(lp);

        mVedioViewhandler.postDelayed(mHideProgress, 10000);//10秒后隐藏进度条
    }

    private final Runnable mHideProgress = new Runnable()
    {
        @Override
        public void run()
        {
            // Hides only the full-screen overlay; the portrait controls are left alone.
            top_in.setVisibility(View.GONE);
            ll_vedioview_progress_in.setVisibility(View.GONE);
            isProgressHide = true;
        }
    };

    /**
     * Re-arms the orientation listener one second after a landscape band turns it off; listener
     * must already exist, which initsensor ensures.
     */
    private final Runnable mEnableListener = new Runnable()
    {
        @Override
        public void run()
        {
            listener.enable();
        }
    };

    private final Runnable mDisableListener = new Runnable()
    {
        @Override
        public void run()
        {
            listener.disable();
        }
    };

    /**
     * Posted from the worker thread so HavePlayHistory is written only on the main thread, like
     * the click handlers that read it.
     */
    private final Runnable mPrepareFailed = new Runnable()
    {
        @Override
        public void run()
        {
            HavePlayHistory = false;
        }
    };

    /**
     * Set by pauseBackground when the video was not playing at pause time and consumed by the next
     * onResume, which then skips autoplay once.
     */
    private boolean isVedioPause = false;

    /**
     * Coming back from the stopped state, the surface may have been destroyed; registering the
     * callback again lets setDisplay run when a new surface arrives.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (!isSurfaceCreated)
        {
            initsurface();
        }
    }

    /**
     * 稍后在主线程中继续播放；若暂停前视频未在播放则不重新开始
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        new Handler().postDelayed(new Runnable()
        {
            public void run()
            {
                // The flag is cleared as it is read, so only the resume right after a pause while
                // not playing is skipped; any later resume plays again.
                if (isVedioPause)
                {
                    isVedioPause = false;
                    return;
                }
                else if (isSurfaceCreated)
                {
                    // Re-prepares from scratch, and onPrepared seeks to the curIndex saved by
                    // pauseBackground or surfaceDestroyed, so playback continues from where it
                    // stopped.
                    startPlayVedio(filepath);
                }

            }
        }, 10);
    }


    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the state that onResume uses to decide whether to resume playback.
        pauseBackground();
    }

    /**
     * Exactly one branch applies while the player exists: a video that is not playing is marked so
     * onResume will not restart it, and a playing one has its position saved and is paused.
     */
    private void pauseBackground()
    {
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying())
        {
            isVedioPause = true;
        }
        if (mMediaPlayer != null && mMediaPlayer.isPlaying())
        {
            curIndex = mMediaPlayer.getCurrentPosition();
            mMediaPlayer.pause();
        }

    }


}
