package com.tellalin.sdk.analytics.tracking;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.SurfaceView;

import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackingManagerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void reset() throws Exception {
        Field instance = TrackingManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static AdNetworkInfo info(String partnerId) throws Exception {
        return new AdNetworkInfo(new JSONObject().put("comScorePartnerId", partnerId));
    }

    private static AdCampaign campaign(String creativeId) throws Exception {
        return new AdCampaign(new JSONObject().put("comScore", new JSONObject()
                .put("campaignId", "camp 1").put("creativeId", creativeId).put("placementId", "pl1")));
    }

    private static List<String> logs(String part) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(part)) {
                found.add(item.msg);
            }
        }
        return found;
    }

    private static ComScoreTracker startTracking(AdCampaign campaign, AdNetworkInfo info) {
        TrackingManager.getInstance().init(RuntimeEnvironment.getApplication(), campaign, info);
        return TrackingManager.getInstance().getComScoreTracker();
    }

    @Test
    public void beaconsCarryTheIdsOnceAPlayerIsSet() throws Exception {
        AdNetworkInfo info = info("partner1");
        ComScoreTracker tracker = startTracking(campaign("cr1"), info);
        tracker.track(ComScoreEventType.START, 0, info);
        assertTrue(logs("scorecardresearch").isEmpty());

        tracker.setPlayer(null, new SurfaceView(ctx));
        tracker.track(ComScoreEventType.START, 1, info);
        tracker.track(ComScoreEventType.MID_POINT, 2, info);

        List<String> beacons = logs("scorecardresearch");
        assertEquals(2, beacons.size());
        String ids = "c2=partner1&c3=camp%201&c4=cr1&c5=pl1&";
        assertTrue(beacons.get(0), beacons.get(0).contains("event start at 1: ") && beacons.get(0).contains(ids));
        assertFalse(beacons.get(0).contains("ax_vevent"));
        assertTrue(beacons.get(1), beacons.get(1).contains(ids) && beacons.get(1).endsWith("&ax_vevent=midpoint"));

        // nothing answers on the mapped host: the failure is only logged
        for (int i = 0; i < 100 && logs("beacon failed").size() < 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(2, logs("beacon failed").size());
    }

    @Test
    public void anEmptyIdSuppressesEveryEvent() throws Exception {
        AdNetworkInfo info = info("partner1");
        ComScoreTracker tracker = startTracking(campaign(""), info);
        tracker.setPlayer(null, new SurfaceView(ctx));
        for (ComScoreEventType type : ComScoreEventType.values()) {
            tracker.track(type, 1, info);
        }
        assertTrue(logs("scorecardresearch").isEmpty());
    }

    @Test
    public void trackerIsRebuiltUntilItHasAPartnerId() throws Exception {
        ComScoreTracker first = startTracking(campaign("cr1"), info(""));
        assertFalse(first.initialised);

        ComScoreTracker second = startTracking(campaign("cr1"), info("partner1"));
        assertNotSame(first, second);
        assertTrue(second.initialised);

        assertSame(second, startTracking(campaign("cr2"), info("partner2")));
    }
}
