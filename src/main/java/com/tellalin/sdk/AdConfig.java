package com.tellalin.sdk;

import com.tellalin.sdk.adnetworks.AdFormat;

/**
 * What one ad request asks for: placement, format and, for assets, the size in pixels.
 */
public class AdConfig {
    public String placementId;
    public boolean isRewarded;
    public AdFormat adFormat;
    public int sWidth;
    public int sHeight;

    public static AdConfig createWith(String placementId, boolean isRewarded, AdFormat adFormat) {
        AdConfig config = new AdConfig();
        config.placementId = placementId;
        config.isRewarded = isRewarded;
        config.adFormat = adFormat;
        return config;
    }

    /**
     * A copy that later changes to this config do not touch.
     */
    public AdConfig cloneConfig() {
        AdConfig config = createWith(placementId, isRewarded, adFormat);
        config.sWidth = sWidth;
        config.sHeight = sHeight;
        return config;
    }
}
