package com.veldatro.plugins.downloader;

/**
 * Told once the download of a file has finished, failed or was cancelled.
 */
interface OnDownloadFinishListener {

	void onDownloadFinish(String serverResponse, boolean isError, boolean isCancelled);
}
