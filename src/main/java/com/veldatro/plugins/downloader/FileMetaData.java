package com.veldatro.plugins.downloader;

/**
 * One entry of the metadata JSON array, filled by Gson; the keys are the field names.
 */
public class FileMetaData {
	// Source url of the file
	String url;
	// Local path where the file is saved
	String destPath;
	String md5;
	// False when the file is already downloaded and its MD5 is unchanged
	boolean shouldDownload;
	int fileSize;
	// Files of the lowest priority are downloaded first
	int priority;
	// Optional info file, downloaded beside the file
	String urlInfoFile;
	String destInfoFile;
	boolean isVersionChanged;

	public String getUrl() {
		return url;
	}

	public String getDestPath() {
		return destPath;
	}
}
