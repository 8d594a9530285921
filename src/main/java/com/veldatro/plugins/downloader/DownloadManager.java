package com.veldatro.plugins.downloader;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.veldatro.plugins.utilities.RGDebugTags;
import com.veldatro.plugins.utilities.RGPluginsLog;
import com.veldatro.plugins.utilities.Util;

import java.util.Locale;

/**
 * This class handles all the downloading for Rel Plugin Manager
 * To Start downloading just call startDownload method from DownloadManager class
 * Constructor is private; instances are only created here to receive download callbacks.
 *
 */
public class DownloadManager implements RGDebugTags, OnDownloadProgressListener, Constants {
    /**
     * Fixed serialization id; an instance travels as the "listener" Intent extra in startDownload.
     */
    private static final long serialVersionUID = 3552149200695432922L;

    /**
     * Set when a new service start is requested, and cleared when the whole download process
     * finishes.
     */
    static volatile DownloadManager instance;
    /**
     * Volatile because download callbacks write these values while getProgress and
     * getSpeedKBPerSec may read them on other threads.
     */
    public static volatile float progress = 0f;
    public static volatile float speedKBPerSec;
    static String notificationMessage = "Game is Ready to Play";
    /**
     * Defaults to 1; the four-argument startDownload also passes 1.
     */
    static int userPriority = 1;
    static boolean isAppInBackground = false;

    /**
     * Private constructor, resets the overall progress.
     * Instances are only used as listener for download callbacks
     * and for communication with unity layer i.e., UnityMessageJson
     */
    private DownloadManager() {
        // Every new listener zeroes progress, including the one swapped into a running service.
        progress = 0f;
    }

    public static void setNotificationMessage(String notiMessage) {
        notificationMessage = notiMessage;
    }

    /**
     * Stores whether the current app is running in background.
     * Download notifications are cancelled once the app is in foreground.
     *
     * @param context extension context
     * @param val - true if app is running in background
     */
    public static void setIsAppInBackground(Context context, boolean val) {
        RGPluginsLog.d("RG_AssetBundle_Nat: ", "Set Is App in BG: isInBackground: " + val);

        // Returning to the foreground removes download notifications before the flag is stored.
        if (!val) {
            cancelNotification(context);
        }

        isAppInBackground = val;
        // Persisted as 1 or 0 so isAppInBackground(Context) can read it back after the static
        // field is lost.
        Util.putIntInPrefrences(context, "rg_downloader_plugin", "rg_downloader_is_app_in_background", val ? 1 : 0);
    }

    /**
     * This method free the notification that was notified by DownloaderService.
     *
     * @param context extension context
     */
    public static void cancelNotification(Context context) {
        NotificationManager notiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels ids 1 to 3; cancelling an id with nothing posted does nothing.
        notiManager.cancel(2);
        notiManager.cancel(1);
        notiManager.cancel(3);
    }

    /**
     * Checks whether the file is already downloaded at the given path.
     *
     * @param context application context
     * @param destPath local path where bundle is saved
     * @param md5 expected MD5 of the file
     * @return false / true
     */
    public static boolean isFileDownloaded(Context context, String destPath, String md5) {
        return Downloader.isFileDownloaded(context, md5, destPath);
    }

    /**
     * Get the saved MD5 that was used to download the file that is saved locally.
     *
     * @param context extension context
     * @param destPath local path where the file is saved.
     * @return saved MD5, null if file was not downloaded from extension.
     */
    public static String getMD5(Context context, String destPath) {
        return Downloader.getSavedMD5(context, destPath);
    }

    /**
     * This method is use to find out whether the current
     * app is running foreground or in background
     *
     * @param context extension context
     * @return true if app is running in background, else false
     */
    public static boolean isAppInBackground(Context context) {
        // Preferences are the source of truth; a missing value counts as foreground, and the
        // static field is refreshed from it.
        boolean isInBackground = (Util.getIntFromPrefrences(context, "rg_downloader_plugin", "rg_downloader_is_app_in_background", 0) != 0);
        isAppInBackground = isInBackground;
        RGPluginsLog.importantLog("RG_AssetBundle_Nat: ", "Is App in Background: " + isInBackground);
        return isInBackground;
    }

    /**
     * Set callback method name to call back unity method.
     *
     * @param gameObjectName - unity game object receiving the message
     * @param methodName     - method receiving the json message (UnityMessageJson)
     */
    public static void setOnDownloadStartCallback(String gameObjectName, String methodName) {
        methodNameOnStart = methodName;
        gameObjectNameOnStart = gameObjectName;
    }

    private static String methodNameOnStart;
    private static String gameObjectNameOnStart;

