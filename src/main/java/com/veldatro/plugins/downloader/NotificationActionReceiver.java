/*
 * Handles broadcasts from the download notification's actions. It first clears the notification,
 * then opens the app, cancels the download or starts it again, depending on the action. A cancel
 * also records the action in shared preferences, so DownloaderService.onCreate stops a service
 * started afterwards.
 */
package com.veldatro.plugins.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veldatro.plugins.utilities.RGDebugTags;
import com.veldatro.plugins.utilities.RGPluginsLog;
import com.veldatro.plugins.utilities.Util;

public class NotificationActionReceiver extends BroadcastReceiver implements RGDebugTags, Constants{

	@Override
    public void onReceive(Context context, Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			DownloadManager.cancelNotification(context);
			// An action matching no case only clears the notification.
			switch (action) 
			{
				case "rg_open_notification_open":
					onOpen(context);
					break;
				case "rg_open_notification_cancel":
					onCancel(context);
					break;
				case "rg_open_notification_retry":
					onRetry(context);
					break;
			}
		} 
		else 
		{
			RGPluginsLog.d("RG_AssetBundle_Nat: ", "Notification Cancel: Intent is Null");
		}
    }

    private void onOpen(Context context) 
    {
        // Collapses the notification shade before the app is brought forward.
        context.sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // SINGLE_TOP reuses the activity when it is already at the top instead of stacking a copy.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(launchIntent);
    }

    private void onCancel(Context context) 
    { 
    	cancelDownload(context);
    	// The flag is written after cancelling, so a service the system restarts finishes in
    	// onCreate instead of downloading.
    	Util.putStringInPrefrences(context, "rg_downloader_plugin", "rg_notification_action", "rg_open_notification_cancel");    
    }

	private void cancelDownload(Context context) 
	{
		RGPluginsLog.d("RG_AssetBundle_Nat: ", "Cancelling Download Process");

		if (Downloader.instance != null) 
		{
			Downloader.instance.cancelDownload(context);
		}

		if (DownloaderService.instance != null) 
		{
			DownloaderService.instance.finishService();
		}
	}
	private void onRetry(Context context) 
	{ 
		RGPluginsLog.d("RG_AssetBundle_Nat: ", "NotificationActionReceiver-->>Retrying download");
		
		// DownloadManager starts the download process again from its stored input.
		DownloadManager.startDownload(context);
	}
}
