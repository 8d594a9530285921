/*
 * Downloads one inclusive byte range of a URL into a shared file at the same offsets, using an
 * HTTP Range request. The listener, which must also be the owning Downloader, gets onThreadFinish
 * after every attempt, successful or not. Bytes written are added to the owner's downloadedBytes
 * under a lock, because several threads write to one file. startByte advances as data is written,
 * so running the same object again resumes where it stopped. tryCount counts attempts until
 * isTryCountExceeds reports the limit; setting shouldStopThread from outside ends the read loop.
 */
package com.veldatro.plugins.downloader;

import com.veldatro.plugins.utilities.RGDebugTags;
import com.veldatro.plugins.utilities.RGPluginsLog;
import com.veldatro.plugins.utilities.Util;

import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

/**
 * Thread to download a portion of a particular file
 * starting from start Byte index to end Byte index.
 */
class DownloaderThread extends Thread implements RGDebugTags {
	/**
	 * Each read takes up to 512 KiB into a direct buffer.
	 */
	private static final int BUFFER_SIZE = 1024 * 512;
	private static final int MAX_TRY_COUNT = 5;
	/**
	 * Connect and read timeouts are in milliseconds.
	 */
	private static final int CONNECTION_TIMEOUT = 5000;
	private static final int READ_TIME_OUT = 5000;
	int id = 0;
	boolean isThreadAlive = true;
	int tryCount = 0;
	private ThreadCompleteListener listener;
	private Downloader downloader;
	/**
	 * Both ends are inclusive; startByte moves forward as data is written, and startByte greater
	 * than endByte means the range is complete.
	 */
	int startByte;
	int endByte;
	String urlString;
	String filePath;
	boolean isErrorInDownload;
	boolean shouldStopThread;
	/**
	 * Counts this range's bytes across attempts, starting from the value restored through the
	 * constructor.
	 */
	int totalDownlaodedBytes;

	public DownloaderThread(String urlString, String fileName, int startByte, int endByte,
			int totalDownlaodedBytes, int id, ThreadCompleteListener listener) {
		this.urlString = urlString;
		this.startByte = startByte;
		this.endByte = endByte;
		this.filePath = fileName;
		this.id = id;
		this.totalDownlaodedBytes = totalDownlaodedBytes;
		this.listener = listener;
		// The listener must be a Downloader; any other implementation fails this cast with
		// ClassCastException.
		this.downloader = (Downloader) listener;
	}

	/**
	 * Rebuilds a thread from saved JSON state so an interrupted range continues from its stored
	 * offsets.
	 */
	public DownloaderThread(ThreadJsonData threadData, ThreadCompleteListener listener) {
		this(threadData.url, threadData.fileName, threadData.startByte, threadData.endByte,
				threadData.totalDownloadedBytes, threadData.threadId, listener);
	}

	@Override
	public void run() {
		isThreadAlive = true;
		StartDownload();
		isThreadAlive = false;
	}

