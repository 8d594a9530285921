/*
 * Runs the background download as an Android started service. It reads a path from shared
 * preferences, parses the JSON file at that path into FileMetaData entries and groups them by
 * priority. It then hands one priority group at a time, in ascending order, to a new
 * QueueDownloader. QueueDownloader reports back through onListDownloadStart, onListDownloadFinish,
 * updateProgress and updateSpeed, which forward to the static managerListener. On an error the
 * service either waits, with a growing delay, until the network returns and resumes, or cancels
 * and posts a retry notification. The static instance field lets NotificationActionReceiver stop
 * the running service.
 */
package com.veldatro.plugins.downloader;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veldatro.plugins.utilities.DeviceUtility;
import com.veldatro.plugins.utilities.RGDebugTags;
import com.veldatro.plugins.utilities.RGPluginsLog;
import com.veldatro.plugins.utilities.Util;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class DownloaderService extends Service implements RGDebugTags, Constants {

	/**
	 * Private static and changed only in rescheduleDownloader, so its growth carries over to later
	 * retries and to later service instances in the same process.
	 */
	private static int retryWaitTime = 5000; // in milliseconds
	private List<FileMetaData> fileMetaDataList;
	/**
	 * Maps each priority to its entries in JSON order; preparePriorityList fills it and its key
	 * set drives getNextPriorityNumber.
	 */
	private Hashtable<Integer, List<FileMetaData>> priorityTable = new Hashtable<Integer, List<FileMetaData>>();
	/**
	 * Holds the priority key of the group being downloaded, or -1 when getNextPriorityNumber found
	 * none.
	 */
	private int currentPriority = -1; // Priority to run background filedownload
										// service
	static volatile OnDownloadProgressListener managerListener;
	private QueueDownloader queueDownloader;
	private boolean isBackgroundDownloadingEnabled = true;
	private String notificationAction;

	/**
	 * Set in onCreate only when the download goes ahead and cleared by finishService; other
	 * classes use it to stop the running service.
	 */
	static volatile DownloaderService instance;

	@Override
	public IBinder onBind(Intent intent) {
		
		// Returning null means clients can only start this service, never bind to it.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		RGPluginsLog.d("RG_AssetBundle_Nat: ", "DownloaderService->onCreate");
		// NotificationActionReceiver.onCancel writes the cancel action under this key, so a
		// service started after the user cancelled stops here at once.
		notificationAction = Util.getStringFromPrefrences(getApplicationContext(), "rg_downloader_plugin",
				"rg_notification_action", "");
		if (notificationAction.equalsIgnoreCase("rg_open_notification_cancel")) {
			// The flag is cleared first, so the next start downloads normally.
			Util.putStringInPrefrences(getApplicationContext(), "rg_downloader_plugin", "rg_notification_action", "");
			finishService();
		} else {
			instance = this;
			startDownload();
		}

	}
	
	/**
	 * onCreate has already started the worker thread, so the notification flag read here can
	 * arrive after downloading began. DownloadManager hands on the listener before the start.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		RGPluginsLog.d("RG_AssetBundle_Nat: ", "DownloaderService->onStartCommand");
		if(intent != null){
			// The listener arrives as a serializable extra; a missing extra leaves the field null
			// and silences all callbacks.
			managerListener = (OnDownloadProgressListener) intent.getSerializableExtra("listener");
	    	isBackgroundDownloadingEnabled = intent.getBooleanExtra("isRGBackgroundDownloadEnabled", true);
	    	// Notifications can be shown only when background downloading is enabled, whatever the
	    	// canShowNotification extra says.
	    	if(isBackgroundDownloadingEnabled){
	    		QueueDownloader.canShowNotification = intent.getBooleanExtra("canShowNotification", true);
	    	}else{
	    		QueueDownloader.canShowNotification = false;
	    	}
	    }else{
	    	// With no intent the enabled flag keeps its current value and notifications are turned
	    	// on.
	    	QueueDownloader.canShowNotification = true;
	    }
    	RGPluginsLog.d("RG_AssetBundle_Nat: ", "IsBackgroundDownloadingEnabled: " + isBackgroundDownloadingEnabled);
    	RGPluginsLog.d("RG_AssetBundle_Nat: ", "CanShowNotification: " + QueueDownloader.canShowNotification);
    	RGPluginsLog.d("RG_AssetBundle_Nat: ", "NotiAction: " + notificationAction.equalsIgnoreCase("rg_open_notification_cancel"));
    	RGPluginsLog.d("RG_AssetBundle_Nat: ", "Intent: " + (intent == null ? "null" : intent));
    	// The service asks to be restarted only when the user has not cancelled and background
    	// downloading is enabled.
    	if((!notificationAction.equalsIgnoreCase("rg_open_notification_cancel")) && isBackgroundDownloadingEnabled){
    		RGPluginsLog.d("RG_AssetBundle_Nat: ", "Returning Start Sticky from Service");
    		return Service.START_STICKY;
    	}else{
    		RGPluginsLog.d("RG_AssetBundle_Nat: ", "Returning Start Not Sticky from Service");
    		return Service.START_NOT_STICKY;
    	}
	}

	/**
	 * Reads the metadata file path; with no path the service stops, otherwise initialize runs on a
	 * new thread so file reading and parsing stay off the thread that called onCreate.
	 */
	private void startDownload() {
		final String filePath = Util.getStringFromPrefrences(getApplicationContext(), "rg_downloader_plugin",
				"file_json_downloader", "");
		if (filePath == null || filePath.isEmpty()) {
			RGPluginsLog.d("RG_AssetBundle_Nat: ", "Meta Data (input) for download Manager is Null or Empty");
			stopSelf();
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					initialize(filePath);
				}
			}).start();
		}
	}

	private void initialize(String filePath) {
		DownloadManager.isAppInBackground(getApplicationContext());
		final String metaData = Util.readFile(filePath);
		// Starts one below the requested priority so the first getNextPriorityNumber call picks
		// the smallest key at or above it, e.g. userPriority 1 gives 0, and the first key above 0
		// is chosen.
		currentPriority = DownloadManager.userPriority - 1;
		// Parsing is attempted when there is metadata or a network; Gson turns null or empty text
		// into null, which lands in the no-files branch below.
		if ((metaData != null && !metaData.isEmpty()) || Util.isNetworkConnected(getApplicationContext())) {
			fileMetaDataList = getMetaInfoList(metaData);
			if (fileMetaDataList != null && fileMetaDataList.size() > 0) {
				// The table is filled before the first group is chosen, because
				// getNextPriorityNumber reads the field.
				priorityTable = preparePriorityList();
				startDownload(priorityTable);
			} else {
				RGPluginsLog.d("RG_AssetBundle_Nat: ", "Meta Info List is Null or Empty, No files to download");
				// Call call back for no file to download
				if (managerListener != null) {
					managerListener.onDownloadProcessFinish("", "", "No files to download", currentPriority, true);
				}
				finishService();
			}
		} else {
			RGPluginsLog.d("RG_AssetBundle_Nat: ", "Meta Data is Empty and Internet is not Connected");
			if (managerListener != null) {
				managerListener.onDownloadProcessFinish("", "", "No Internet Connection", currentPriority, true);
			}
			finishService();
		}
	}

	private void startDownload(Hashtable<Integer, List<FileMetaData>> priorityTable) {
		// Only positive priorities are downloaded; a returned key of 0 ends the process the same
		// way as -1 for none left.
		currentPriority = getNextPriorityNumber(currentPriority);
		if (currentPriority > 0) {
			startDownload(priorityTable, currentPriority);
		} else {
			RGPluginsLog.d("RG_AssetBundle_Nat: ", "Priority is Less Than or Equal to 0");
			// Call call back for final download complete
			if (managerListener != null) {
				managerListener.onDownloadProcessFinish("", "", "All files download successfully", currentPriority,
						false);
			}
			finishService();
		}
	}

	private void startDownload(Hashtable<Integer, List<FileMetaData>> priorityTable, int currentPriority) {
		RGPluginsLog.d("RG_AssetBundle_Nat: ", "Priority: " + currentPriority);
		final List<FileMetaData> currentList = priorityTable.get(currentPriority);
		// An empty or missing group is skipped by recursing to the next priority.
		if (currentList == null || currentList.isEmpty()) {
			startDownload(priorityTable);
		} else {
			// Each group gets a fresh QueueDownloader that calls back into this service as it
			// works.
			queueDownloader = new QueueDownloader(getApplicationContext(), this);
			queueDownloader.startDownload(currentList);
		}
	}

	private void resumeDownload(Hashtable<Integer, List<FileMetaData>> priorityTable) {
		// A negative priority means no group is selected, so the next one is picked; otherwise the
		// same group is started again from its list.
		if (currentPriority < 0) {
			RGPluginsLog.d("RG_AssetBundle_Nat: ", "Call Start function, currentList is Empty");
			startDownload(priorityTable);
		} else {
			RGPluginsLog.d("RG_AssetBundle_Nat: ", "Resuming Download, currentList is not Empty");
			startDownload(priorityTable, currentPriority);
		}
	}

	/**
	 * Called when a file or a priority list finishes, fails or is cancelled by the user
	 */
	public void onListDownloadFinish(boolean isError, boolean isListDownloadFinish, boolean isCancelledByUser) {
		RGPluginsLog.d("RG_AssetBundle_Nat: ", "Rescheduling");
		// Branches are checked in order: a user cancel wins over an error, an error over a
		// finished list, and a single finished file only notifies while the QueueDownloader
		// carries on.
		if(isCancelledByUser){ // If User Cancelled Download Manually
			// Call call back for error
			callManagerListenerOnFinish(Downloader.serverResponse, isError);
			if(instance != null){
				instance.finishService();
				RGPluginsLog.d("RG_AssetBundle_Nat: ", "Cancel By User: Service Killed");
			}
		} else if (isError) {
			// Call call back for error is encountered
			callManagerListenerOnFinish(Downloader.serverResponse, isError);
			// Reschedule the file download
			rescheduleDownloader();
		} else if (isListDownloadFinish) {
			// Call call back for list download complete at current priority
			callManagerListenerOnFinish("Priority List Download Complete", false);
			// A finished group moves on to the next higher priority, which ends the service once
			// none remain.
			startDownload(priorityTable);
		} else {
			// Call call back for file download complete
			callManagerListenerOnFinish("File Download Complete", false);
		}
	}

	public void onListDownloadStart() {
		callManagerListenerOnStart("Start Download");
	}

	/**
	 * Returns the smallest key greater than the argument, or -1 when none is; for keys {3, 1, 2},
	 * an argument of 1 gives 2 and an argument of 3 gives -1.
	 */
	private int getNextPriorityNumber(int currentPriority) {
		ArrayList<Integer> priorityList = new ArrayList<Integer>(priorityTable.keySet());
		Collections.sort(priorityList);
		int priorityForDownload = -1;
		for (int index = 0; index < priorityList.size(); index++) {
			final int priority = priorityList.get(index);
			if (priority > currentPriority) {
				priorityForDownload = priority;
				break;
			}
		}
		return priorityForDownload;
	}

	/**
	 * Appends into the existing field table and returns that same table, so entries of one
	 * priority keep their list order; priorities [2, 1, 2] for a, b, c give {1: [b], 2: [a, c]}.
	 */
	private Hashtable<Integer, List<FileMetaData>> preparePriorityList() {
		final int size = fileMetaDataList.size();
		for (int index = 0; index < size; index++) {
			final FileMetaData metaInfo = fileMetaDataList.get(index);
			final int priority = metaInfo.priority;
			if (priorityTable.containsKey(priority)) {
				List<FileMetaData> list = priorityTable.get(priority);
				list.add(metaInfo);
			} else {
				List<FileMetaData> list = new ArrayList<FileMetaData>();
				priorityTable.put(priority, list);
				list.add(metaInfo);
			}
		}

		return priorityTable;
	}

	private void rescheduleDownloader() {
		// The current queue is cancelled before any retry, so resumeDownload always starts a new
		// QueueDownloader.
		queueDownloader.cancelProcess();

		if (!Downloader.shouldRescheduleDownload) {
			finishService(); 
		} else {
			
			// In the foreground this blocks the calling thread, sleeping and checking the network
			// until it can resume or the reschedule flag clears.
			if (!DownloadManager.isAppInBackground) {
				while (Downloader.shouldRescheduleDownload) {
					try {
						Thread.sleep(retryWaitTime);
						// Each wait adds 1.2 times itself, so 5000 ms becomes 11000, then 24200;
						// the compound assignment narrows the float back to int.
						retryWaitTime += retryWaitTime * 1.2f;
					} catch (InterruptedException exception) {
						RGPluginsLog.d("RG_AssetBundle_Nat: ", exception);
					}
					final boolean networkConnected = Util.isNetworkConnected(getApplicationContext());
					if (networkConnected) {
						RGPluginsLog.d("RG_AssetBundle_Nat: ", "Resuming download");
						resumeDownload(priorityTable);
						break;
					}
				}
			} else {
				// In the background there is no waiting: the service and the current Downloader
				// are stopped and the user gets a notification that can restart the download.
				finishService();
				if (Downloader.instance != null)
					Downloader.instance.cancelDownload(getApplicationContext());
				
				if (instance != null)
					instance.finishService();
				ShowRetryNotification();
			}
		}

	}
	private void ShowRetryNotification() 
	{
		
	        Context appContext = DownloaderService.this.getApplicationContext();
	        //Get the notification manager
	        NotificationManager notiManager = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
	        //Get the ID of large icon and small icon
	        int largeIconId = Util.getResIDFromName(appContext, "rg_push_large_icon");
	        int smallIconId = Util.getResIDFromName(appContext, "rg_push_small_icon");

	        // Falls back to the system download icon when the app defines no icon resource with
	        // that name.
	        if (largeIconId <= 0) {
	            largeIconId = android.R.drawable.stat_sys_download_done;
	        }

	        if (smallIconId <= 0) {
	            smallIconId = android.R.drawable.stat_sys_download_done;
	        }

	        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext);
	        builder.setContentTitle(DeviceUtility.getApplicationName(appContext))
	                .setContentText("Error occured in Downloading")
	                .setLocalOnly(true)
	                .setOngoing(true)
	                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
	                .setLargeIcon(Util.getBitmapFromImageId(appContext, largeIconId))
	                .setSmallIcon(smallIconId)
	                .setPriority(NotificationCompat.PRIORITY_HIGH)
	                .setDefaults(NotificationCompat.DEFAULT_ALL);

	        // This later call overrides the high priority set in the builder chain above.
	        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
	        builder.setContentIntent(getPendingIntentForRetry(appContext));
	        builder.setTicker("Error occured in Downloading");
	        // Tapping the notification and pressing its action button both send the same retry
	        // broadcast to NotificationActionReceiver.
	        builder.addAction(android.R.drawable.ic_menu_rotate, "Resume Download", getPendingIntentForRetry(appContext)); 
	        // Posting under id 3 replaces any earlier notification with that id.
	        notiManager.notify(3, builder.build());
	    	
		
	}
	
	private PendingIntent getPendingIntentForRetry(Context appContext) 
	{
	    	Intent backIntent = new Intent(appContext, NotificationActionReceiver.class);
	    	backIntent.setAction("rg_open_notification_retry");

	    	
	    	// The same intent with request code 0 yields the same PendingIntent on each call, and
	    	// FLAG_UPDATE_CURRENT refreshes its extras.
	    	return PendingIntent.getBroadcast(appContext, 0, backIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    	
	}

	/**
	 * Gson builds an ArrayList for a Collection type, which is why the cast to List holds; null or
	 * empty text returns null.
	 */
	private List<FileMetaData> getMetaInfoList(String metaData) {
		final Type listType = new TypeToken<Collection<FileMetaData>>() {
		}.getType();
		final Gson gson = new Gson();
		final Collection<FileMetaData> metaInfoCollection = gson.fromJson(metaData, listType);
		final List<FileMetaData> metaInfoList = (List<FileMetaData>) metaInfoCollection;
		return metaInfoList;
	}

	/**
	 * Reads the current entry of queueDownloader, so it may only be called while a QueueDownloader
	 * exists and has started an entry; the no-files paths call the listener directly for that
	 * reason.
	 */
	private void callManagerListenerOnFinish(String serverResponse, boolean isError) {
		if (managerListener != null) {
			managerListener.onDownloadProcessFinish(queueDownloader.currMetaData.url,
					queueDownloader.currMetaData.destPath, serverResponse, queueDownloader.currMetaData.priority, isError);
		}
	}

	private void callManagerListenerOnStart(String serverResponse) {
		if (managerListener != null) {
			managerListener.onDownloadStart(queueDownloader.currMetaData.url,
					queueDownloader.currMetaData.destPath, serverResponse, queueDownloader.currMetaData.priority);
		}
	}

	public void updateProgress(float progress) {
		if (managerListener != null) {
			managerListener.onProgressUpdate(progress);
		}
	}

	public void updateSpeed(float speedKBPerSec) {
		if (managerListener != null) {
			managerListener.onNetowrkSpeedUpdate(speedKBPerSec);
		}
	}

	/**
	 * Package-visible so NotificationActionReceiver can call it; it cancels and drops the queue
	 * before stopping, so no further callbacks reach this instance.
	 */
	void finishService() {
		if (queueDownloader != null) {
			queueDownloader.cancelProcess();
			queueDownloader = null;
		}
		stopSelf();
		instance = null;
		RGPluginsLog.d("RG_AssetBundle_Nat: ", "Download Service is Stopped Successfully");
	}
}
