package com.tellalin.sdk.models.adcampaign;

import org.json.JSONObject;

/**
 * A campaign as the ad server sends it: the offer, its image and, optionally, its comScore ids
 * under "comScore".
 */
public class AdCampaign {
    public String imageUrl;
    private final String offerId;
    private final ComScoreInfo comScoreInfo;

    public AdCampaign(JSONObject json) {
        imageUrl = json.optString("imageUrl");
        offerId = json.optString("offerId");

        JSONObject comScore = json.optJSONObject("comScore");
        comScoreInfo = comScore == null ? null : new ComScoreInfo(comScore);
    }

    public String getOfferId() {
        return offerId;
    }

    /**
     * The comScore ids, or null when the campaign has none.
     */
    public ComScoreInfo getComScoreInfo() {
        return comScoreInfo;
    }
}