    /**
     * Set callback method name to call back unity method.
     *
     * @param gameObjectName - unity game object receiving the message
     * @param methodName     - method receiving the json message (UnityMessageJson)
     */
    public static void setOnDownloadFinishCallbackMethod(String gameObjectName, String methodName) {
        methodNameOnFinish = methodName;
        gameObjectNameOnFinish = gameObjectName;
    }

    private static String methodNameOnFinish;
    private static String gameObjectNameOnFinish;

    private static String filePath;
    private static boolean canShowNotification;
    private static boolean isBackgroundDownloadEnabled;

    /**
     * Starts downloading again with the values stored in preferences.
     *
     * @param context            extension context
     */
    static void startDownload(Context context) {
        // Missing values fall back to an empty path and both flags true. Priority is not restored;
        // the four-argument overload passes 1.
        filePath = Util.getStringFromPrefrences(context, "rg_downloader_plugin", "file_json_downloader", "");
        canShowNotification = Util.getIntFromPrefrences(context, "rg_downloader_plugin", "rg_ab_can_show_notification", 1) == 1;
        isBackgroundDownloadEnabled = Util.getIntFromPrefrences(context, "rg_downloader_plugin", "isRGBackgroundDownloadEnabled", 1) == 1;

        startDownload(context, filePath, canShowNotification, isBackgroundDownloadEnabled);
    }

    /**
     * Call this method to start downloading the resources required
     * for Rel if not already downloaded at the
     * path mentioned in the jsonSrc string.
     *
     * @param context               extension context
     * @param filePath              - can be either local json path or remote url
     * @param canShowNotification   - set this as true if downloading notification need to be displayed in notification bar
     * @param isBackgroundDownloadEnabled       - set this as true if bundle needs to be downloaded in background
     */
    public static void startDownload(Context context, String filePath, boolean canShowNotification, boolean isBackgroundDownloadEnabled) {
        startDownload(context, filePath, canShowNotification, isBackgroundDownloadEnabled, 1);
    }

    public static void startDownload(Context context, String filePath, boolean canShowNotification, boolean isBackgroundDownloadEnabled, int userPriority) {

        RGPluginsLog.d("RG_AssetBundle_Nat: ", "Downloadmanager->>startDownload");

        RGPluginsLog.d("RG_AssetBundle_Nat: ", "filePath: " + filePath);
        RGPluginsLog.d("RG_AssetBundle_Nat: ", "canShowNotification: " + canShowNotification);
        RGPluginsLog.d("RG_AssetBundle_Nat: ", "isBackgroundDownloadEnabled: " + isBackgroundDownloadEnabled);
        RGPluginsLog.d("RG_AssetBundle_Nat: ", "userPriority: " + userPriority);

        // Progress is reset before anything else, so polling shows 0 even when only the listener
        // gets replaced below.
        DownloadManager.progress = 0f;

        // The config file is re-read on every start, so log output can change between downloads.
        checkRGDebugFlag();

        DownloadManager.filePath = filePath;
        DownloadManager.canShowNotification = canShowNotification;

        DownloadManager.isBackgroundDownloadEnabled = isBackgroundDownloadEnabled;
        DownloadManager.userPriority = userPriority;

        // Storing these value in preference so that download service can use these values.
        Util.putStringInPrefrences(context, "rg_downloader_plugin", "file_json_downloader", filePath);
        Util.putIntInPrefrences(context, "rg_downloader_plugin", "rg_ab_can_show_notification", canShowNotification ? 1 : 0);
        Util.putIntInPrefrences(context, "rg_downloader_plugin", "isRGBackgroundDownloadEnabled", isBackgroundDownloadEnabled ? 1 : 0);

        // If a download is already running, only the listener of the running service is replaced.
        if (DownloaderService.instance != null &&
                Downloader.instance != null) {
            RGPluginsLog.d("RG_AssetBundle_Nat: ", "Another Download is in progress");
            // The running service keeps its own settings; the new path and flags only reach
            // preferences. The new listener also resets progress.
            DownloaderService.managerListener = new DownloadManager();
        } else {
            instance = new DownloadManager();
            RGPluginsLog.d("RG_AssetBundle_Nat: ", "Starting Download Process from Download Manager");
            // Clears any stored notification action before a fresh service start.
            Util.putStringInPrefrences(context, "rg_downloader_plugin", "rg_notification_action", "");
            Intent downloadIntent = new Intent(context.getApplicationContext(), DownloaderService.class);
            downloadIntent.putExtra("listener", instance);
            downloadIntent.putExtra("canShowNotification", canShowNotification);
            downloadIntent.putExtra("isRGBackgroundDownloadEnabled", isBackgroundDownloadEnabled);
            DownloaderService.managerListener = instance;
            context.startService(downloadIntent);
        }
    }


