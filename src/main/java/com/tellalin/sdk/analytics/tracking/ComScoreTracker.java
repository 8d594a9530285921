/*
 * Reports video ad playback events to comScore by sending one beacon URL per event. The
 * constructor runs init, which initialises ComScoreUtil and sets initialised only when the network
 * info carries a non-empty partner id. setPlayer must supply a surface before any beacon can go
 * out. track checks that the campaign's comScore info has campaign, creative and placement ids and
 * that a partner id is present. It then picks a URL template and event name by type, and
 * sendBeacon fills in the ids through ComScoreUtil.buildUrl and hands the result, with the
 * position and surface, to ComScoreUtil.trackEvent.
 */
package com.tellalin.sdk.analytics.tracking;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceView;

import com.tellalin.app.pokktsdk.util.TextUtil;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

public class ComScoreTracker {
    private AdCampaign campaign;
    private Context context;

    private MediaPlayer mediaPlayer;
    private SurfaceView surfaceView;

    /**
     * Set to true only once ComScoreUtil.initialise has returned; it stays false when the partner
     * id is empty or initialise throws, so callers can tell whether to build a new tracker.
     */
    public boolean initialised = false;

    /**
     * Context and campaign are stored before init runs, because init passes the context to
     * ComScoreUtil.
     */
    public ComScoreTracker(Context context, AdCampaign campaign, AdNetworkInfo adNetworkInfo) {
        this.context  = context;
        this.campaign = campaign;

        init(adNetworkInfo);
    }

    /**
     * Checks the comScore info and the partner id again because the network info arrives with each
     * call. Without a surface from setPlayer the beacon is dropped silently.
     */
    private void sendBeacon(String urlString, String event, long videoPosition, AdNetworkInfo adNetworkInfo) {
        if (campaign.getComScoreInfo() == null) {
            return;
        }
        if (!TextUtil.isNotEmpty(adNetworkInfo.getComScorePartnerId())) {
            return;
        }
        if (surfaceView == null) {
            return;
        }

        // The template's bracketed placeholders are handed to buildUrl together with the partner,
        // campaign, creative and placement ids.
        String finalUrlString = ComScoreUtil.buildUrl(urlString, adNetworkInfo.getComScorePartnerId(), campaign.getComScoreInfo().getCampaignId(), campaign.getComScoreInfo().getCreativeId(), campaign.getComScoreInfo().getPlacementId());

        ComScoreUtil.trackEvent(context, event, finalUrlString, videoPosition, surfaceView);
    }

    /**
     * Until this is called with a non-null surface, sendBeacon drops every event; passing null
     * stops sending again.
     */
    public void setPlayer(MediaPlayer player, SurfaceView surfaceView) {
        this.mediaPlayer = player;
        this.surfaceView = surfaceView;
    }

    /**
     * With an empty partner id it returns early, so nothing is initialised and initialised keeps
     * its current value.
     */
    public void init(AdNetworkInfo adNetworkInfo) {
        if (!TextUtil.isNotEmpty(adNetworkInfo.getComScorePartnerId())) {
            return;
        }

        ComScoreUtil.initialise(context, adNetworkInfo.getComScorePartnerId());

        initialised = true;
    }

