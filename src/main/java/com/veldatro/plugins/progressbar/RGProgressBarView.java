package com.veldatro.plugins.progressbar;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;

/**
 * Base view of the progress bars. Sizes are given for a 1920 px wide screen and scaled to the
 * real screen width.
 */
public abstract class RGProgressBarView extends View {

	/**
	 * Static, so it is shared by all progress bar views.
	 */
	public static boolean isProgressBarRunning;
	protected boolean shouldDraw;
	protected Paint paintBitmap;

	public RGProgressBarView(Context context) {
		super(context);
		paintBitmap = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	}

	protected abstract void resetPosition(String position, int padding);

	protected abstract void drawProgressBar();

	/**
	 * Scales a length made for a 1920 px wide screen to the width of this screen.
	 */
	protected float getScaledWidth(float width) {
		return width * RGProgressBar.getScreenWidth(getContext()) / 1920f;
	}
}
