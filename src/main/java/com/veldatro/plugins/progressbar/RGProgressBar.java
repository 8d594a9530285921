/*
 * Keeps one shared progress-bar view for the process and places it on an activity's content
 * layout. setImagesAndLayout builds the view once from a game name and image bytes.
 * showProgressBar then attaches it on the UI thread, positions it and starts its drawing.
 * hideProgressBar clears the view's draw flag and asks for a redraw, so the view blanks itself
 * without being removed. Running state is read from a static flag on RGProgressBarView, and the
 * screen-size helpers report the display's pixel size.
 */
package com.veldatro.plugins.progressbar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.veldatro.plugins.progressbar.monstertruck.ProgressBarView_MT;
import com.veldatro.plugins.progressbar.shadowstrike2.ProgressBarView;
import com.veldatro.plugins.utilities.RGDebugTags;
import com.veldatro.plugins.utilities.RGPluginsLog;

public class RGProgressBar implements RGDebugTags{

	/**
	 * Set by setImagesAndLayout and never cleared here; it stays null when the game name maps to
	 * no view, so a later call can try again.
	 */
	private static RGProgressBarView progressBarView;

    /**
     * Constant names must match the gameName string exactly, because getView looks them up with
     * valueOf.
     */
    private enum GameName{
        Drones2,
        Hotel_Transylvania_2,
        MonsterTrucks,
    }
    
    
    /**
     * Builds the view only while none exists yet; once one is built, repeat calls are ignored,
     * even with different images or another game name.
     */
    public static void setImagesAndLayout(final Context context,String gameName,byte[] firstImg,byte[] secondImg){
    	if(progressBarView == null){	
    		RGPluginsLog.importantLog("RG_ProgressBar_Nat", "Initializing ProgressBar View Start, gameName:"+gameName);
			progressBarView = getView(context,gameName, firstImg, secondImg);
    	}
    }
    
    public static boolean isImagesAlreadyInitialized(){
    	return progressBarView != null;
    }
   
	public static void showProgressBar(final Context context,final String  position,final int padding){
		if(progressBarView == null){
			RGPluginsLog.importantLog("RG_ProgressBar_Nat", "Please set images first");
		}else if (RGProgressBarView.isProgressBarRunning){
			RGPluginsLog.importantLog("RG_ProgressBar_Nat", "Progress Bar is already running");	
		}else{
			RGPluginsLog.importantLog("RG_ProgressBar_Nat", "Start Showing Progress bar");
			// The context must be an Activity; any other type fails this cast before the UI-thread
			// work is queued.
			Activity activity =	(Activity) context;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ViewGroup layout = (ViewGroup) ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
					int index = layout.indexOfChild(progressBarView);
					// The view is added only once. A repeated show reuses the attached view and
					// only repositions and restarts it. A view left in a former activity's layout,
					// as after a rotation, is moved to this one.
					if(index < 0){
						if (progressBarView.getParent() != null) {
							((ViewGroup) progressBarView.getParent()).removeView(progressBarView);
						}
						layout.addView(progressBarView);
					}
					// Positioning runs on every show before drawing starts, so a new position or
					// padding takes effect on a reused view.
					progressBarView.resetPosition(position, padding);
					progressBarView.drawProgressBar();
				}
			});
		}
	}
   
	/**
	 * Stops the drawing loop without detaching the view. A ClassCastException from a non-Activity
	 * context, or any other exception, is caught and only printed.
	 */
	public static void hideProgressBar(Context context){
		try {	
			Activity activity = (Activity) context;
			ViewGroup layout = (ViewGroup) activity.getWindow().getDecorView();
			if (progressBarView != null) {
				stopProgressBar();
				final ViewGroup groupView = (ViewGroup) layout.findViewById(android.R.id.content);
				// The redraw is posted to the content view's queue, so it runs on the UI thread
				// after shouldDraw is already false; a view whose onDraw checks that flag then
				// paints nothing.
				groupView.post(new Runnable() {
					public void run() {
						// The view stays attached; it is only redrawn so it clears itself
						for (int i = 0; i < groupView.getChildCount(); i++) {
							if (groupView.getChildAt(i) instanceof RGProgressBarView) {
			                	 // One delayed invalidate of the whole content view covers any
			                	 // match, so the scan stops at the first RGProgressBarView child.
			                	 groupView.postInvalidateDelayed(100);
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

	private static void stopProgressBar() {
		progressBarView.shouldDraw = false;
	}

	/**
	 * GameName.valueOf throws IllegalArgumentException for a name with no constant. Example:
	 * "Drones2" gives a ProgressBarView, "MonsterTrucks" gives a ProgressBarView_MT, and
	 * Hotel_Transylvania_2, having no case, returns null.
	 */
	private static RGProgressBarView getView(Context context,String gameName,byte[]...imagesData ){
		RGProgressBarView progressBarView = null;
        switch (GameName.valueOf(gameName)) {
            case Drones2:
            	progressBarView = new ProgressBarView(context,imagesData);
                break;
            case MonsterTrucks:
            	progressBarView = new ProgressBarView_MT(context,imagesData);
            default:
                break;
        }
		return progressBarView;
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
		// Same API split as getScreenWidth, taking the height component instead.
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
	
	/**
	 * Reads the flag held on RGProgressBarView, not any state of this class.
	 */
	public static boolean isProgressBarRunning() {
		return RGProgressBarView.isProgressBarRunning;
	}
	
	public static void printLog(String message) {
      RGPluginsLog.importantLog("RG_Utils_Nat: ", message);
  }
}
