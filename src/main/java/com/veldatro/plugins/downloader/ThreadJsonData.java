package com.veldatro.plugins.downloader;

/**
 * Saved state of one DownloaderThread: the byte range still to download and what it got so far.
 */
class ThreadJsonData {
	String url;
	String fileName;
	int startByte;
	int endByte;
	int totalDownloadedBytes;
	int threadId;
	boolean isErrorInDownload;

	ThreadJsonData() {
	}

	ThreadJsonData(DownloaderThread thread) {
		url = thread.urlString;
		fileName = thread.filePath;
		startByte = thread.startByte;
		endByte = thread.endByte;
		totalDownloadedBytes = thread.totalDownlaodedBytes;
		threadId = thread.id;
		isErrorInDownload = thread.isErrorInDownload;
	}
}
