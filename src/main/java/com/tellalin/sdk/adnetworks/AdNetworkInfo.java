package com.tellalin.sdk.adnetworks;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One ad network as the ad server describes it: its name, where to ask for campaigns, the
 * AdFormat names it serves and its comScore partner id (empty when it has none).
 */
public class AdNetworkInfo {
    public final String name;
    public final String campaignUrl;
    public final List<String> supportedFormats = new ArrayList<>();
    private final String comScorePartnerId;

    public AdNetworkInfo(JSONObject json) {
        name = json.optString("name");
        campaignUrl = json.optString("campaignUrl");
        comScorePartnerId = json.optString("comScorePartnerId");

        JSONArray formats = json.optJSONArray("formats");
        if (formats != null) {
            for (int i = 0; i < formats.length(); i++) {
                supportedFormats.add(formats.optString(i));
            }
        }
    }

    public String getComScorePartnerId() {
        return comScorePartnerId;
    }
}
