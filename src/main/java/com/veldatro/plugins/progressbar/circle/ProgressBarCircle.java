/*
 * Draws one image, scaled to a square, spinning in place at the screen's top-right corner. The
 * constructor decodes and sizes the image and fixes its top-left position. drawProgressBar starts
 * a background thread that requests a redraw every 20 ms while shouldDraw is true, and each onDraw
 * turns the image 4 degrees further about its centre. Clearing shouldDraw, as
 * RGProgressBar.hideProgressBar does, ends that thread and makes the next onDraw paint nothing.
 */
package com.veldatro.plugins.progressbar.circle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.veldatro.plugins.progressbar.RGProgressBar;
import com.veldatro.plugins.progressbar.RGProgressBarView;
import com.veldatro.plugins.utilities.RGDebugTags;
import com.veldatro.plugins.utilities.RGPluginsLog;

public class ProgressBarCircle extends RGProgressBarView implements RGDebugTags{

	private Bitmap bitmapProressBar;
	private int padding = 5;
	
	private int bitmapLeft;
	private int bitmapTop;
	public int right;
	private Matrix matrixProgressBar;

	private float progressBarCenterX;
	private float progressBarCenterY;
	private float rotateDegrees;
	/**
	 * Static, so it holds the source width of the most recently constructed instance, which is
	 * what resizeProgressBarImage reads.
	 */
	private static int baseProgressBarWidth;

	public ProgressBarCircle(Context context, byte[]... imagesData) {
		super(context);
		matrixProgressBar = new Matrix();
		// Only the first byte array is decoded; any further arrays passed in are ignored.
		bitmapProressBar = BitmapFactory.decodeByteArray(imagesData[0], 0, imagesData[0].length);
		RGPluginsLog.importantLog("RG_Utils_Nat: ", "First Image Loaded Successfully, Height:"+bitmapProressBar.getHeight());
		
		// Width of the decoded image before scaling. The resize uses it for both sides, so the
		// result is square even if the source is not.
		baseProgressBarWidth = bitmapProressBar.getWidth();
		padding = (int) getScaledWidth(padding);
		bitmapProressBar = resizeProgressBarImage(bitmapProressBar, context);
		progressBarCenterX = bitmapProressBar.getWidth() / 2.0F;
		progressBarCenterY = bitmapProressBar.getHeight() / 2.0F;
		// Right-aligned with a gap of padding: a 1080 px screen, a 96 px scaled image and padding
		// 8 give a left of 976. bitmapTop stays 0, the top edge.
		bitmapLeft = RGProgressBar.getScreenWidth(context) - bitmapProressBar.getWidth() - padding;
	
	}

	@Override
	protected void resetPosition(String position, int padding) {
	}
	
	@Override
	protected void drawProgressBar() {
		new Thread(new Runnable() {
			int sleepTimeValue = 20;

			public void run() {
				shouldDraw = true;
				// Ends only when shouldDraw is cleared from another thread; an interrupt is
				// printed and the loop goes on.
				while (shouldDraw) {
					try {
						Thread.sleep(sleepTimeValue);
						postInvalidate();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (shouldDraw) {
			matrixProgressBar.reset();
			// Rotating about the bitmap's own centre before translating makes it spin in place at
			// (bitmapLeft, bitmapTop) instead of swinging around the canvas origin.
			matrixProgressBar.postRotate(rotateDegrees, progressBarCenterX, progressBarCenterY);
			matrixProgressBar.postTranslate(bitmapLeft, bitmapTop);
			canvas.drawBitmap(bitmapProressBar, matrixProgressBar, paintBitmap);
			// Grows without bound, but the drawn angle repeats every 90 draws, since 90 × 4 = 360.
			rotateDegrees = rotateDegrees + 4;
		}
	}

	private Bitmap resizeProgressBarImage(Bitmap bitmap, Context context) {
		return Bitmap.createScaledBitmap(bitmap, (int) getScaledWidth(baseProgressBarWidth), (int) getScaledWidth(baseProgressBarWidth), true);
	}
}
