package com.veldatro.plugins.downloader;

/**
 * Told by each DownloaderThread when it stops, whether it finished, failed or was stopped.
 */
interface ThreadCompleteListener {

	void onThreadFinish(DownloaderThread thread, boolean isError, boolean isCancelled);
}
