/*
 * Downloads one file over HTTP by splitting it into byte ranges, each handed to its own
 * DownloaderThread, and can resume from per-range progress saved as JSON under the app data dir. A
 * caller constructs it, calls InitiateDownload, which reports success or failure at once, rebuilds
 * threads from saved JSON, or probes the content length and creates fresh range threads, and then
 * calls startDownloaderThreads. Each thread reports back through onThreadFinish, which retries
 * failed ranges, saves progress and ends the run through onDownloadFinish. The outcome is left in
 * isProcessFinished, isErrorInDownload, isCancelledByUser and the static serverResponse. The
 * expected MD5 of each destination is kept in shared preferences and decides whether saved
 * progress still applies.
 */
package com.veldatro.plugins.downloader;

import android.content.Context;

import com.google.gson.Gson;
import com.veldatro.plugins.utilities.RGDebugTags;
import com.veldatro.plugins.utilities.RGPluginsLog;
import com.veldatro.plugins.utilities.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

class Downloader implements RGDebugTags, Constants, ThreadCompleteListener, OnDownloadFinishListener {
  // File Destination path, which is also written in MetaData
  String destPath;
  /**
   * Directory for saved range progress, built from the app data dir and FOLDER_PLUGIN_DATA, so it
   * already ends with a separator.
   */
  private String pathPluginData;
  // MD5 of the file being downloaded
  private String md5;
  /**
   * Buffer size passed to Util.extractZipFile, 1 MiB.
   */
  private static final int BUFFER_SIZE_ZIP = 1048576;
  /**
   * Set to the newest Downloader by the constructor and handed to fresh range threads as their
   * listener; cancelDownload clears it.
   */
  public static Downloader instance;
  // Source url of file which is to be downloaded
  private String srcUrl;
  /**
   * Milliseconds, used as both connect and read timeout for the length probe and the info-file
   * fetch.
   */
  private static final int CONNECTION_TIMEOUT = 3000;
  // This is the Total number of threads in which download should happen
  private static int numOfThreads = 5;
  // Folder, under the app data dir, where plugin data is stored
  private static final String FOLDER_PLUGIN_DATA = "RGPluginData" + File.separator;
  /**
   * Static, so it holds the message from the latest onDownloadFinish of any instance.
   */
  public static String serverResponse;
  /**
   * Ranges of the current run: filled by InitiateNewDownload or resumeInterruptedDownload, started
   * by startDownloaderThreads, and read by the finish checks and the JSON save.
   */
  private ArrayList<DownloaderThread> threadList = new ArrayList<>();
  Context context;
  public float speedKBPerSecond;
  /**
   * downloadedBytes and totalSize feed getDownloadProgress; InitiateDownload resets both, and a
   * resume adds the saved counts onto them.
   */
  public int downloadedBytes = 0;
  public int totalSize = 0;
  /**
   * Only grows by the saved timeTaken on resume and is written back by saveThreadInfo.
   */
  public int totalTimeTaken = 0;
  /**
   * Lets extractZipFile skip work after one successful extraction.
   */
  private boolean isFileExtracted = false;
  public long startTime = 0;
  // Set when the download process has finished
  boolean isProcessFinished = false;
  /**
   * Set together with isProcessFinished and isCancelledByUser by onDownloadFinish.
   */
  boolean isErrorInDownload = false;
  boolean isCancelledByUser = false;
  /**
   * onThreadFinish checks it for an out-of-space IOException.
   */
  Exception exceptionDuringDownload;
  /**
   * Static; each constructor sets it back to true, and a user cancel or a full disk sets it false.
   */
  static boolean shouldRescheduleDownload = true;

  /**
   * Registers itself as the static instance, so a second Downloader replaces the one that
   * cancelDownload stops.
   */
  public Downloader(Context context) {
    this.context = context;
    instance = this;
    shouldRescheduleDownload = true;
  }

