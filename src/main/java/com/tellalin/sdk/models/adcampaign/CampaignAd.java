package com.tellalin.sdk.models.adcampaign;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * One ad of a campaign with its "analytics" object: the analytics provider's name and its data
 * (a JSON object, or JSON text). The Moat ids stay null until MoatHelper sets them.
 */
public class CampaignAd {
    private final Analytics analytics;
    private Map<String, String> moatAdIds;

    public CampaignAd(JSONObject json) throws JSONException {
        analytics = new Analytics(json.getJSONObject("analytics"));
    }

    public Analytics getAnalytics() {
        return analytics;
    }

    public Map<String, String> getMoatAdIds() {
        return moatAdIds;
    }

    public void setMoatAdIds(Map<String, String> moatAdIds) {
        this.moatAdIds = moatAdIds;
    }

    public static class Analytics {
        private final String name;
        private final String data;

        Analytics(JSONObject json) {
            name = json.optString("name");
            data = json.optString("data");
        }

        public String getName() {
            return name;
        }

        public String getData() {
            return data;
        }
    }
}
