/*
 * A TextureView that turns touch gestures on a video area either into camera pan/tilt direction
 * events or into dragging and pinch-zooming its own layout. onTouchEvent sorts each action by
 * type. One finger starts DRAG mode and a second finger starts ZOOM mode. While the view does not
 * span the screen on either axis, a drag sends start and stop events for a direction to the
 * listener; otherwise it moves the view within the screen bounds. A zoom step calls setScale,
 * which grows or shrinks the bounds and updates the edge-covering flags. Screen size must be
 * supplied (setWidthAndHright or setViewTreeObserver) before gestures, and setActivity before any
 * restore animation runs.
 */
package object.p2pipcam.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.ScaleAnimation;

public class DragTextureView extends TextureView {

	private Activity mActivity;
	/**
	 * Values passed as the listener's orienAction: 0 to 3 are drag directions, while 4 and 5
	 * report a bare touch down or release with no direction.
	 */
	public static final int PTZ_ORIENT_UP 	= 0;
	public static final int PTZ_ORIENT_DOWN 	= 1;
	public static final int PTZ_ORIENT_LEFT 	= 2;
	public static final int PTZ_ORIENT_RIGHT 	= 3;
	public static final int PTZ_TOUCH_DOWN = 4;
	public static final int PTZ_TOUCH_UP 	= 5;
	/**
	 * Last direction sent to the listener; start true means a matching stop still has to be sent.
	 */
	public class OrienAction{
		public boolean start;
		public int orientation;
	}
	private static final String TAG = "DragTextureView";
	///屏幕的长宽，实际屏幕分辨率...
	private int screen_W = 0, screen_H = 0;
	// 控件最大化允许的最大及最小长宽
	private int MAX_W;
	/**
	 * MAX_W caps growth and MIN_W caps shrinking while dragging; both are derived from the screen
	 * size as 5x and one half.
	 */
	private int MAX_H;
	private int MIN_W;
	private int MIN_H;
	//控件的原始左，顶，底，右
	private int start_Top 	= -1;
	private int start_Right = -1;
	private int start_Bottom = -1;
	private int start_Left 	= -1;
	//当前（缩放后）控件的左，顶，底，右坐标
	private int current_Top, current_Left, current_Right, current_Bottom;
	//
	private int current_x, current_y;
	// 按下时的位置
	private int start_x, start_y;
	/**
	 * Raw position at finger down, kept fixed for the whole gesture, unlike current_x/current_y
	 * which follow each move.
	 */
	private int mTouchDownX, mTouchDownY;
	
	//动画
	private ScaleAnimation scaleAnimation;

	// 初始的两个手指按下的触摸点的距离
	private float beforeLenght;
	private float afterLenght;

	//触摸的模式
	private enum MODE {
		NONE, 	// 什么都不做
		DRAG, 	// 拖动
		ZOOM 	// 放大
	}
	private MODE mode = MODE.NONE;

	//
	private ViewTreeObserver viewTreeObserver;
	private MyAsyncTask myAsyncTask;

	// 1：缩放，判断其两边是否贴边，2：移动，判断，其贴边情况
	private boolean isControl_V = false, isControl_H = false;// 是否已经贴边
	//是否启动展待动画
	private boolean isScaleAnim = false;
	/**
	 * 监听视频区域内的移动
	 */

	public interface OnPtzOrientationListener {
		/**
		 * @param view
		 * @param orienAction 操作方向，又或者停止操作
		 * @param start 启动或停止
		 */
		void OnPtzOrientation(View view, int orienAction, boolean start);
	}
	private OnPtzOrientationListener mOnPtzOrientationListener = null;
	/**
	 * Starts with start false, so the first qualifying drag always sends a start.
	 */
	private OrienAction mOrienAction = new OrienAction();
	/**
	 * True from finger down until a second finger lands or the finger moves past OMI_DISTANCE;
	 * decides whether release calls performClick.
	 */
	private boolean isClickAction = false;

	public DragTextureView(Context context) {
		super(context);
	}

