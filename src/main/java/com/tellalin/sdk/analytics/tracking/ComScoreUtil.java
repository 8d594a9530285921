package com.tellalin.sdk.analytics.tracking;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceView;

import com.tellalin.sdk.debugging.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds and sends comScore beacons.
 */
public final class ComScoreUtil {
    private static final Pattern SLOT = Pattern.compile("\\[[^\\]]*\\]");

    /** The partner id given to initialise, which comScore calls the client id. */
    private static String clientId;

    private ComScoreUtil() {}

    public static void initialise(Context context, String partnerId) {
        clientId = partnerId;
        Logger.d("comScore initialised with client id " + clientId);
    }

    /**
     * Fills the bracketed slots of the template, such as [ClientId], left to right with the
     * values, each URL-encoded. Slots beyond the values stay as they are.
     */
    public static String buildUrl(String template, String... values) {
        Matcher slot = SLOT.matcher(template);
        StringBuffer url = new StringBuffer();
        int i = 0;
        while (i < values.length && slot.find()) {
            slot.appendReplacement(url, Matcher.quoteReplacement(Uri.encode(values[i++])));
        }
        slot.appendTail(url);
        return url.toString();
    }

    /**
     * Logs the event and sends the beacon from a background thread. A failed beacon is only
     * logged.
     */
    public static void trackEvent(Context context, String event, final String url, long position, SurfaceView view) {
        Logger.d("comScore event " + event + " at " + position + ": " + url);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    try {
                        Logger.d("comScore beacon answered " + connection.getResponseCode());
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    Logger.d("comScore beacon failed: " + e);
                }
            }
        }, "comScore-beacon").start();
    }
}
