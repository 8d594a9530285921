package com.tellalin.sdk.analytics.tracking;

import android.content.Context;

import com.tellalin.sdk.models.adcampaign.AdCampaign;

/**
 * The secondary tracker TrackingManager keeps next to the comScore one, for its campaign.
 */
public class CampaignTracker {
    private final Context context;
    private final AdCampaign campaign;

    public CampaignTracker(Context context, AdCampaign campaign) {
        this.context = context;
        this.campaign = campaign;
    }
}
