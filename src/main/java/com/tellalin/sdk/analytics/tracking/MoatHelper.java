/*
 * For ads whose analytics name is exactly "MOATANALYTICS", parses the analytics data into a string
 * map, swaps each value that names a known placeholder for its runtime value, and stores the map
 * on the ad.
 */
package com.tellalin.sdk.analytics.tracking;

import android.content.Context;

import com.tellalin.app.pokktsdk.util.TextUtil;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.device.DeviceInfo;
import com.tellalin.sdk.models.adcampaign.CampaignAd;
import com.tellalin.sdk.parser.DataParser;

import java.util.Map;
import java.util.Set;

public class MoatHelper {
    // replaces placeholder values with their runtime values
    private static String resolveValue(Context context, String key, String placement) {
        // The checks run one after another on the current key and ignore case; a value that
        // matches none of them is returned unchanged.
        if("APP_NAME_VERSION".equalsIgnoreCase(key)) {
            key = DeviceInfo.getAppName(context) + ":" + DeviceInfo.getAppVersion(context);
        }
        if("PLACEMENT".equalsIgnoreCase(key)) {
            // An empty or missing placement falls back to "TellalinManager".
            key = TextUtil.isNotEmpty(placement) ? placement : "TellalinManager";
        }
        if("SDK_VERSION".equalsIgnoreCase(key)) {
            key = "6.0.1";
        }
        if("OS".equalsIgnoreCase(key)) {
            key = "Android:" + DeviceInfo.getOsVersion();
        }
        return key;
    }

    /**
     * The name comparison is case-sensitive, and getAnalytics() must not return null. Empty data,
     * or data that parses to an empty map, leaves the ad's moat ids unset.
     */
    public static void attachMoatIds(CampaignAd ad, String placement, Context context) {
        if ("MOATANALYTICS".equals(ad.getAnalytics().getName())) {
            String data = ad.getAnalytics().getData();
            Map<String, String> moatMap;
            if (TextUtil.isNotEmpty(data)) {
                moatMap = DataParser.parseStringMap(data);
                if(!moatMap.isEmpty()) {
                    Set<String> keys = moatMap.keySet();
                    String resolvedValue;
                    String value;
                    for (String key : keys) {
                        value = moatMap.get(key);
                        resolvedValue = resolveValue(context, value, placement);
                        // put only replaces the value of a key that is already present, so the key
                        // set being iterated keeps its size.
                        moatMap.put(key, resolvedValue);
                    }
                    ad.setMoatAdIds(moatMap);
                }
            }
        } else {
            // Reached only when the analytics name differs; empty data under the matching name
            // logs nothing.
            Logger.i("MOAT data is Empty");
        }
    }
}