	public void StartDownload() {
		isThreadAlive = true; 
		isErrorInDownload = false;
		InputStream inputStream = null;
		RandomAccessFile randomOutFile = null;
		// With no network no connection is opened; the attempt still counts and is reported as an
		// error.
		boolean isConnected = Util.isNetworkConnected(downloader.context);
		if (isConnected) {
			RGPluginsLog.d("RG_AssetBundle_Nat: ", "Starting Thread: " + id);
			try {
				URL url = new URL(urlString);
				HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
				// The header is inclusive, e.g. startByte 0 and endByte 1023 ask for 1024 bytes.
				String range = "bytes=" + startByte + "-" + endByte;
				httpConnection.setRequestProperty("Range", range);
				httpConnection.setRequestProperty("Connection", "keep-alive");
				httpConnection.setRequestProperty("Content-Type", "multipart/form-data");
				httpConnection.setConnectTimeout(CONNECTION_TIMEOUT);
				httpConnection.setReadTimeout(READ_TIME_OUT);
				httpConnection.connect();

				// Check for successful connection
				final int responseCode = httpConnection.getResponseCode();
				// Any non-2xx code is an error and returns here. The finally block still counts the
				// try and notifies the listener.
				if (responseCode / 100 != 2) {
					RGPluginsLog.d("RG_AssetBundle_Nat: ", "Error in Network Connection");
					isErrorInDownload = true;
					httpConnection.disconnect();
					return;
				}

				inputStream = httpConnection.getInputStream();
				// A server that ignores the range answers 200 with the whole file, so the bytes
				// before this part are skipped.
				long bytesToSkip = responseCode == HttpURLConnection.HTTP_PARTIAL ? 0 : startByte;
				long nSkipped;
				// Skipping stops early if the stream skips nothing.
				while (bytesToSkip > 0 && (nSkipped = inputStream.skip(bytesToSkip)) > 0) {
					bytesToSkip -= nSkipped;
				}
				ReadableByteChannel readableByteChannel = Channels.newChannel(inputStream);

				Util.createFile(filePath);
				// Mode "rw" opens the file without truncating it, so each thread writes only its
				// own region.
				randomOutFile = new RandomAccessFile(filePath, "rw");
				FileChannel fileChannel = randomOutFile.getChannel();
				RGPluginsLog.d("RG_AssetBundle_Nat: ", "Content length: " + httpConnection.getContentLength() + ", Thread ID: " + id);
				final ByteBuffer buffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
				long nRead = 0;
				while ((nRead = readableByteChannel.read(buffer)) >= 0) {
					// A stop counts as an error and sets tryCount to the limit, so after the
					// finally increment isTryCountExceeds is true and the range is not retried.
					if (shouldStopThread) {
						isErrorInDownload = true;
						tryCount = MAX_TRY_COUNT;
						break;
					}
					if (nRead > 0) {
						buffer.flip();
						// Nothing past endByte is written, even when the body goes on.
						nRead = Math.min(nRead, endByte - startByte + 1);
						// With startByte 1000, endByte 1099 and 300 bytes read, only min(300, 100)
						// = 100 bytes are written.
						buffer.limit((int) nRead);
						// The channel is repositioned before every write because the file offset
						// is tied to the range, not to the stream.
						fileChannel.position(startByte);
						fileChannel.write(buffer);
						startByte += nRead;
						totalDownlaodedBytes += nRead;
						// Locking on the owner keeps concurrent additions from several threads
						// from being lost.
						synchronized (downloader) {
							downloader.downloadedBytes += nRead;
						}
						buffer.clear();
						if (startByte > endByte) {
							break;
						}
					} else {
						// A zero-byte read ends this attempt without setting the error flag.
						RGPluginsLog.d("RG_AssetBundle_Nat: ", "Less Than 0 bytes read from url, Read Bytes: " + nRead);
						Thread.sleep(1);
						break;
					}
				}
				if (RGPluginsLog.isDebug) {
					RGPluginsLog.d("RG_AssetBundle_Nat: ", " Time Elapsed for Thread: " + id + " : "
							+ ((System.currentTimeMillis() - downloader.startTime) / 1000f));
				}
			}  catch (Exception exception) {
				// The exception is stored on the owner so it can inspect the failure after
				// onThreadFinish.
				downloader.exceptionDuringDownload = exception;
				RGPluginsLog.e("RG_AssetBundle_Nat: ", exception);
				isErrorInDownload = true;
			} finally {
				// Also runs for the early return on a non-2xx response; the listener is called
				// before the streams close.
				tryCount++;
				isThreadAlive = false;
				listener.onThreadFinish(this, isErrorInDownload, shouldStopThread);
				Util.closeStream(inputStream);
				Util.closeStream(randomOutFile);
			}
		} else {
			RGPluginsLog.d("RG_AssetBundle_Nat: ", "Internet is not Connected for Thread : " + id);
			isThreadAlive = false;
			isErrorInDownload = true;
			tryCount++;
			listener.onThreadFinish(this, isErrorInDownload, shouldStopThread);
		}
	}

	/**
	 * True after five attempts, or at once after a stop.
	 */
	public boolean isTryCountExceeds() {
		return tryCount >= MAX_TRY_COUNT;
	}

	@Override
	public String toString() {
		return "DownloaderThread [id=" + id + ", startByte=" + startByte + ", endByte=" + endByte
				+ ", urlString=" + urlString + ", fileName=" + filePath + ", isErrorInDownload="
				+ isErrorInDownload + ", isThreadAlive=" + isThreadAlive + ", tryCount=" + tryCount
				+ "]";
	}
}
