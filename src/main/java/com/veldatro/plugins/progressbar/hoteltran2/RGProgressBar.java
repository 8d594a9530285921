/*
 * Shows an animated bar built from two images on an activity's content layout, starting over on
 * every show. show first calls destroy to stop the running thread and remove any previous view. It
 * then decodes both images on the UI thread, adds a new ProgressBarView and starts
 * fillProgressBar. That background thread moves the view's horizontal offset a small step every 10
 * ms and wraps it. The thread stops once shouldRunThread is cleared or progressBarView refers to a
 * different view.
 */
package com.veldatro.plugins.progressbar.hoteltran2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.veldatro.plugins.utilities.RGDebugTags;
import com.veldatro.plugins.utilities.RGPluginsLog;

public class RGProgressBar implements RGDebugTags{
	/**
	 * Volatile because the fill thread compares its own view with this field on every tick to
	 * learn that it has been replaced.
	 */
	public static volatile ProgressBarView progressBarView;
	/**
	 * One flag shared by every fill thread: each thread sets it true when it starts, and destroy
	 * sets it false.
	 */
	private static volatile boolean shouldRunThread;

	public static void show(final Context context,final byte[]progressBarData,final byte[]scooterData) {
		RGProgressBar.destroy(context);
		// The context must be an Activity; destroy catches a failed cast, but this cast throws.
		final Activity activity =	(Activity) context;
		activity.runOnUiThread(new Runnable() {

		    @Override
		    public void run() {
		
		            ViewGroup layout = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
		            
		            Bitmap bitmapProgressBar = BitmapFactory.decodeByteArray(progressBarData, 0, progressBarData.length);
		            System.out.println(bitmapProgressBar);
		            Bitmap bitmapScooter = BitmapFactory.decodeByteArray(scooterData, 0, scooterData.length);
		            System.out.println(bitmapScooter);
		    		
		            // Assigning the new view here makes any older fill thread's identity check
		            // fail, so that thread exits.
		            progressBarView = new ProgressBarView(context, bitmapProgressBar, bitmapScooter);
		            layout.addView(progressBarView);
		            RGProgressBar.fillProgressBar(progressBarView, activity);
		    		
		    }
		});
    }
	
	
	public static void destroy(Context context){
		try {	
			Activity activity = (Activity) context;
			ViewGroup layout = (ViewGroup) activity.getWindow().getDecorView();
			if (progressBarView != null) {
				RGProgressBar.stopProgressBar(progressBarView);
				// Removal is posted, so it runs on the UI thread after the flag has already been
				// cleared.
				final ViewGroup groupView = (ViewGroup) layout.findViewById(android.R.id.content);
				groupView.post(new Runnable() {
					public void run() {
			            for (int i = 0; i < groupView.getChildCount(); i++) {
			            	if (groupView.getChildAt(i) instanceof ProgressBarView) {
			                	 // Only the first ProgressBarView child is removed; the loop
			                	 // breaks right away, since removing shifts the later indices.
			                	 groupView.removeViewAt(i);
			                	 groupView.invalidate();
			                    printLog("remove view");
			                    break;
			                }
			            }
			        }
			    });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static void fillProgressBar(final ProgressBarView progressBarView,final Activity activity) {
		// Travel distance is the screen width plus 100 px, so the view passes fully beyond the
		// right edge before wrapping to -100.
		final int screenWidth = getScreenWidth(activity) + 100;
		new Thread(new Runnable() {
			// Pixels per millisecond, so one pass covers the distance in 15000 ms of sleep time. A
			// width of 1080 gives 1180/15000 ≈ 0.0787 px/ms, about 0.79 px per 10 ms tick.
			float translateValue = (getScreenWidth(activity) + 100) / 15000f;
			int sleepTimeValue = 10;
			float translateX = 0f;

			public void run() {
				shouldRunThread = true;
				// A later show sets the flag again for its own view, so this thread also ends once
				// its view is no longer the shown one.
				while (shouldRunThread && progressBarView == RGProgressBar.progressBarView) {
					try {
						Thread.sleep(sleepTimeValue);
						// The wrap check runs before the offset is applied, so the view never gets
						// an offset at or beyond screenWidth.
						if (translateX >= screenWidth) {
							translateX = -100f;
						}
						progressBarView.setTranslateX(translateX);
						progressBarView.postInvalidate();
						// The step is the rate times the sleep, so speed per millisecond holds if
						// sleepTimeValue changes. Real ticks take at least 10 ms, so a pass lasts
						// 15 s or longer.
						translateX += (translateValue * sleepTimeValue);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	private static void stopProgressBar(ProgressBarView progressBarView) {
		// The parameter is unused; clearing the shared flag stops every fill thread at its next
		// check.
		shouldRunThread = false;

	}

	@SuppressLint("NewApi")
	public static int getScreenWidth(Context context) {
	
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point(); 
		int width = 0;
		// From API 17, getRealSize gives the full display size including system bars; older
		// versions use getWidth, which may report less.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			printLog("getScreenWidth->>API is 17");
			display.getRealSize(size);
			width = size.x;
			}else{
			printLog("API is less than 17");
			width = display.getWidth();  // deprecated	
			}
		return width;
	}

	@SuppressLint("NewApi")
	public static int getScreenHeight(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point(); 
		int height = 0;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			printLog("getScreenHeight->>API is 17");
			display.getRealSize(size);
			height = size.y;
			}else{
			printLog("API is less than 17");
			height = display.getHeight();  // deprecated	
			}
		return height;
	}
	

	public static void printLog(String message) {
        RGPluginsLog.importantLog("RG_Utils_Nat: ", message);
    }

}