    // Asset bundle has started downloading
    @Override
    public void onDownloadStart(String message, String destPath, String error,
                                int rgDownloadType) {
        RGPluginsLog.d("RG_AssetBundle_Nat: ", "onDownloadStart callback called");

        UnityMessageJson unityMessageJson = new UnityMessageJson(
                message, destPath, error, rgDownloadType, false);
        RGPluginsLog.d("RG_AssetBundle_Nat: ", "Message: " + unityMessageJson.toString());

        // Unity is only messaged when both names are non-empty; otherwise the start event is only
        // logged.
        if ((methodNameOnStart == null || methodNameOnStart.isEmpty())
                || (gameObjectNameOnStart == null || gameObjectNameOnStart.isEmpty())) {
            // methodName is either null or empty.
            RGPluginsLog.d("RG_AssetBundle_Nat: ", "methodName or gameObjectName is Empty");
        } else
            UnityController.sendMessageToUnity(gameObjectNameOnStart, methodNameOnStart, unityMessageJson.getJsonString());
    }

    // Whole download process is complete.
    @Override
    public void onDownloadProcessFinish(String message, String destPath, String error,
                                        int rgDownloadType, boolean isError) {
        RGPluginsLog.d("RG_AssetBundle_Nat: ", "onDownloadProcessFinish callback called");

        // Only this exact error text forces progress to 100; other finishes keep the last reported
        // value.
        if (error != null && error.equals("Priority List Download Complete")) {
            progress = 100f;
        }

        // Cleared before Unity is told, so a start requested from the finish callback does not see
        // this instance.
        instance = null;

        UnityMessageJson unityMessageJson = new UnityMessageJson(
                message, destPath, error, rgDownloadType, isError);
        RGPluginsLog.d("RG_AssetBundle_Nat: ", "Message: " + unityMessageJson.toString());

        if ((methodNameOnFinish == null || methodNameOnFinish.isEmpty())
                || (gameObjectNameOnFinish == null || gameObjectNameOnFinish.isEmpty())) {
            // methodName is either null or empty.
            RGPluginsLog.d("RG_AssetBundle_Nat: ", "methodName or gameObjectName is Empty");
        } else
            UnityController.sendMessageToUnity(gameObjectNameOnFinish, methodNameOnFinish, unityMessageJson.getJsonString());

    }

    /**
     * Only stores the latest value; Unity reads it through getProgress.
     */
    @Override
    public void onProgressUpdate(float progress) {
        DownloadManager.progress = progress;
    }

    @Override
    public void onNetowrkSpeedUpdate(float speedKBPerSec) {
        DownloadManager.speedKBPerSec = speedKBPerSec;
    }

    public static float getProgress() {
        return progress;
    }

    public static float getSpeedKBPerSec() {
        return speedKBPerSec;
    }

    public static boolean isDownloadInProgress() {
        // True while either the service or the downloader instance still exists.
        return !(Downloader.instance == null && DownloaderService.instance == null);
    }

    public static boolean isDownloadInProgress(String destPath) {
        // Looks only at Downloader.instance, so it is false while the service exists without a
        // downloader. A null destPath argument gives false. The instance is read once, as the
        // download thread may clear it meanwhile.
        Downloader downloader = Downloader.instance;
        return !(downloader == null || !downloader.destPath.equals(destPath));
    }

    public static boolean isDownloadInProgress(FileMetaData fileMetaData) {
        Downloader downloader = Downloader.instance;
        return !(downloader == null || !downloader.destPath.equals(fileMetaData.getDestPath()));
    }

    /**
     * Get the destination Path of download currently in progress.
     *
     * @return return, null in case no download is in progress.
     */
    public static String getDownloadInProgress() {
        // Null means no Downloader instance exists, even if the service is still running.
        Downloader downloader = Downloader.instance;
        return (downloader != null) ? downloader.destPath : null;
    }

    /**
     * Cancel any download if in progress.
     *
     * @param context extension context
     */
    public static void cancelDownloadInProgress(Context context) {
        // Local copy so the null check and the cancel call use the same object if instance changes
        // meanwhile.
        Downloader downloader = Downloader.instance;
        if (downloader != null) {
            downloader.cancelDownload(context);
        }
    }

    /**
     * Checks whether the logs for RG plugins should be printed or not.
     */
    private static void checkRGDebugFlag() {
        // Any failure while reading the config leaves the current isDebug value unchanged.
        try {
            String fileContents = Util.readFileFromExternalStorage("RGPluginsConfig.txt");
            if (fileContents == null || fileContents.isEmpty() ||
                    !fileContents.toLowerCase(Locale.getDefault()).contains("abdownloadernativelogs")) {
                RGPluginsLog.isDebug = false;
            } else {
                RGPluginsLog.isDebug = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
