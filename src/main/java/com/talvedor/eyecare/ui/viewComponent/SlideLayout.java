package com.talvedor.eyecare.ui.viewComponent;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The slide menu: the first child is the menu, the second the content laid over it. Opening moves
 * the content right by the menu's width; it starts closed, showing the content.
 */
public class SlideLayout extends FrameLayout {

	private int maxScrollX;
	private boolean menuOpen;

	public SlideLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMaxScrollX(int maxScrollX) {
		this.maxScrollX = maxScrollX;
		getChildAt(0).getLayoutParams().width = maxScrollX;
		requestLayout();
	}

	public void openMenu() {
		menuOpen = true;
		getChildAt(1).setTranslationX(maxScrollX);
	}

	public void closeMenu() {
		menuOpen = false;
		getChildAt(1).setTranslationX(0);
	}

	public boolean isMenuOpen() {
		return menuOpen;
	}
}