    /**
     * Each guard returns without logging, so a campaign missing any of the three ids, or a network
     * without a partner id, produces no beacon at all. The position is passed through unchanged.
     */
    public void track(ComScoreEventType type, long position, AdNetworkInfo adNetworkInfo) {
        if (campaign == null) {
            return;
        }
        if (campaign.getComScoreInfo() == null) {
            return;
        }

        if (!TextUtil.isNotEmpty(campaign.getComScoreInfo().getCampaignId())) {
            return;
        }
        if (!TextUtil.isNotEmpty(campaign.getComScoreInfo().getCreativeId())) {
            return;
        }
        if (!TextUtil.isNotEmpty(campaign.getComScoreInfo().getPlacementId())) {
            return;
        }
        if (!TextUtil.isNotEmpty(adNetworkInfo.getComScorePartnerId())) {
            return;
        }

        // The START template is the shared base URL; every other case appends one extra event
        // parameter whose value matches the event name passed alongside it. A null type throws
        // NullPointerException here, after the guards.
        switch (type) {
            case START:
                sendBeacon("https://ads.scorecardresearch.com/p?c1=3&c2=[ClientId]&c3=[CampaignId]&c4=[CreativeId]&c5=[PlacementId]&c6=&c10=1&c11=&c13=&c16=sampleco&cj=1&ax_fwd=1&vce4v=1", "start", position, adNetworkInfo);
                break;
            case FIRST_QUARTILE:
                sendBeacon("https://ads.scorecardresearch.com/p?c1=3&c2=[ClientId]&c3=[CampaignId]&c4=[CreativeId]&c5=[PlacementId]&c6=&c10=1&c11=&c13=&c16=sampleco&cj=1&ax_fwd=1&vce4v=1&ax_vevent=firstQuartile", "firstQuartile", position, adNetworkInfo);
                break;
            case MID_POINT:
                sendBeacon("https://ads.scorecardresearch.com/p?c1=3&c2=[ClientId]&c3=[CampaignId]&c4=[CreativeId]&c5=[PlacementId]&c6=&c10=1&c11=&c13=&c16=sampleco&cj=1&ax_fwd=1&vce4v=1&ax_vevent=midpoint", "midpoint", position, adNetworkInfo);
                break;
            case THIRD_QUARTILE:
                sendBeacon("https://ads.scorecardresearch.com/p?c1=3&c2=[ClientId]&c3=[CampaignId]&c4=[CreativeId]&c5=[PlacementId]&c6=&c10=1&c11=&c13=&c16=sampleco&cj=1&ax_fwd=1&vce4v=1&ax_vevent=thirdQuartile", "thirdQuartile", position, adNetworkInfo);
                break;
            case COMPLETE:
                sendBeacon("https://ads.scorecardresearch.com/p?c1=3&c2=[ClientId]&c3=[CampaignId]&c4=[CreativeId]&c5=[PlacementId]&c6=&c10=1&c11=&c13=&c16=sampleco&cj=1&ax_fwd=1&vce4v=1&ax_vevent=complete", "complete", position, adNetworkInfo);
                break;
            case MUTE:
                sendBeacon("https://ads.scorecardresearch.com/p?c1=3&c2=[ClientId]&c3=[CampaignId]&c4=[CreativeId]&c5=[PlacementId]&c6=&c10=1&c11=&c13=&c16=sampleco&cj=1&ax_fwd=1&vce4v=1&ax_vevent=mute", "mute", position, adNetworkInfo);
                break;
            case UNMUTE:
                sendBeacon("https://ads.scorecardresearch.com/p?c1=3&c2=[ClientId]&c3=[CampaignId]&c4=[CreativeId]&c5=[PlacementId]&c6=&c10=1&c11=&c13=&c16=sampleco&cj=1&ax_fwd=1&vce4v=1&ax_vevent=unmute", "unmute", position, adNetworkInfo);
                break;
            case PAUSE:
                sendBeacon("https://ads.scorecardresearch.com/p?c1=3&c2=[ClientId]&c3=[CampaignId]&c4=[CreativeId]&c5=[PlacementId]&c6=&c10=1&c11=&c13=&c16=sampleco&cj=1&ax_fwd=1&vce4v=1&ax_vevent=pause", "pause", position, adNetworkInfo);
                break;
            case SKIP:
                sendBeacon("https://ads.scorecardresearch.com/p?c1=3&c2=[ClientId]&c3=[CampaignId]&c4=[CreativeId]&c5=[PlacementId]&c6=&c10=1&c11=&c13=&c16=sampleco&cj=1&ax_fwd=1&vce4v=1&ax_vevent=skip", "skip", position, adNetworkInfo);
                break;
            case RESUME:
                sendBeacon("https://ads.scorecardresearch.com/p?c1=3&c2=[ClientId]&c3=[CampaignId]&c4=[CreativeId]&c5=[PlacementId]&c6=&c10=1&c11=&c13=&c16=sampleco&cj=1&ax_fwd=1&vce4v=1&ax_vevent=resume", "resume", position, adNetworkInfo);
                break;
            // Reached for any enum constant not listed above; it sends nothing.
            default:
                Logger.d("No matching found for comScore analytics type");
                break;
        }
    }
}
