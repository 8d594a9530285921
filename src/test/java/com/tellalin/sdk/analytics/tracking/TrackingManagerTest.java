/*
 * Tests the tracking manager singleton and the event tracker it builds from a campaign's id block
 * and a network's partner id. Results are seen only through Robolectric's captured log. Beacon
 * URLs are found by the host text they contain, and the send outcome, which arrives later from
 * another thread, by a second log message. The tests check three cases: events before a player is
 * set are dropped, an empty creative id silences every event type, and when the manager keeps or
 * rebuilds its trackers.
 */
package com.tellalin.sdk.analytics.tracking;

import static com.tellalin.sdk.analytics.tracking.ComScoreEventType.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.view.SurfaceView;

import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TrackingManagerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * The manager's static instance would otherwise carry over from an earlier test, so trackers
     * would be reused and the rebuild checks would not hold.
     */
    @Before
    public void resetSingleton() throws Exception {
        Field instance = TrackingManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static AdNetworkInfo info(String partnerId) throws Exception {
        return new AdNetworkInfo(new JSONObject().put("comScorePartnerId", partnerId));
    }

    private static AdCampaign campaign(String creativeId) throws Exception {
        // The campaign id has a space so the tests can check its percent-encoding, "camp%201".
        return new AdCampaign(new JSONObject().put("comScore", new JSONObject()
                .put("campaignId", "camp 1").put("creativeId", creativeId).put("placementId", "pl1")));
    }

    /**
     * init is called on the singleton every time, so repeated calls show whether the manager
     * reuses or replaces its tracker.
     */
    private ComScoreTracker tracker(AdCampaign campaign, AdNetworkInfo info) {
        TrackingManager.getInstance().init(ctx, campaign, info);
        return TrackingManager.getInstance().getComScoreTracker();
    }

    private ComScoreTracker tracker(String creativeId, AdNetworkInfo info) throws Exception {
        return tracker(campaign(creativeId), info);
    }

    /**
     * Takes the captured log messages and keeps those containing the given text.
     */
    private static List<String> logs(String part) {
        return ShadowLog.getLogs().stream().map(l -> l.msg).filter(m -> m.contains(part)).collect(Collectors.toList());
    }

    @Test
    public void beaconsCarryTheIdsOnceAPlayerIsSet() throws Exception {
        AdNetworkInfo info = info("partner1");
        ComScoreTracker tracker = tracker("cr1", info);
        tracker.track(START, 0, info);
        // Before setPlayer, START produces no URL at all.
        assertEquals(0, logs("scorecardresearch").size());

        tracker.setPlayer(null, new SurfaceView(ctx));
        tracker.track(START, 1, info);
        tracker.track(MID_POINT, 2, info);
        List<String> urls = logs("scorecardresearch");
        assertEquals(2, urls.size());
        // The partner id goes in as c2, the campaign id as c3 with its space encoded, the creative
        // id as c4 and the placement as c5.
        String ids = "c2=partner1&c3=camp%201&c4=cr1&c5=pl1&";
        // The START line carries its position, 1, and no event parameter, while MID_POINT's URL
        // ends with one.
        assertTrue(urls.get(0), urls.get(0).contains("start at 1: ") && urls.get(0).contains(ids)
                && !urls.get(0).contains("ax_vevent"));
        assertTrue(urls.get(1), urls.get(1).contains(ids) && urls.get(1).endsWith("&ax_vevent=midpoint"));

        // sent off the main thread; the outcome is only logged
        for (int i = 0; i < 200 && logs("comScore beacon").size() < 2; i++) {
            Thread.sleep(50);
        }
        // The loop above polls at most 200 × 50 ms = 10 s, then this asserts both outcomes
        // arrived.
        assertEquals(2, logs("comScore beacon").size());
    }

    @Test
    public void anEmptyIdSuppressesEveryEvent() throws Exception {
        AdNetworkInfo info = info("partner1");
        ComScoreTracker tracker = tracker("", info);
        tracker.setPlayer(null, new SurfaceView(ctx));
        // Loops over all values so that no event type gets past the empty-id check.
        for (ComScoreEventType type : ComScoreEventType.values()) {
            tracker.track(type, 1, info);
        }
        assertEquals(0, logs("scorecardresearch").size());
    }

    @Test
    public void trackerIsRebuiltUntilItHasAPartnerIdAndForANewCampaign() throws Exception {
        AdCampaign campaign = campaign("cr1");
        // With an empty partner id the tracker is built but left uninitialised.
        ComScoreTracker first = tracker(campaign, info(""));
        assertFalse(first.initialised);

        // A later init with a partner id replaces the uninitialised tracker.
        ComScoreTracker second = tracker(campaign, info("partner1"));
        assertNotSame(first, second);
        assertTrue(second.initialised);
        CampaignTracker secondary = TrackingManager.getInstance().getSecondaryTracker();
        // Once a tracker is initialised, the same campaign with another partner id keeps both the
        // tracker and the secondary tracker.
        assertSame(second, tracker(campaign, info("partner2")));
        assertSame(secondary, TrackingManager.getInstance().getSecondaryTracker());

        // the next campaign's events carry its own ids
        AdNetworkInfo info = info("partner1");
        ComScoreTracker next = tracker("cr2", info);
        // A campaign with a different creative id gets a new secondary tracker.
        assertNotSame(secondary, TrackingManager.getInstance().getSecondaryTracker());
        next.setPlayer(null, new SurfaceView(ctx));
        next.track(START, 1, info);
        // Index 0 works because no beacon URL was logged earlier in this test.
        assertTrue(logs("scorecardresearch").get(0).contains("&c4=cr2&"));
        // its outcome is logged later, and belongs to this test
        for (int i = 0; i < 200 && logs("comScore beacon").isEmpty(); i++) {
            Thread.sleep(50);
        }
    }
}
