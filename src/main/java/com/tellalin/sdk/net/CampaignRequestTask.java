/*
 * Fetches one campaign for an ad network and config as an AsyncTask. doInBackground builds the url
 * from the network's campaignUrl plus the config's placement, format and size, fetches it through
 * HttpGet and parses the body into an AdCampaign. onPostExecute then calls the listener on the
 * main thread. A null result marks failure, and the reason is kept in the error field between the
 * two steps.
 */
package com.tellalin.sdk.net;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Asks a network's campaignUrl for a campaign matching the config and reports it, or why it
 * failed, on the main thread.
 */
public class CampaignRequestTask extends AsyncTask<Void, Void, AdCampaign> {

    public interface Listener<T> {
        void onSuccess(T result);

        void onFailure(String error);
    }

    private final Context context;
    private final AdNetwork network;
    private final AdConfig config;
    private final Listener<AdCampaign> listener;

    /** Why the request failed; set in the background before a null result. */
    private String error;

    public CampaignRequestTask(Context context, AdNetwork network, AdConfig config, Listener<AdCampaign> listener) {
        this.context = context;
        this.network = network;
        this.config = config;
        this.listener = listener;
    }

    @Override
    protected AdCampaign doInBackground(Void... params) {
        // appendQueryParameter encodes each value. Sizes are 0 unless set, so placement main_menu
        // with format BRANDING gives placementId=main_menu&format=BRANDING&width=0&height=0.
        String url = Uri.parse(network.info.campaignUrl).buildUpon()
                .appendQueryParameter("placementId", config.placementId)
                .appendQueryParameter("format", config.adFormat.name())
                .appendQueryParameter("width", String.valueOf(config.sWidth))
                .appendQueryParameter("height", String.valueOf(config.sHeight))
                .build().toString();
        try {
            HttpURLConnection connection = HttpGet.open(url);
            try {
                return new AdCampaign(new JSONObject(readText(connection.getInputStream())));
            } finally {
                // The connection is released only after the whole body has been read.
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            // Non-2xx answers, network errors and a body that is not a JSON object all end up
            // here. A JSON object with missing keys still succeeds, because AdCampaign fills those
            // fields with empty strings.
            error = "campaign request failed: " + e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(AdCampaign campaign) {
        // doInBackground returns null only from its catch block, so null always means error has
        // been set.
        if (campaign == null) {
            listener.onFailure(error);
        } else {
            listener.onSuccess(campaign);
        }
    }

    private static String readText(InputStream input) throws IOException {
        try {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                text.write(buffer, 0, read);
            }
            // The body is decoded only once it has been read in full, so a multi-byte character
            // split across two reads stays intact.
            return text.toString("UTF-8");
        } finally {
            input.close();
        }
    }
}
