/*
 * Places the menu child at negative x and the main child over the whole area. Opening scrolls the
 * content to minus the menu width, which brings the menu in and pushes main right by that amount.
 * startScroll animates the move and computeScroll applies it step by step. currentScreen changes
 * at once, before the animation ends.
 */
package com.selvarel.chaoke.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 侧滑菜单: the first child is the menu, laid out left of the screen with its own width; the
 * second child is the main screen. Opening the menu slides the main screen right by the menu's width.
 */
public class SlideMenu extends ViewGroup {

	private static final int MAIN_SCREEN = 0;
	private static final int MENU_SCREEN = 1;

	private int currentScreen = MAIN_SCREEN;
	private Scroller scroller;

	public SlideMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		View menu = getChildAt(0);
		// The menu is measured with its own layout params for its width; main gets the parent's
		// specs so it fills the view.
		measureChild(menu, widthMeasureSpec, heightMeasureSpec);
		View main = getChildAt(1);
		main.measure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View menu = getChildAt(0);
		menu.layout(-menu.getMeasuredWidth(), 0, 0, b - t);
		View main = getChildAt(1);
		main.layout(0, 0, r - l, b - t);
	}

	private int getMenuWidth() {
		View menu = getChildAt(0);
		int width = menu.getMeasuredWidth();
		// Before the first measure the width is 0, so the declared width is used instead; negative
		// values such as MATCH_PARENT are clamped to 0.
		if (width == 0 && menu.getLayoutParams() != null) {
			width = Math.max(menu.getLayoutParams().width, 0);
		}
		return width;
	}

	public boolean isMainScreenShowing() {
		return currentScreen == MAIN_SCREEN;
	}

	public void openMenu() {
		currentScreen = MENU_SCREEN;
		switchScreen(-getMenuWidth());
	}

	public void closeMenu() {
		currentScreen = MAIN_SCREEN;
		switchScreen(0);
	}

	private void switchScreen(int targetX) {
		int dx = targetX - getScrollX();
		// The duration in milliseconds equals the distance in pixels, so a 240-pixel slide takes
		// 240 ms.
		scroller.startScroll(getScrollX(), 0, dx, 0, Math.abs(dx));
		invalidate();
	}

	@Override
	public void computeScroll() {
		// Called while drawing; each frame scrolls to the next position and asks for another until
		// the Scroller finishes.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			invalidate();
		}
	}
}
