package com.tellalin.app.pokktsdk.util;

import android.net.Uri;

/**
 * File name helpers shared by the SDK.
 */
public final class FileUtil {
    private FileUtil() {}

    /**
     * The extension of the last segment of the url's path, dot included (".png"), or "" when it
     * has none. The query string is not part of the path, so it is ignored.
     */
    public static String getFileExtension(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }
}