  /**
   * Prepares the range threads but does not start them. Failures of the main download are reported
   * through onDownloadFinish instead of being thrown.
   */
  public void InitiateDownload(FileMetaData fileMetaData) {
    if (!Util.isNetworkConnected(context)) {
      RGPluginsLog.e("RG_AssetBundle_Nat: ", "No Internet Connection");
      onDownloadFinish("No Internet Connection", true, false);
      return;
    }
    try {
      if (Util.isMobileDataConnection(context)) {
        RGPluginsLog.importantLog("RG_AssetBundle_Nat: ", "Device Have Mobile data Connection");
        // In case of mobile data, start fewer threads
        numOfThreads = 4;
      }
      destPath = fileMetaData.getDestPath();
      srcUrl = fileMetaData.getUrl();
      pathPluginData = context.getApplicationInfo().dataDir
          + File.separator
          + FOLDER_PLUGIN_DATA;
      // Reset per call so flags and counts from an earlier run on this object don't carry over.
      isErrorInDownload = false;
      isProcessFinished = false;
      downloadedBytes = 0;
      totalSize = 0;
      md5 = fileMetaData.md5;
      boolean isDownloadResumed = false;
      // If MD5 is changed, delete the saved thread data first
      if (isMD5Changed(context, fileMetaData)) {
        boolean isDeleted = Util.deleteFile(getFilePath(pathPluginData, Util.getFileName(destPath)));
        RGPluginsLog.d("RG_AssetBundle_Nat: ", "File Deleted: " + isDeleted + ", destPath: " + destPath);
      }
      // Read after the MD5 check, so progress saved under an old MD5 is already deleted and a
      // fresh download follows.
      String savedThreadJsonData = Util.readFile(getFilePath(pathPluginData, Util.getFileName(destPath)));
      RGPluginsLog.d("RG_AssetBundle_Nat: ", "Is File Exist: " + Util.isFileExists(destPath));
      RGPluginsLog.d("RG_AssetBundle_Nat: ", "savedThreadJsonData " + (savedThreadJsonData == null ? "Null" : "Not Null"));
      RGPluginsLog.d("RG_AssetBundle_Nat: ", "savedThreadJsonData Is Empty: " + (savedThreadJsonData == null ? "true" : savedThreadJsonData.isEmpty()));
      // isMD5Changed is asked again here before saveMD5 below stores the new value; after that
      // save the two always match.
      if (!fileMetaData.shouldDownload && !isMD5Changed(context, fileMetaData)) {
        // If shouldDownload is false and MD5 is unchanged, the file
        // has already been downloaded, so just report success
        RGPluginsLog.d("RG_AssetBundle_Nat: ", "shouldDownload is false, So file already downloaded");
        // Progress is made full: with fileSize 500, downloadedBytes and totalSize both become 500
        // and getDownloadProgress gives 100.
        downloadedBytes += fileMetaData.fileSize;
        totalSize = fileMetaData.fileSize;
        downloadCompleteSuccessfully();
        return;
      }
      // The MD5 is stored before any byte arrives, so a later call with the same MD5 treats the
      // saved progress as belonging to this file and resumes it.
      saveMD5(context, fileMetaData.destPath, fileMetaData.md5);
      if (savedThreadJsonData != null && !savedThreadJsonData.isEmpty()) {
        RGPluginsLog.d("RG_AssetBundle_Nat: ", "Called DownloadResume");
        isDownloadResumed = resumeInterruptedDownload(savedThreadJsonData);
      }
      RGPluginsLog.d("RG_AssetBundle_Nat: ", "isDownloadResumed: " + isDownloadResumed);
      // A fresh start follows when there was no saved progress, the URL changed, or the JSON could
      // not be used.
      if (!isDownloadResumed) {
        // We should first delete the interrupted file
        Util.deleteFile(destPath);
        // We will start a new download
        InitiateNewDownload();
      }
      // Runs after the range setup even when that setup failed and already called
      // onDownloadFinish; its own failures are only logged and never change the download result.
      downloadABAIFile(fileMetaData);
    } catch (Exception e) {
      RGPluginsLog.e("RG_AssetBundle_Nat: ", e);
      onDownloadFinish("Exception in Plugin, " + e.getMessage(), true, false);
    }
  }

