/*
 * Fetches branding images in six square sizes from the first ad network that is initialised and
 * supports the config, downloads each one, and reports the set to AdManager once all six have
 * finished. start resets the shared counters and list, then tryNextNetwork skips unsuitable
 * networks and starts one campaign request per size on a cloned config. Each success adds an
 * AssetInfo and raises both counters; each failure raises only completedCount. notifyIfReady
 * reports either failure or a JSON array of the assets. Calling start during a run resets the
 * state the pending callbacks share.
 */
package com.tellalin.sdk.iga;

import android.content.Context;

import com.tellalin.app.pokktsdk.util.FileUtil;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.net.CampaignRequestTask;
import com.tellalin.sdk.net.FileDownloadTask;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IgaAssetLoader {

	// square asset sizes requested from the first supporting network
	private final int[] sizes = { 16, 32, 64, 128, 256, 512 };

	/**
	 * Counts requests that finished either way; notifyIfReady compares it with sizes.length.
	 */
	private int completedCount;
	private int successCount;
	private List<AssetInfo> assets = null;

	/**
	 * Every path through downloadAsset ends in exactly one callback, so each size raises
	 * completedCount once.
	 */
	private void loadAsset(final Context context, final AdNetwork network, final AdConfig config) {

		downloadAsset(context, network, config, new Callbacks.WithSuccessAndFailure<AssetInfo, String>() {
			@Override
			public void onSuccess(AssetInfo assetInfo) {
				assets.add(assetInfo);

				successCount++;
				completedCount++;

				notifyIfReady(config);
			}

			@Override
			public void onFailure(String error) {
				completedCount++;

				notifyIfReady(config);
			}
		});
	}

	/**
	 * Works in two stages, a campaign request and then a file download of its image URL. A failure
	 * at either stage reaches callback.onFailure.
	 */
	private static void downloadAsset(final Context context, final AdNetwork network, final AdConfig config,
			final Callbacks.WithSuccessAndFailure<AssetInfo, String> callback)
	{
		new CampaignRequestTask(context, network, config, new CampaignRequestTask.Listener<AdCampaign>() {
			@Override
			public void onSuccess(final AdCampaign campaign) {
				String extension = FileUtil.getFileExtension(campaign.imageUrl);
				// Made of the width, "x", the height and the extension FileUtil reports for the
				// image URL, so for the 64 size it starts with "64x64".
				final String imageIdentifier = config.sWidth + "x" + config.sHeight + extension;

				new FileDownloadTask(context, campaign.imageUrl, imageIdentifier, ".Sampleco/IGA", new FileDownloadTask.Listener<String>() {
					@Override
					public void onProgress(double progress) {}

					@Override
					public void onSuccess(String path) {
						Logger.d("successfully downloaded asset for " + config.sWidth + "x" + config.sHeight + ": " + path);
						AssetInfo assetInfo = new AssetInfo();
						assetInfo.offerId = campaign.getOfferId();
						assetInfo.path = path;
						assetInfo.width = config.sWidth;
						assetInfo.height = config.sHeight;

						callback.onSuccess(assetInfo);
					}

					@Override
					public void onFailure(String error) {
						Logger.d("failed to download asset for " + config.sWidth + "x" + config.sHeight + ": " + error);

						callback.onFailure(error);
					}
				}).execute();
			}

			@Override
			public void onFailure(String error) {
				// A failed campaign request also counts as completed, so one missing campaign
				// cannot block the final report.
				callback.onFailure(error);

				Logger.d("failed to receive campaign for " + config.sWidth + "x" + config.sHeight + ": " + error);
			}
		}).execute();
	}

	private void notifyIfReady(AdConfig config) {
		// With six sizes, four successes and two failures make completedCount 6, so the report
		// goes out with four assets.
		if (completedCount == sizes.length) {
			Logger.d("all IGA assets are ready!");

			// Zero successes means no file arrived for any size, and failure is reported instead
			// of an empty array.
			if (successCount < 1) {
				AdManager.getInstance().igaAssetsFailed(config, "assets are not downloaded!");
			} else {

				JSONArray assetsJson = new JSONArray();
				for (AssetInfo info : assets) {
					JSONObject json = new JSONObject();
					try {
						json.put("offerId", info.offerId);
						json.put("path", info.path);
						json.put("width", info.width);
						json.put("height", info.height);
						assetsJson.put(json);
					} catch (JSONException e) {
						Logger.printStackTrace(e);
					}
				}

				AdManager.getInstance().igaAssetsReady(config, assetsJson.toString());
			}
		}
	}

	/**
	 * A null or exhausted iterator reports failure. Unsuitable networks are skipped by recursion,
	 * one call per network, and only the first suitable one is used.
	 */
	private void tryNextNetwork(AdConfig config, ListIterator<AdNetwork> iterator, Context context) {
		if (iterator == null || !iterator.hasNext()) {
			AdManager.getInstance().igaAssetsFailed(config, "invalid or no IGA supporting ad-networks!");
			return;
		}

		AdNetwork next = iterator.next();
		if (!next.isInitialised() || !next.supportsAdConfig(config)) {
			tryNextNetwork(config, iterator, context);
			return;
		}

		// The shared config is overwritten for each size, and the clone is what the request and
		// its log lines read, so each download keeps its own size. After the loop the original
		// holds 512.
		for (int size : sizes) {
			config.sWidth = size;
			config.sHeight = size;

			loadAsset(context, next, config.cloneConfig());
		}
	}

	/**
	 * networks must not be null, since listIterator is called on it directly.
	 */
	public void start(Context context, List<AdNetwork> networks, String placementId) {
		completedCount = 0;
		successCount = 0;
		assets = new ArrayList<>();

		AdConfig config = AdConfig.createWith(placementId, false, AdFormat.BRANDING);
		tryNextNetwork(config, networks.listIterator(), context);
	}

}
