package com.tellalin.sdk;

import com.tellalin.sdk.debugging.Logger;

/**
 * A process-wide singleton that hands the SDK's results on to the game.
 */
public class AdManager {
    private static AdManager instance = null;

    private Callbacks.WithSuccessAndFailure<String, String> igaCallback;

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }

        return instance;
    }

    private AdManager() {}

    /**
     * The game's IGA callback: gets the assets' JSON array or the reason they failed.
     */
    public void setIgaCallback(Callbacks.WithSuccessAndFailure<String, String> callback) {
        this.igaCallback = callback;
    }

    public void igaAssetsReady(AdConfig config, String json) {
        Logger.d("IGA assets ready for placement " + config.placementId);
        if (igaCallback == null) {
            Logger.d("no IGA callback set, assets not reported");
            return;
        }
        igaCallback.onSuccess(json);
    }

    public void igaAssetsFailed(AdConfig config, String error) {
        Logger.d("IGA assets failed for placement " + config.placementId + ": " + error);
        if (igaCallback == null) {
            Logger.d("no IGA callback set, failure not reported");
            return;
        }
        igaCallback.onFailure(error);
    }
}
