package com.veldatro.plugins.progressbar.shadowstrike2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.veldatro.plugins.progressbar.RGProgressBar;
import com.veldatro.plugins.progressbar.RGProgressBarView;
import com.veldatro.plugins.utilities.RGDebugTags;
import com.veldatro.plugins.utilities.RGPluginsLog;

/**
 * Horizontal bar, decoded from the first byte array, filled from the left by the image decoded
 * from the second one.
 */
public class ProgressBarView extends RGProgressBarView implements RGDebugTags{

	protected Bitmap bitmapProgressBar;
	protected Bitmap bitmapFill;

	protected int bitmapLeft;
	protected int bitmapTop;
	/**
	 * Part of the fill shown, from 0 (empty) to 1 (full).
	 */
	protected float fillFraction;

	public ProgressBarView(Context context, byte[]... imagesData) {
		super(context);
		bitmapProgressBar = decodeScaled(imagesData[0]);
		RGPluginsLog.importantLog("RG_Utils_Nat: ", "First Image Loaded Successfully, Height:"+bitmapProgressBar.getHeight());
		bitmapFill = decodeScaled(imagesData[1]);
		RGPluginsLog.importantLog("RG_Utils_Nat: ", "Second Image Loaded Successfully, Height:"+bitmapFill.getHeight());
	}

	/**
	 * Centred across the screen width. "top" and "bottom" keep the scaled padding from that edge,
	 * any other position centres the bar vertically.
	 */
	@Override
	protected void resetPosition(String position, int padding) {
		int screenHeight = RGProgressBar.getScreenHeight(getContext());
		int scaledPadding = (int) getScaledWidth(padding);
		bitmapLeft = (RGProgressBar.getScreenWidth(getContext()) - bitmapProgressBar.getWidth()) / 2;
		if ("top".equals(position)) {
			bitmapTop = scaledPadding;
		} else if ("bottom".equals(position)) {
			bitmapTop = screenHeight - bitmapProgressBar.getHeight() - scaledPadding;
		} else {
			bitmapTop = (screenHeight - bitmapProgressBar.getHeight()) / 2;
		}
	}

	@Override
	protected void drawProgressBar() {
		// Each call starts a new thread that grows the fill and requests a redraw about every
		// 20 ms until shouldDraw is cleared.
		new Thread(new Runnable() {
			int sleepTimeValue = 20;

			public void run() {
				shouldDraw = true;
				isProgressBarRunning = true;
				fillFraction = 0;
				while (shouldDraw) {
					try {
						Thread.sleep(sleepTimeValue);
						// 1% per frame, so one pass from empty to full takes about 2 seconds.
						fillFraction = fillFraction >= 1 ? 0 : Math.min(1, fillFraction + 0.01f);
						postInvalidate();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				isProgressBarRunning = false;
			}
		}).start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (shouldDraw) {
			canvas.drawBitmap(bitmapProgressBar, bitmapLeft, bitmapTop, paintBitmap);
			drawFill(canvas);
		}
	}

	/**
	 * Draws the left part of the fill, as wide as the fraction of its width.
	 */
	protected void drawFill(Canvas canvas) {
		canvas.save();
		canvas.clipRect(bitmapLeft, bitmapTop, bitmapLeft + bitmapFill.getWidth() * fillFraction, bitmapTop + bitmapFill.getHeight());
		canvas.drawBitmap(bitmapFill, bitmapLeft, bitmapTop, paintBitmap);
		canvas.restore();
	}

	private Bitmap decodeScaled(byte[] imageData) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
		return Bitmap.createScaledBitmap(bitmap, (int) getScaledWidth(bitmap.getWidth()), (int) getScaledWidth(bitmap.getHeight()), true);
	}
}
