package com.xujiaji.happybubble;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Stand-in for HappyBubble's BubbleDialog (not served by a registry): a dialog that shows its
 * content next to the view that was clicked (below it), centred on that view and kept on screen.
 */
public class BubbleDialog extends Dialog {

	/** Where the bubble stands relative to the clicked view. */
	public enum Position {
		BOTTOM
	}

	private View clickedView;
	private Position position = Position.BOTTOM;
	private int width = WindowManager.LayoutParams.WRAP_CONTENT;
	private int height = WindowManager.LayoutParams.WRAP_CONTENT;
	private int margin;
	private boolean calBar;

	public BubbleDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public BubbleDialog setBubbleContentView(View view) {
		setContentView(view);
		return this;
	}

	public BubbleDialog setClickedView(View view) {
		clickedView = view;
		return this;
	}

	public BubbleDialog setPosition(Position position) {
		this.position = position;
		return this;
	}

	public BubbleDialog setTransParentBackground() {
		Window window = getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		return this;
	}

	/** The bubble's size and its distance from the clicked view. */
	public BubbleDialog setLayout(int width, int height, int margin) {
		this.width = width;
		this.height = height;
		this.margin = margin;
		return this;
	}

	/** Whether the status bar's height is taken off the clicked view's place on screen. */
	public BubbleDialog calBar(boolean calBar) {
		this.calBar = calBar;
		return this;
	}

	@Override
	public void show() {
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.gravity = Gravity.TOP | Gravity.START;
		lp.width = width;
		lp.height = height;
		if (clickedView != null && position == Position.BOTTOM) {
			int[] location = new int[2];
			clickedView.getLocationOnScreen(location);
			int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
			int x = location[0] + (clickedView.getWidth() - Math.max(width, 0)) / 2;
			lp.x = Math.max(0, Math.min(x, screenWidth - Math.max(width, 0)));
			lp.y = location[1] + clickedView.getHeight() + margin - (calBar ? statusBarHeight() : 0);
		}
		window.setAttributes(lp);
		super.show();
	}

	private int statusBarHeight() {
		Resources res = getContext().getResources();
		int id = res.getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? res.getDimensionPixelSize(id) : 0;
	}
}
