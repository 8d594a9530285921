package com.tellalin.sdk.analytics.tracking;

import android.content.Context;

import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

/**
 * A process-wide singleton holding the trackers for the campaign last passed to init.
 */
public class TrackingManager {
    private static TrackingManager instance = null;

    private Context context;
    private AdCampaign campaign;
    private AdNetworkInfo networkInfo;

    private ComScoreTracker comScoreTracker;
    private CampaignTracker secondaryTracker;

    public static synchronized TrackingManager getInstance() {
        if (instance == null) {
            instance = new TrackingManager();
        }

        return instance;
    }

    private TrackingManager() {}

    /**
     * A comScore tracker that failed to initialise is rebuilt on each init. An initialised one is
     * kept while the campaign stays the same. The secondary tracker is created once a campaign.
     */
    private void ensureTrackers() {
        if (comScoreTracker == null) {
            comScoreTracker = new ComScoreTracker(context, campaign, networkInfo);
        } else {
            if (!comScoreTracker.initialised) {
                comScoreTracker = new ComScoreTracker(context, campaign, networkInfo);
            }
        }

        if (secondaryTracker == null) {
            secondaryTracker = new CampaignTracker(context, campaign);
        }
    }

    /**
     * Must run before the getters, which return null until then.
     */
    public void init(Context ctx, AdCampaign cam, AdNetworkInfo netInfo) {
        if (cam != this.campaign) {
            // Trackers built for another campaign would report its ids
            comScoreTracker = null;
            secondaryTracker = null;
        }
        this.context = ctx;
        this.campaign = cam;
        this.networkInfo = netInfo;

        ensureTrackers();
    }

    public ComScoreTracker getComScoreTracker() {
        return comScoreTracker;
    }

    public CampaignTracker getSecondaryTracker() {
        return secondaryTracker;
    }
}
