package com.veldatro.plugins.downloader;

import java.io.Serializable;

/**
 * Receives the download events of DownloaderService. Serializable, since the listener travels to
 * the service as an Intent extra.
 */
public interface OnDownloadProgressListener extends Serializable {

	void onDownloadStart(String message, String destPath, String error, int rgDownloadType);

	void onDownloadProcessFinish(String message, String destPath, String error, int rgDownloadType, boolean isError);

	void onProgressUpdate(float progress);

	void onNetowrkSpeedUpdate(float speedKBPerSec);
}
