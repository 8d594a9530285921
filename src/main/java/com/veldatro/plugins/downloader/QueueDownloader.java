/*
 * Drives one priority list. For each FileMetaData it creates a Downloader, starts its threads and
 * polls every 500 ms, passing list-wide progress and speed to DownloaderService, plus a
 * notification while the app is in the background. Each file that succeeds is reported with
 * onListDownloadFinish; the end of the list gets one more report whose second flag is true. The
 * volatile isCancelled flag, set by cancelProcess, ends both loops.
 */
package com.veldatro.plugins.downloader;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.veldatro.plugins.utilities.DeviceUtility;
import com.veldatro.plugins.utilities.RGDebugTags;
import com.veldatro.plugins.utilities.RGPluginsLog;
import com.veldatro.plugins.utilities.Util;

import java.util.List;

/**
 * Downloads the files of one priority list one after another, on the calling thread, and reports
 * each file and the end of the list to the service. After cancelProcess it reports nothing more.
 */
class QueueDownloader implements RGDebugTags, Constants {
	private static final int POLL_TIME = 500; // in milliseconds
	/**
	 * Static, so the setting is shared by every instance.
	 */
	static boolean canShowNotification = true;
	FileMetaData currMetaData;
	private Context context;
	private DownloaderService service;
	private Downloader downloader;
	/**
	 * Volatile because cancelProcess may run on a different thread from the one polling in
	 * startDownload.
	 */
	private volatile boolean isCancelled = false;

	QueueDownloader(Context context, DownloaderService service) {
		this.context = context;
		this.service = service;
	}

	void startDownload(List<FileMetaData> metaDataList) {
		final int size = metaDataList.size();
		for (int index = 0; index < size && !isCancelled; index++) {
			currMetaData = metaDataList.get(index);
			service.onListDownloadStart();
			downloader = new Downloader(context);
			downloader.InitiateDownload(currMetaData);
			downloader.startDownloaderThreads();
			int lastBytes = downloader.downloadedBytes;
			while (!downloader.isProcessFinished && !isCancelled) {
				try {
					Thread.sleep(POLL_TIME);
				} catch (InterruptedException e) {
					RGPluginsLog.e("RG_AssetBundle_Nat: ", e);
				}
				// Progress of the whole list, each file counting the same
				float progress = (index * 100f + downloader.getDownloadProgress()) / size;
				// Bytes gained since the last poll, divided by 1024 and by 0.5 s. For example,
				// 256000 bytes gives 250 KB / 0.5 = 500 KB/s. The nominal interval is used even if
				// the sleep was interrupted early.
				downloader.speedKBPerSecond = (downloader.downloadedBytes - lastBytes) / 1024f / (POLL_TIME / 1000f);
				lastBytes = downloader.downloadedBytes;
				service.updateProgress(progress);
				service.updateSpeed(downloader.speedKBPerSecond);
				if (canShowNotification && DownloadManager.isAppInBackground) {
					showProgressNotification(progress);
				}
			}
			// The static instance is cleared before the outcome is checked, on every path out of
			// the loop.
			Downloader.instance = null;
			if (isCancelled) {
				return;
			}
			// An error stops the whole list, so the remaining files never start; the report
			// carries whether the user cancelled.
			if (downloader.isErrorInDownload) {
				service.onListDownloadFinish(true, false, downloader.isCancelledByUser);
				return;
			}
			service.onListDownloadFinish(false, false, false);
		}
		if (isCancelled) {
			return;
		}
		// Notification 1 is the progress notification; it is removed before the ready
		// notification, which is posted under id 2.
		getNotificationManager().cancel(1);
		if (canShowNotification && DownloadManager.isAppInBackground) {
			showReadyNotification();
		}
		service.onListDownloadFinish(false, true, false);
	}

	/**
	 * Stops the running file and any report still to come.
	 */
	void cancelProcess() {
		isCancelled = true;
		if (downloader != null) {
			downloader.stopAllDownloaderThreads();
		}
	}

	private void showProgressNotification(float progress) {
		// The percent is truncated to a whole number for both the text and the bar.
		NotificationCompat.Builder builder = getNotificationBuilder("Downloading " + (int) progress + "%");
		builder.setOngoing(true)
				.setProgress(100, (int) progress, false)
				.setContentIntent(getPendingIntent("rg_open_notification_open"))
				.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Cancel", getPendingIntent("rg_open_notification_cancel"));
		getNotificationManager().notify(1, builder.build());
	}

	private void showReadyNotification() {
		NotificationCompat.Builder builder = getNotificationBuilder(DownloadManager.notificationMessage);
		builder.setAutoCancel(true)
				.setContentIntent(getPendingIntent("rg_open_notification_open"));
		getNotificationManager().notify(2, builder.build());
	}

	private NotificationCompat.Builder getNotificationBuilder(String text) {
		int smallIconId = Util.getResIDFromName(context, "rg_push_small_icon");
		// Missing app icons fall back to the system download icon.
		if (smallIconId <= 0) {
			smallIconId = android.R.drawable.stat_sys_download;
		}
		return new NotificationCompat.Builder(context)
				.setContentTitle(DeviceUtility.getApplicationName(context))
				.setContentText(text)
				.setSmallIcon(smallIconId)
				.setOnlyAlertOnce(true);
	}

	private PendingIntent getPendingIntent(String action) {
		Intent intent = new Intent(context, NotificationActionReceiver.class);
		intent.setAction(action);
		// Both actions use request code 0, but their intents differ by action, so each gets its
		// own PendingIntent.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private NotificationManager getNotificationManager() {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
