/*
 * Holds one status report for the Unity side and turns it into JSON with Gson, using the field
 * names as keys. For example, with destPath and error null it gives
 * {"message":"done","error":null...} minus those two keys, since Gson leaves null fields out by
 * default.
 */
package com.veldatro.plugins.downloader;

import com.google.gson.Gson;

/**
 * Message sent to Unity on a download start or finish.
 */
class UnityMessageJson {
	String message;
	String destPath;
	String error;
	int rgDownloadType;
	boolean isError;

	UnityMessageJson(String message, String destPath, String error, int rgDownloadType, boolean isError) {
		this.message = message;
		this.destPath = destPath;
		this.error = error;
		this.rgDownloadType = rgDownloadType;
		this.isError = isError;
	}

	String getJsonString() {
		return new Gson().toJson(this);
	}

	@Override
	public String toString() {
		// Unlike the JSON, null fields appear here as the text "null".
		return "UnityMessageJson [message=" + message + ", destPath=" + destPath + ", error=" + error
				+ ", rgDownloadType=" + rgDownloadType + ", isError=" + isError + "]";
	}
}