  /**
   * Probes the server once for the content length, then splits the file into ranges; threads are
   * only created here.
   */
  private void InitiateNewDownload() {
    downloadedBytes = 0;
    if (Util.isNetworkConnected(context)) {
      try {
        URL url = new URL(srcUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(CONNECTION_TIMEOUT);
        connection.setReadTimeout(CONNECTION_TIMEOUT);
        connection.connect();
        // Any 2xx passes: 200 / 100 is 2, while 404 / 100 is 4.
        if (connection.getResponseCode() / 100 != 2) {
          RGPluginsLog.e("RG_AssetBundle_Nat: ",
              "Error in Network Connection, Error Code: " + connection.getResponseCode());
          onDownloadFinish("Error in Server Connection" + "Error Code: " + connection.getResponseCode(), true, false);
          return;
        }
        // getContentLength gives -1 when the length is missing or too big for an int, which the
        // check below rejects.
        int length = connection.getContentLength();
        connection.disconnect();
        totalSize = length;
        RGPluginsLog.d("RG_AssetBundle_Nat: ", "Total Length: " + length);
        if (length <= 0) {
          RGPluginsLog.e("RG_AssetBundle_Nat: ", "Error in Network Connection, Invalid Length");
          onDownloadFinish("Error in Server Connection" + "Error Code Invalid Length", true, false);
          return;
        }
        startTime = System.currentTimeMillis();
        int[] startByteVal = divideFileLength(length);
        for (int val : startByteVal) {
          RGPluginsLog.d("RG_AssetBundle_Nat: ", "val: " + val);
        }
        // Consecutive boundaries give inclusive ranges: [0,2,4,6,8,10] makes 0-1, 2-3, 4-5, 6-7
        // and 8-9.
        for (int i = 0; i < (startByteVal.length - 1); i++) {
          int startByte = startByteVal[i];
          int endByte = startByteVal[i + 1] - 1;
          RGPluginsLog.d("RG_AssetBundle_Nat: ", "Start Byte:" + startByte + ", EndByte: " + endByte);
          // Ranges ending at zero or below get no thread; for length 3 with five threads the
          // boundaries are [0,0,0,0,0,3], so only the last range, 0-2, gets one.
          if (endByte > 0) {
            DownloaderThread downloaderThread = new DownloaderThread(srcUrl, destPath, startByte, endByte, 0, (i + 1), instance);
            threadList.add(downloaderThread);
          }
        }
      } catch (Exception e) {
        RGPluginsLog.e("RG_AssetBundle_Nat: ", e);
        onDownloadFinish("Exception in Plugin, " + e.getMessage(), true, false);
      }
    } else {
      RGPluginsLog.e("RG_AssetBundle_Nat: ", "Internet is not Connected");
      onDownloadFinish("No Internet Connection", true, false);
    }
  }

  /**
   * Fetches the companion info file in the calling thread, only when the version changed or the
   * file is missing; both its URL and destination must be non-empty.
   */
  private void downloadABAIFile(FileMetaData fileMetaData) {
    if (fileMetaData.destInfoFile == null || fileMetaData.destInfoFile.isEmpty()) {
      RGPluginsLog.d("RG_AssetBundle_Nat: ", "ABAI file, Dest is Null or Empty");
      return;
    }
    if (fileMetaData.urlInfoFile == null || fileMetaData.urlInfoFile.isEmpty()) {
      RGPluginsLog.d("RG_AssetBundle_Nat: ", "ABAI file, URL is Null or Empty");
      return;
    }
    InputStream inputStream = null;
    RandomAccessFile randomAccessFile = null;

    try {
      RGPluginsLog.d("RG_AssetBundle_Nat: ", "Downloading ABAI file, " + fileMetaData.destInfoFile);
      RGPluginsLog.d("RG_AssetBundle_Nat: ", "isVersionChanged: " + fileMetaData.isVersionChanged);
      RGPluginsLog.d("RG_AssetBundle_Nat: ", "isFileExist: " + Util.isFileExists(fileMetaData.destInfoFile));
      if (fileMetaData.isVersionChanged
          || !Util.isFileExists(fileMetaData.destInfoFile)) {
        URL abaiUrl = new URL(fileMetaData.urlInfoFile);
        final HttpURLConnection connection = (HttpURLConnection) abaiUrl.openConnection();
        connection.setConnectTimeout(CONNECTION_TIMEOUT);
        connection.setReadTimeout(CONNECTION_TIMEOUT);
        connection.connect();
        // A non-2xx answer returns quietly and leaves any existing info file untouched.
        if (connection.getResponseCode() / 100 != 2) {
          RGPluginsLog.e("RG_AssetBundle_Nat: ",
              "ABAI File: Error in Network Connection, Error Code: " + connection.getResponseCode());
          return;
        }
        inputStream = connection.getInputStream();
        ReadableByteChannel readableByteChannel = Channels.newChannel(inputStream);
        Util.createFile(fileMetaData.destInfoFile);
        randomAccessFile = new RandomAccessFile(fileMetaData.destInfoFile, "rw");
        // A former version of the file may be longer
        randomAccessFile.setLength(0);
        FileChannel fileChannel = randomAccessFile.getChannel();
        RGPluginsLog.d("RG_AssetBundle_Nat: ", "ABAI File: " + fileMetaData.urlInfoFile + ", Content length: " + connection.getContentLength());
        // 2 << 16 is 131072 bytes, a 128 KiB direct buffer.
        ByteBuffer inputBuffer = ByteBuffer.allocateDirect(2 << 16);
        // The loop ends only when read returns -1 at end of stream.
        while (readableByteChannel.read(inputBuffer) >= 0) {
          ((Buffer) inputBuffer).flip(); // limit = position; position = 0;
          fileChannel.write(inputBuffer);
          ((Buffer) inputBuffer).clear(); // position = 0; limit = capacity;
        }
      } else {
        return;
      }
    } catch (Exception e) {
      RGPluginsLog.d("RG_AssetBundle_Nat: ", "Error in Downloading ABAI file: " + fileMetaData.destInfoFile);
      if (RGPluginsLog.isDebug) {
        e.printStackTrace();
      }
      // A part of the file would count as downloaded the next time
      if (randomAccessFile != null) {
        Util.deleteFile(fileMetaData.destInfoFile);
      }
    } finally {
      // Runs on every path, including the early returns inside the try.
      Util.closeStream(inputStream);
      Util.closeStream(randomAccessFile);
    }
  }

  /**
   * Rebuilds threads from saved JSON and returns true when that state was usable, even with
   * nothing left to fetch, in which case success has already been reported.
   */
  private boolean resumeInterruptedDownload(String savedThreadJsonData) {
    boolean isDownloadResumed = false;
    try {
      RGPluginsLog.d("RG_AssetBundle_Nat: ", "Resuming Interrupted Downloading");
      if (savedThreadJsonData == null || savedThreadJsonData.isEmpty()) {
        RGPluginsLog.d("RG_AssetBundle_Nat: ", "Thread Data Empty");
        return false;
      }
      JsonData savedJsonData = new Gson().fromJson(savedThreadJsonData, JsonData.class);
      if (savedJsonData == null) {
        RGPluginsLog.d("RG_AssetBundle_Nat: ", "Saved Json data is null");
        return false;
      }
      List<ThreadJsonData> savedThreadDataList = savedJsonData.threadDataList;
      if (savedThreadDataList == null || savedThreadDataList.isEmpty()) {
        RGPluginsLog.d("RG_AssetBundle_Nat: ", "Thread Data is Empty");
        return false;
      }
      threadList.clear();
      for (ThreadJsonData savedThreadData : savedThreadDataList) {
        // If the url is not equal, download the file from beginning
        if (savedThreadData.url.equals(srcUrl)) {
          // Bytes of every saved range count toward progress, whether that range is done or not.
          downloadedBytes += savedThreadData.totalDownloadedBytes;
          // A range still needs work if it ended in error or its startByte has not passed its
          // endByte: startByte 800 with endByte 999 is resumed, 1000 with 999 is done.
          if (savedThreadData.isErrorInDownload || savedThreadData.startByte <= savedThreadData.endByte) {
            DownloaderThread downloaderThread = new DownloaderThread(savedThreadData, this);
            threadList.add(downloaderThread);
          }
        } else {
          // Delete the saved thread data so the download starts from fresh
          Util.deleteFile(getFilePath(pathPluginData, Util.getFileName(destPath)));
          RGPluginsLog.d("RG_AssetBundle_Nat: ", "Thread Data is Empty");
          return false;
        }
      }
      // Added onto the zero set in InitiateDownload, using the fileLength stored in the JSON.
      totalSize += savedJsonData.fileLength;
      totalTimeTaken += savedJsonData.timeTaken;
      // No range left means the file is complete; success is reported and InitiateDownload still
      // goes on to the info file.
      if (threadList.size() <= 0) {
        RGPluginsLog.d("RG_AssetBundle_Nat: ", "No Thread To Resume, Download was Successfull");
        downloadCompleteSuccessfully();
      }
      isDownloadResumed = true;
    } catch (Exception e) {
      isDownloadResumed = false;
      RGPluginsLog.e("RG_AssetBundle_Nat: ", e);
    }
    return isDownloadResumed;
  }

  /**
   * Last step of every outcome: records the result in fields and the static serverResponse, and
   * stores the MD5 again only on a success that wasn't cancelled.
   */
  @Override
  public void onDownloadFinish(String serverResponse, boolean isError, boolean isCancelled) {
    if (!isError && !isCancelled) {
      saveMD5(context, destPath, md5);
    }
    RGPluginsLog.d("RG_AssetBundle_Nat: ", "Downloader->>onDownloadFinish, IsError" + isError + ", IsCancelledByUser: " + isCancelled);
    isErrorInDownload = isError;
    isProcessFinished = true;
    this.isCancelledByUser = isCancelled;
    Downloader.serverResponse = serverResponse;
  }

  // this function will be called when Thread is finised
  @Override
  public void onThreadFinish(DownloaderThread thread, boolean isError, boolean isCancelled) {
    RGPluginsLog.d("RG_AssetBundle_Nat: ", "Downloader->>onThreadFinish, IsError" + isError);
    // Stop the download when the device storage is full
    if (exceptionDuringDownload != null
        && (exceptionDuringDownload instanceof IOException)) {
      String msg = exceptionDuringDownload.getMessage();
      // ENOSPC is the POSIX error for no space left on the device; progress is saved first so a
      // later run can resume once space is freed.
      if (msg != null && msg.contains("ENOSPC")) {
        shouldRescheduleDownload = false;
        saveThreadInfoToJson();
        onDownloadFinish("Memory Full", true, isCancelled);
        RGPluginsLog.d("RG_AssetBundle_Nat: ", "Low Memory Exception");
        return;
      }
    }
    // Cancellation is reported with isError true as well as isCancelled, and rescheduling is
    // turned off.
    if (isCancelled) {
      shouldRescheduleDownload = false;
      saveThreadInfoToJson();
      onDownloadFinish("Cancelled by User", true, isCancelled);
      RGPluginsLog.d("RG_AssetBundle_Nat: ", "Download Cancelled By User");
      return;
    } else if (!isError) {
      // Success needs every range thread idle and error-free; a thread finishing before the others
      // falls through to the progress log.
      if (isAllThreadFinishedWithoutError()) {
        downloadCompleteSuccessfully();
        // Saved after success so isFileDownloaded later finds every range done.
        saveThreadInfoToJson();
        RGPluginsLog.importantLog("RG_AssetBundle_Nat: ", "Time taken in file Download: " + (System.currentTimeMillis() - startTime) / 1000f + " seconds");
        return;
      }
    } else {
      // A failed range is restarted on the same thread object until its try limit is reached.
      if (!thread.isTryCountExceeds()) {
        thread.StartDownload();
      } else {
        RGPluginsLog.d("RG_AssetBundle_Nat: ", "Max try Count acheived by Thread:" + thread.id);
        // The run ends only once every thread has stopped and none can still retry, with a network
        // message whatever the actual error was.
        if (isAllThreadFinished()) {
          saveThreadInfoToJson();
          onDownloadFinish("No Internet Connection", true, false);
        }
      }
    }
    RGPluginsLog.d("RG_AssetBundle_Nat: ", "OnThreadFinishCalled->>Progress: " + getDownloadProgress());
  }

  private void downloadCompleteSuccessfully() {
    onDownloadFinish("Files Download Successfully", false, false);
  }

  /**
   * False while any range thread is alive or any ended in error; an empty list counts as finished.
   */
  private boolean isAllThreadFinishedWithoutError() {
    int size = threadList.size();
    for (int i = 0; i < size; i++) {
      DownloaderThread downloaderThread = threadList.get(i);
      if (downloaderThread.isThreadAlive) {
        return false;
      }
      if (downloaderThread.isErrorInDownload) {
        return false;
      }
    }
    return true;
  }

  /**
   * Like isAllThreadFinishedWithoutError, but an errored thread blocks only while it can still
   * retry: errored with tries left gives false, with tries used up gives true.
   */
  private boolean isAllThreadFinished() {
    int size = threadList.size();
    for (int i = 0; i < size; i++) {
      DownloaderThread downloaderThread = threadList.get(i);
      if (downloaderThread.isThreadAlive) {
        return false;
      }
      // If count is not exceeds and error in downloading the file, simply wait for another one to
      // start it successsfully.
      if (downloaderThread.isTryCountExceeds() || !downloaderThread.isErrorInDownload) {
        continue;
      }
      return false;
    }
    return true;
  }

  /**
   * Replaces the progress file with totalSize, destPath, totalTimeTaken, the current time and the
   * range list as JSON, returning Util.writeFile's result.
   */
  private boolean saveThreadInfo(List<ThreadJsonData> threadDataList) {
    JsonData jsonData = new JsonData(totalSize, destPath, totalTimeTaken, Calendar.getInstance().getTimeInMillis());
    jsonData.threadDataList = threadDataList;
    Gson gson = new Gson();
    String jsonString = gson.toJson(jsonData);

    return Util.writeFile(getFilePath(pathPluginData, Util.getFileName(destPath)), jsonString);
  }

  /**
   * After a true result, later calls return true at once whatever paths they pass; a false result
   * lets the next call try again.
   */
  public boolean extractZipFile(String filePath, String destinationPath) {
    if (!isFileExtracted) {
      RGPluginsLog.d("RG_AssetBundle_Nat: ", "Extracting Zip File");
      isFileExtracted = Util.extractZipFile(filePath, destinationPath, BUFFER_SIZE_ZIP);
    } else {
      RGPluginsLog.d("RG_AssetBundle_Nat: ", "Zip FIle Already Extracted");
    }
    return isFileExtracted;
  }

  /**
   * Splits length into numOfThreads equal parts with the remainder in the last, returning
   * numOfThreads + 1 boundaries that end at length; 12 with five threads gives [0,2,4,6,8,12], so
   * the last range is 8-11.
   */
  private int[] divideFileLength(int length) {
    int[] startByteVal;
    int startByte = 0;
    int numOfData = length / numOfThreads;
    ArrayList<Integer> arrayList = new ArrayList<Integer>();
    for (int i = 0; i < numOfThreads; i++) {
      arrayList.add(startByte);
      startByte += numOfData;
    }
    // add the last byte also in it to know the length of last thread
    arrayList.add(length);
    startByteVal = new int[arrayList.size()];
    for (int i = 0; i < startByteVal.length; i++) {
      startByteVal[i] = arrayList.get(i);
    }

    return startByteVal;
  }

  /**
   * Joins path, fileName and a trailing separator; with pathPluginData already ending in one, the
   * result has two separators in a row before fileName.
   */
  private static String getFilePath(String path, String fileName) {
    return path + File.separator + fileName + File.separator;
  }

  void onDownloadProcessFinish() {
  }

  // Threads that finish together each save; one at a time, so no write cuts into another
  synchronized boolean saveThreadInfoToJson() {
    // A null list saves nothing yet still reports true.
    if (threadList == null) {
      RGPluginsLog.d("RG_AssetBundle_Nat: ", "ThreadList is Empty, Can not save thread Data");
      return true;
    }
    List<ThreadJsonData> threadJsonDataList = new ArrayList<>();
    int size = threadList.size();
    for (int i = 0; i < size; i++) {
      DownloaderThread downloaderThread = threadList.get(i);
      if (downloaderThread != null) {
        ThreadJsonData threadJsonData = new ThreadJsonData(downloaderThread);
        threadJsonDataList.add(threadJsonData);
      }
    }
    return saveThreadInfo(threadJsonDataList);
  }

  /**
   * Starts each thread in threadList and resets startTime, so the duration logged on success is
   * measured from here.
   */
  public boolean startDownloaderThreads() {
    if (threadList == null) {
      RGPluginsLog.d("RG_AssetBundle_Nat: ", "Thread List is null, not starting download");
      return false;
    }
    int numOfThread = threadList.size();
    startTime = System.currentTimeMillis();
    RGPluginsLog.d("RG_AssetBundle_Nat: ", "Starting Thread to download data, List Size: " + threadList.size());
    for (int i = 0; i < numOfThread; i++) {
      DownloaderThread downloaderThread = threadList.get(i);
      downloaderThread.start();
    }
    return true;
  }

  // This function will stop all the working threads
  public void stopAllDownloaderThreads() {
    // Only sets each thread's shouldStopThread flag and returns without waiting for the threads.
    try {
      RGPluginsLog.d("RG_AssetBundle_Nat: ", "Stopping all working threads");
      for (DownloaderThread downloaderThread : threadList) {
        downloaderThread.shouldStopThread = true;
      }
    } catch (Exception e) {
      RGPluginsLog.e("RG_AssetBundle_Nat: ", e);
    }
  }

  /**
   * downloadedBytes 250 of totalSize 1000 gives 25.0; the float cast comes before the division,
   * which would otherwise truncate to 0, and a totalSize of zero or less gives 0.
   */
  public float getDownloadProgress() {
    float result = 0;
    if (totalSize > 0) {
      result = (float) downloadedBytes / totalSize * 100;
    }
    return result;
  }

  /**
   * Acts on the static instance, which may not be this object; clearing it makes a second call
   * only log.
   */
  public void cancelDownload(Context context) {
    if (Downloader.instance == null) {
      RGPluginsLog.d("RG_AssetBundle_Nat: ", "Cancel Button: Service is not running");
    } else {
      Downloader.instance.stopAllDownloaderThreads();
      Downloader.instance = null;
    }
  }

  /**
   * Keyed by destination path in the rg_downloader_plugin preferences, so each destination keeps
   * one stored MD5.
   */
  private static void saveMD5(Context context, String destPath, String md5) {
    Util.putStringInPrefrences(context, "rg_downloader_plugin", destPath, md5);
    RGPluginsLog.d("RG_AssetBundle_Nat: ", "Saving MD5: " + md5 + ", DestPath: " + destPath);
  }

  static String getSavedMD5(Context context, String destPath) {
    return Util.getStringFromPrefrences(context, "rg_downloader_plugin", destPath, "");
  }

  /**
   * Compares with case, unlike isFileDownloaded, which ignores it; fileMetaData.md5 must not be
   * null.
   */
  static boolean isMD5Changed(Context context, FileMetaData fileMetaData) {
    String savedMD5 = getSavedMD5(context, fileMetaData.destPath);
    return !fileMetaData.md5.equals(savedMD5);
  }

  /**
   * True only when the stored MD5 matches ignoring case and saved progress lists at least one
   * range, each error-free and past its endByte; a mismatch also deletes the file at destPath.
   */
  public static boolean isFileDownloaded(Context context, String md5, String destPath) {
    try {
      String savedMD5 = getSavedMD5(context, destPath);
      // If MD5 is changed, assume file needs to be downloaded
      if (!savedMD5.equalsIgnoreCase(md5)) {
        Util.deleteFile(destPath);
        RGPluginsLog.d("RG_AssetBundle_Nat: ", "File Not Downloaded");
        return false;
      }
      String pathPluginData = context.getApplicationInfo().dataDir
          + File.separator
          + FOLDER_PLUGIN_DATA;
      String savedThreadJsonData = Util.readFile(getFilePath(pathPluginData, Util.getFileName(destPath)));
      RGPluginsLog.d("RG_AssetBundle_Nat: ", savedThreadJsonData);
      if (savedThreadJsonData != null && !savedThreadJsonData.isEmpty()) {
        JsonData savedJsonData = new Gson().fromJson(savedThreadJsonData, JsonData.class);
        if (savedJsonData != null) {
          List<ThreadJsonData> savedThreadDataList = savedJsonData.threadDataList;
          if (savedThreadDataList != null && !savedThreadDataList.isEmpty()) {
            boolean isDownloaded = true;
            for (ThreadJsonData savedThreadData : savedThreadDataList) {
              //if isError is true || start byte is still less than last byte, file is not downloaded
              if (savedThreadData.isErrorInDownload || savedThreadData.startByte <= savedThreadData.endByte) {
                RGPluginsLog.d("RG_AssetBundle_Nat: ", "File Not Downloaded");
                isDownloaded = false;
                break;
              }
            }
            if (isDownloaded) {
              RGPluginsLog.d("RG_AssetBundle_Nat: ", "File Downloaded");
              return true;
            }
          }
        }
      }
    } catch (Exception e) {
      // Any exception, such as malformed JSON, ends in the false result below.
      e.printStackTrace();
      RGPluginsLog.e("RG_AssetBundle_Nat: ", e);
    }
    RGPluginsLog.d("RG_AssetBundle_Nat: ", "File not Downloaded Successfully");
    return false;
  }
}
