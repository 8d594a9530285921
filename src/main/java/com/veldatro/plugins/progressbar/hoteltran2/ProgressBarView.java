/*
 * Draws a bar image along the bottom of the view with a scooter standing on it, shifted right by
 * translateX. setTranslateX only stores the value, so the scooter moves on the next redraw.
 */
package com.veldatro.plugins.progressbar.hoteltran2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Bar along the bottom of the view with a scooter standing on it at the given x.
 */
public class ProgressBarView extends View {

	private Bitmap bitmapProgressBar;
	private Bitmap bitmapScooter;
	private Paint paintBitmap;
	private float translateX;

	public ProgressBarView(Context context, Bitmap bitmapProgressBar, Bitmap bitmapScooter) {
		super(context);
		this.bitmapProgressBar = bitmapProgressBar;
		this.bitmapScooter = bitmapScooter;
		paintBitmap = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	}

	public void setTranslateX(float translateX) {
		this.translateX = translateX;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// For a 200 px tall view and a 40 px bar, the bar starts at y 160 and a 30 px scooter at y
		// 130, so the scooter rests on the bar.
		float barTop = getHeight() - bitmapProgressBar.getHeight();
		canvas.drawBitmap(bitmapProgressBar, 0, barTop, paintBitmap);
		canvas.drawBitmap(bitmapScooter, translateX, barTop - bitmapScooter.getHeight(), paintBitmap);
	}
}
