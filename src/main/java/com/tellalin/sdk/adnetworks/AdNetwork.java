package com.tellalin.sdk.adnetworks;

import android.content.Context;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.debugging.Logger;

/**
 * An ad network the SDK can request campaigns from once it is initialised.
 */
public class AdNetwork {
    public final AdNetworkInfo info;
    private boolean initialised = false;

    public AdNetwork(AdNetworkInfo info) {
        this.info = info;
    }

    public void init(Context context) {
        initialised = true;
        Logger.d("ad-network " + info.name + " initialised");
    }

    public boolean isInitialised() {
        return initialised;
    }

    /**
     * True when the network info lists the config's format.
     */
    public boolean supportsAdConfig(AdConfig config) {
        return info.supportedFormats.contains(config.adFormat.name());
    }
}
