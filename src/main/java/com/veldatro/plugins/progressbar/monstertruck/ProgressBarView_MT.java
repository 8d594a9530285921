package com.veldatro.plugins.progressbar.monstertruck;

import android.content.Context;
import android.graphics.Canvas;

import com.veldatro.plugins.progressbar.shadowstrike2.ProgressBarView;

/**
 * Bar where the second image, a truck, drives along the bar instead of filling it.
 */
public class ProgressBarView_MT extends ProgressBarView {

	public ProgressBarView_MT(Context context, byte[]... imagesData) {
		super(context, imagesData);
	}

	/**
	 * Draws the whole truck, moved along the bar by the fraction.
	 */
	@Override
	protected void drawFill(Canvas canvas) {
		canvas.drawBitmap(bitmapFill, bitmapLeft + (bitmapProgressBar.getWidth() - bitmapFill.getWidth()) * fillFraction, bitmapTop, paintBitmap);
	}
}