	public DragTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DragTextureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 设置所在的Activity
	 * @param activity
     */
	public void setActivity(Activity activity){
		mActivity=activity;
	}

	/**
	 * 设置屏幕的宽
	 * @param screen_W
     */
	public void setScreen_W(int screen_W){
		this.screen_W = screen_W;
	}

	/**
	 * 设置屏幕的高
	 * @param screen_H
     */
	public void setScreen_H(int screen_H){
		this.screen_H = screen_H;
	}

	/**
	 * OMI_DISTANCE is the pixel tolerance for a click; CONTROL_THREHOLD is the larger offset a
	 * drag needs before it steers the camera.
	 */
	private static final int OMI_DISTANCE = 20;
	public final int CONTROL_THREHOLD = 30;

	/**
	 * 判断是否为真正的移动（超出点击的误差范围）
	 * @param event
	 * @return
     */
		private boolean isRealMove(MotionEvent event){
			int currentX = (int) event.getRawX();
			int currentY = (int) event.getRawY();
			int dx = currentX - mTouchDownX;
			int dy = currentY - mTouchDownY;
			int absDx = Math.abs(dx);
			int absDy = Math.abs(dy);
			// Example: down at (100,100) and now at (115,125) gives dy 25 > 20, so this is a real
			// move.
			if(absDx > OMI_DISTANCE || absDy > OMI_DISTANCE) return true;
			return false;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Later layout() calls from dragging and zooming also pass through here, so the sentinel
		// keeps them from overwriting the original bounds.
		if (start_Top == -1) {
			start_Top 		= t;
			start_Left 		= l;
			start_Bottom 	= b;
			start_Right 	= r;
		}
	}


	public void setViewTreeObserver() {
		viewTreeObserver =getViewTreeObserver();
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
					// screen_H of 0 means no size is known yet; once a nonzero height is stored
					// the listener stops recomputing limits.
					if(screen_H == 0) {// 尚未取得控件大小
					int w = getWidth();
					int h = getHeight();
					MAX_W = w * 5;
					MAX_H = h * 5;
					MIN_W = w/2;
					MIN_H = h/2;
					setScreen_H(h);
					setScreen_W(w);
				}
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// ACTION_MASK strips the pointer index bits, so POINTER_DOWN and POINTER_UP match
		// whichever finger caused them.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				//第一个手指按下
				onTouchDown(event);
				isClickAction = true;
				if(mOnPtzOrientationListener != null)
					mOnPtzOrientationListener.OnPtzOrientation(this, PTZ_TOUCH_DOWN, false);
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				//第二个手指按下
				onPointerDown(event);
				isClickAction = false;
				break;

			case MotionEvent.ACTION_UP:
				//最后的手指提起来
				mode = MODE.NONE;
				if(mOnPtzOrientationListener != null) {
					// Release sends either the stop for a running direction or PTZ_TOUCH_UP, never
					// both.
					if(mOrienAction.start) {
						mOnPtzOrientationListener.OnPtzOrientation(this, mOrienAction.orientation, false);
						mOrienAction.start = false;
					} else {
						mOnPtzOrientationListener.OnPtzOrientation(this, PTZ_TOUCH_UP, false);
					}
				}
				if(isClickAction)
					performClick();
				break;

			case MotionEvent.ACTION_CANCEL:
				mode = MODE.NONE;
				// Cancel stops a running direction but sends no PTZ_TOUCH_UP and never clicks.
				if(mOnPtzOrientationListener != null && mOrienAction.start) {
					mOnPtzOrientationListener.OnPtzOrientation(this, mOrienAction.orientation, false);
					mOrienAction.start = false;
				}
				break;

			case MotionEvent.ACTION_POINTER_UP:
				//有一个手指离开，但还有手指在屏幕上
				mode = MODE.NONE;
				//缩小完成后恢复到原始大小
				if (isScaleAnim) {
					doScaleAnim();
				}
				break;

			case MotionEvent.ACTION_MOVE:
				//手指移动
				onTouchMove(event);
				if(isRealMove(event)) {
					isClickAction = false;
				}
				break;
		}

