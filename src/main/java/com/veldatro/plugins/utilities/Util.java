/*
 * Static helpers for the plugins: typed preference reads and writes, reading text from a path or
 * an http(s) URL, writing files, unzipping into a folder, network state checks and drawable
 * lookups. Failures are logged through RGPluginsLog and reported as null or false instead of
 * thrown. Streams are closed in finally blocks through closeStream. writeFile and extractZipFile
 * both go through createFile, so missing parent folders exist before a FileOutputStream opens.
 */
package com.veldatro.plugins.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Shared helpers of the RG plugins: preferences, files, network state and resources.
 */
public class Util implements RGDebugTags {

    /**
     * apply() writes to disk asynchronously, but getIntFromPrefrences on the same preferences name
     * sees the value at once.
     */
    public static void putIntInPrefrences(Context context, String prefName, String key, int value) {
        getPreferences(context, prefName).edit().putInt(key, value).apply();
    }

    public static int getIntFromPrefrences(Context context, String prefName, String key, int defaultValue) {
        return getPreferences(context, prefName).getInt(key, defaultValue);
    }

    public static void putStringInPrefrences(Context context, String prefName, String key, String value) {
        getPreferences(context, prefName).edit().putString(key, value).apply();
    }

    public static String getStringFromPrefrences(Context context, String prefName, String key, String defaultValue) {
        return getPreferences(context, prefName).getString(key, defaultValue);
    }

    /**
     * Each prefName is its own private preferences file, so reads must use the same name as the
     * write.
     */
    private static SharedPreferences getPreferences(Context context, String prefName) {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    /**
     * Reads a whole text file, or the body of an http(s) url.
     *
     * @param path local file path or remote url
     * @return the text, null if it can not be read
     */
    public static String readFile(String path) {
        // Null or empty paths return null before any I/O is done.
        if (path == null || path.isEmpty()) {
            return null;
        }
        InputStream inputStream = null;
        try {
            // Only these two prefixes go to the network. Any other string, including other URL
            // schemes, is treated as a local file path.
            if (path.startsWith("http://") || path.startsWith("https://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
                // Integer division keeps the hundreds digit, so any 2xx code passes. For example,
                // 204 / 100 = 2 is read, while 301 / 100 = 3 or 404 / 100 = 4 returns null.
                if (connection.getResponseCode() / 100 != 2) {
                    RGPluginsLog.e("RG_Utils_Nat: ", "Read File: Error Code: " + connection.getResponseCode());
                    return null;
                }
                inputStream = connection.getInputStream();
            } else {
                File file = new File(path);
                // A missing path or a directory returns null rather than throwing.
                if (!file.isFile()) {
                    return null;
                }
                inputStream = new FileInputStream(file);
            }
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Copies until read returns -1, so the whole body is held in memory before decoding.
            while ((read = inputStream.read(buffer)) >= 0) {
                outputStream.write(buffer, 0, read);
            }
            // The bytes are always decoded as UTF-8, whatever charset the file or response uses.
            return outputStream.toString("UTF-8");
        } catch (Exception e) {
            RGPluginsLog.e("RG_Utils_Nat: ", e);
            return null;
        } finally {
            // Also runs on the early null returns above, where inputStream may still be null,
            // which closeStream accepts.
            closeStream(inputStream);
        }
    }

    /**
     * Writes the text to the file, making its parent folders first.
     *
     * @return true if the whole text was written
     */
    public static boolean writeFile(String path, String text) {
        FileOutputStream outputStream = null;
        try {
            // If the file can't be created, the FileOutputStream constructor below throws and the
            // method returns false.
            createFile(path);
            // Opened without append, so any old content is dropped and the file holds only this
            // text.
            outputStream = new FileOutputStream(path);
            // A null text throws here; the catch turns that into false.
            outputStream.write(text.getBytes("UTF-8"));
            return true;
        } catch (Exception e) {
            RGPluginsLog.e("RG_Utils_Nat: ", e);
            return false;
        } finally {
            closeStream(outputStream);
        }
    }

    /**
     * Creates the file and its parent folders if they do not exist.
     *
     * @return true if the file exists afterwards
     */
    public static boolean createFile(String path) {
        File file = new File(path);
        try {
            File parent = file.getParentFile();
            // If the folders can't be made, createNewFile throws IOException and the method
            // returns false.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // An existing file is left as it is and reported as true.
            return file.exists() || file.createNewFile();
        } catch (IOException e) {
            RGPluginsLog.e("RG_Utils_Nat: ", e);
            return false;
        }
    }

    public static boolean deleteFile(String path) {
        // File.delete returns false for a missing file and for a non-empty directory.
        return path != null && new File(path).delete();
    }

    public static boolean isFileExists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * @return the last part of the path, after its last separator
     */
    public static String getFileName(String path) {
        // For example, "/a/b/c.zip" gives "c.zip", and a name with no separator comes back
        // unchanged.
        return new File(path).getName();
    }

    /**
     * Reads a text file at the root of the external storage.
     *
     * @return the text, null if it can not be read
     */
    public static String readFileFromExternalStorage(String fileName) {
        // The name is joined onto the storage root, so a name like "x/y.txt" reads from a
        // subfolder.
        return readFile(new File(Environment.getExternalStorageDirectory(), fileName).getPath());
    }

    /**
     * Accepts null so finally blocks can call it whether or not the stream was opened. Close
     * errors are logged, not thrown.
     */
    public static void closeStream(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                RGPluginsLog.e("RG_Utils_Nat: ", e);
            }
        }
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        // An active network that is still connecting counts as not connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isMobileDataConnection(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        // Looks only at the type of the active network, not whether it has finished connecting.
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null ConnectivityManager leads both network checks to report false.
        return connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
    }

    /**
     * Extracts every entry of the zip file under the destination folder.
     *
     * @return true if all entries were extracted
     */
    public static boolean extractZipFile(String zipPath, String destinationPath, int bufferSize) {
        ZipInputStream zipInputStream = null;
        try {
            File destination = new File(destinationPath);
            zipInputStream = new ZipInputStream(new FileInputStream(zipPath));
            // bufferSize must be above zero. A negative size throws and returns false, and a
            // zero-length read returns 0 and never reaches -1.
            byte[] buffer = new byte[bufferSize];
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                // Names are resolved under the destination, so the entry "img/a.png" lands at
                // destinationPath/img/a.png.
                File file = new File(destination, entry.getName());
                // Directory entries only create folders. A file entry whose folder entry is absent
                // still works, because createFile makes its parents.
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                createFile(file.getPath());
                FileOutputStream outputStream = new FileOutputStream(file);
                try {
                    int read;
                    // On a ZipInputStream, -1 marks the end of the current entry, not the archive,
                    // so this loop copies exactly one entry.
                    while ((read = zipInputStream.read(buffer)) >= 0) {
                        outputStream.write(buffer, 0, read);
                    }
                } finally {
                    closeStream(outputStream);
                }
            }
            // If an exception stops the loop partway, files already extracted stay on disk and
            // false is returned.
            return true;
        } catch (Exception e) {
            RGPluginsLog.e("RG_Utils_Nat: ", e);
            return false;
        } finally {
            closeStream(zipInputStream);
        }
    }

    /**
     * @return id of the app's drawable with that name, 0 if there is none
     */
    public static int getResIDFromName(Context context, String name) {
        // getIdentifier returns 0 when the app has no drawable of that name.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static Bitmap getBitmapFromImageId(Context context, int imageId) {
        // BitmapFactory returns null when the resource can't be decoded as an image.
        return BitmapFactory.decodeResource(context.getResources(), imageId);
    }
}
