package com.tellalin.sdk.models.adcampaign;

import org.json.JSONObject;

/**
 * The comScore ids of a campaign. An id the JSON lacks is empty.
 */
public class ComScoreInfo {
    private final String campaignId;
    private final String creativeId;
    private final String placementId;

    public ComScoreInfo(JSONObject json) {
        campaignId = json.optString("campaignId");
        creativeId = json.optString("creativeId");
        placementId = json.optString("placementId");
    }

    public String getCampaignId() {
        return campaignId;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public String getPlacementId() {
        return placementId;
    }
}