		return true;
	}

	/**
	 * 当第一个坐标按下是事件
	 * 
	 * @param event
	 */
	void onTouchDown(MotionEvent event) {
		mode = MODE.DRAG;
		current_x 	= (int) event.getRawX();
		current_y 	= (int) event.getRawY();

		mTouchDownX = (int) event.getRawX();
		mTouchDownY = (int) event.getRawY();

		// start_x is the touch offset inside the view; with tempL = current_x - start_x the left
		// edge follows the finger.
		start_x		= (int) (event.getX());

		start_y 	= (int) (current_y - getTop());
	}

	/**
	 * 两个及两个以后的坐标按下事件
	 * 
	 * @param event
	 */
	void onPointerDown(MotionEvent event) {
		Log.d(TAG,"onPointerDown");
		if (event.getPointerCount() == 2) {
			mode = MODE.ZOOM;
			beforeLenght = getDistance(event);
		}
	}

	/**
	 * 第一个坐标时移动事件
	 * 
	 * @param event
	 */
	void onTouchMove(MotionEvent event) {
		if (mode == MODE.DRAG) {
			// 如果已经贴边，拖动时限制在屏幕范围内
			// 左右
			int tempL 	= 0, 
				tempR 	= 0, 
				tempT 	= 0, 
				tempB 	= 0;

			// These use current_x/current_y from the previous event, which are only refreshed
			// further down, so the applied position lags one move behind.
			tempL = current_x - start_x;
			tempR = current_x + getWidth() - start_x;
			// 上下
			tempT = current_y - start_y;
			tempB = (current_y - start_y + getHeight());
			//
			if (isControl_H) {
				//向左侧移动过程中
				if (tempL >= 0) {// 左侧已贴边，摆脱控件
					// Clamps so the enlarged view keeps covering the screen: with screen_W 1080
					// and width 2000, tempL 50 becomes 0..2000, and tempL -1000 gives tempR 1000
					// <= 1080, so it becomes -920..1080.
					tempL 	= 0;
					tempR 	= getWidth();
				}
				if (tempR <= screen_W) {
					tempL 	= screen_W - getWidth();
					tempR 	= screen_W;
				}
			} else {
				// An axis that does not cover the screen does not move.
				tempL = getLeft();
				tempR = getRight();

			}

			if (isControl_V) {
				if (tempT >= 0) {// 上侧已贴边，摆脱控件
					tempT 	= 0;
					tempB 	= getHeight();
				}

				//底部
				if (tempB <= screen_H) {
					tempT 	= screen_H - getHeight();
					tempB 	= screen_H;
				}

			} else {
				tempT = getTop();
				tempB = getBottom();
			}

			current_x 	= (int) event.getRawX();
			current_y 	= (int) event.getRawY();



			// 未贴边时按拖动方向发出云台控制，否则重新定位子控件的位置
			if (!isControl_H && !isControl_V) {
					// Example: dx 40, dy -10 exceeds the threshold and absDx > absDy with dx > 0,
					// so the direction is RIGHT.
					if(mOnPtzOrientationListener != null) {
						int dx = current_x - mTouchDownX;
						int dy = current_y - mTouchDownY;
						int absDx = Math.abs(dx);
						int absDy = Math.abs(dy);
						if (absDx > CONTROL_THREHOLD || absDy > CONTROL_THREHOLD) {
							OrienAction orienAction = new OrienAction();
							if(absDx > absDy){
								if(dx > 0){
									orienAction.orientation = PTZ_ORIENT_RIGHT;
									orienAction.start = true;
								}else{
									orienAction.orientation = PTZ_ORIENT_LEFT;
									orienAction.start = true;
								}
							} else {
								if(dy > 0){
									orienAction.orientation = PTZ_ORIENT_DOWN;
									orienAction.start = true;
								}else{
									orienAction.orientation = PTZ_ORIENT_UP;
									orienAction.start = true;
								}
							}
							// The same direction already running sends nothing, so a held drag
							// produces one start.
							if(mOrienAction.start == orienAction.start && orienAction.orientation == mOrienAction.orientation){

							} else {
								// Switching direction stops the old one before starting the new
								// one.
								if(mOrienAction.start && orienAction.orientation != mOrienAction.orientation) {
									mOnPtzOrientationListener.OnPtzOrientation(DragTextureView.this, mOrienAction.orientation, false);
								}
								mOrienAction = orienAction;
								mOnPtzOrientationListener.OnPtzOrientation(DragTextureView.this, mOrienAction.orientation, true);
							}
						}
					}
			} else {
				setPosition(tempL, tempT, tempR, tempB);
			}



		} else if (mode == MODE.ZOOM) {
			// 是否需要控制其缩小极限,以及是否满足贴边条件
			afterLenght = getDistance(event);
			float gapLenght = afterLenght - beforeLenght;//
			// Changes of 5 px or less are ignored; beforeLenght advances only when a step is
			// applied, so each scale is relative to the last applied distance.
			if (Math.abs(gapLenght) > 5f) {
				//当前缩放比例
				scale_temp 	= afterLenght / beforeLenght;
				Log.d(TAG, "scale_temp:" + scale_temp);

				setScale(scale_temp, true);
				beforeLenght 	= afterLenght;
			}
		}
	}

	private float scale_temp;

	// 计算两个手指间的距离
	float getDistance(MotionEvent event) {
		// Reads pointers 0 and 1 only, so it needs at least two pointers; it is called only in
		// ZOOM mode, which is set with exactly two fingers down.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	private void setPosition(int tempL, int tempT, int tempR, int tempB) {
		layout(tempL, tempT, tempR, tempB);
	}

	public void setScale(float destScale, boolean isDrag) {

		int temp_scale_w 	= 0;
		int temp_scale_h 	= 0;

		// Each edge moves a quarter of size times |1 - scale|, so the size changes by half of
		// that; width 1000 at scale 1.05 moves each side 12 px.
		temp_scale_w 		= (int) (getWidth() * Math.abs(1 - destScale))/4;
		temp_scale_h 		= (int) (getHeight() * Math.abs(1 - destScale))/4;

		// control the interface scope容许的最大，最小，边界的问题
		//放大及越界的情况
		if (destScale > 1 && (getWidth() <= MAX_W)) {

			// Growth continues while width is at most MAX_W; afterwards each flag records whether
			// the view now spans the whole screen on that axis.
			current_Left 	= getLeft() - temp_scale_w;
			current_Top 	= getTop() - temp_scale_h;
			current_Right 	= getRight() + temp_scale_w;
			current_Bottom 	= getBottom() + temp_scale_h;

			//新坐标
			setPosition(current_Left, current_Top, current_Right, current_Bottom);
			if(current_Top <= 0 && current_Bottom >= screen_H){
				isControl_V = true;
			}else{
				isControl_V = false;
			}

			if(current_Left <= 0 && current_Right >= screen_W){
				isControl_H = true;
			}else{
				isControl_H = false;
			}
		//缩小及复原的情况
		} else if (destScale < 1 && (isDrag ? getWidth() >= MIN_W : getWidth() > screen_W)) {
					// Shrinking stops at MIN_W during a pinch; with isDrag false it only shrinks
					// while wider than the screen.
					current_Left = getLeft() + temp_scale_w;
					current_Top = getTop() + temp_scale_h;
					current_Right = getRight() - temp_scale_w;
					current_Bottom = getBottom() - temp_scale_h;

					//上下贴边时的缩小
					if ( isControl_V && current_Top > 0) {
						// When the view covers vertically but its top would come inside, the top
						// stays at 0 and the bottom takes the whole shrink; once the bottom passes
						// screen_H it is clamped and the flag cleared.
						current_Top = 0;
						current_Bottom = getBottom() - 2 * temp_scale_h;
						if(current_Bottom < screen_H){
							current_Bottom = screen_H;
							isControl_V = false;
						}
					}
					// The bottom is held at its original layout bottom and the top absorbs the
					// shrink instead.
					if(isControl_V && current_Bottom <= start_Bottom){
						current_Bottom = start_Bottom;
						current_Top = getTop() + 2 * temp_scale_h;
						if (current_Top > 0) {
							current_Top = 0;
							isControl_V = false;
						}

					}
					//移左缩右
					if (isControl_H && current_Left >= 0) {
						// Same pinning horizontally: left held at 0, or right held at screen_W,
						// clearing isControl_H when the other edge reaches the screen.
						current_Left = 0;
						current_Right = getRight() - 2 * temp_scale_w;
						if (current_Right <= screen_W) {
							current_Right = screen_W;
							isControl_H = false;
						}
					}
					if (isControl_H && current_Right <= screen_W) {
						current_Right = screen_W;
						current_Left = getLeft() + 2 * temp_scale_w;
						if (current_Left >= 0) {
							current_Left = 0;
							isControl_H = false;
						}
					}
					if (!isControl_H && !isControl_V) {//已不再贴边，需要复原动画
						setPosition(current_Left, current_Top, current_Right, current_Bottom);
						// Marks that the next finger release should run the restore animation.
						isScaleAnim = true;
					} else {// 仍然贴边时
						setPosition(current_Left, current_Top, current_Right, current_Bottom);
					}
		}
	}

	public void doScaleAnim(){

		// Snapshots the current bounds; clearing isScaleAnim limits this to one animation per
		// shrink.
		myAsyncTask = new MyAsyncTask(screen_W, getWidth(), getHeight());
		myAsyncTask.setLTRB(getLeft(), getTop(), getRight(), getBottom());
		myAsyncTask.execute();
		isScaleAnim = false;
	}
	
	
	/**
	 * 用异步线程逐步恢复到原始大小
	 */
	class MyAsyncTask extends AsyncTask<Void, Integer, Void>{

		//最后屏幕的宽
		private int screen_W;
		//当前控件的宽，高
		private int current_Width;
		private int current_Height;
		//控件的高宽比
		private float scale_WH;
		//每次递增或递减H，V距离
		private float step_H,step_V;
		//每次递增或递减距离
		private float STEP = 1;//动画步长
		//左，顶，底，右初始化的坐标
		private int left, top, right, bottom;
		/**
		 * Each step moves the horizontal edges by 1 px and the top by the height-to-width ratio,
		 * keeping the aspect roughly constant.
		 */
		public MyAsyncTask(int screen_W, int current_Width, int current_Height){
			this.screen_W 	= screen_W;
			this.current_Width 	= current_Width;
			this.current_Height 	= current_Height;
			scale_WH 		= (float)current_Height/current_Width;//
			step_H 			= 1 * STEP;
			step_V 			= 1 * scale_WH * STEP;
		}

		public void setLTRB(int left, int top, int right, int bottom){
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
		}

		@Override
		protected Void doInBackground(Void... params) {
			//逐步扩展到原始位置
			while(current_Width < screen_W || current_Height < start_Bottom ){
				// Edges still inside the target move outward until the width reaches screen_W and
				// the height reaches start_Bottom; the int fields truncate each float step.
				if(left > 0){
					left -= step_H;
				}
				if(top > 0){
					top -= step_V;
				}
				if(right < screen_W){
					right += step_H;
				}
				if(bottom < start_Bottom){
					bottom += step_H;
				}
				current_Width = right - left;
				current_Height = bottom - top;

				// Called directly on the background thread, so the layout change is posted through
				// mActivity, which setActivity must have set.
				onProgressUpdate(left, top, right, bottom);
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					setPosition(values[0], values[1], values[2], values[3]);
				}
			});
		}
	}

	public void setOnPtzOrientationListener(OnPtzOrientationListener listener){
		mOnPtzOrientationListener = listener;
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}

	/**
	 * Alternative to setViewTreeObserver: supplies the screen size directly and derives the same
	 * 5x and half limits.
	 */
	public void setWidthAndHright(int w, int h){
		MAX_W = w * 5;
		MAX_H = h * 5;
		MIN_W = w/2;
		MIN_H = h/2;
		setScreen_H(h);
		setScreen_W(w);
	}
}
