package com.veldatro.plugins.downloader;

import java.util.List;

/**
 * Saved state of a file download, written under RGPluginData so that an interrupted download can
 * be resumed.
 */
class JsonData {
	int fileLength;
	String destPath;
	int timeTaken;
	long savedAt;
	List<ThreadJsonData> threadDataList;

	JsonData(int fileLength, String destPath, int timeTaken, long savedAt) {
		this.fileLength = fileLength;
		this.destPath = destPath;
		this.timeTaken = timeTaken;
		this.savedAt = savedAt;
	}
}
