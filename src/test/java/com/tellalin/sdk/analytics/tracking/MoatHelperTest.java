/*
 * Checks that the helper fills an ad's id map only when the ad's analytics name is the one it
 * handles. Each placeholder in the analytics data is replaced with values from the app: label and
 * version name, placement, SDK version and OS release. The partner value, which has no
 * placeholder, passes through unchanged. Robolectric's package manager shadow supplies the version
 * name.
 */
package com.tellalin.sdk.analytics.tracking;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;

import com.tellalin.sdk.models.adcampaign.CampaignAd;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MoatHelperTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * The analytics data is a JSON string nested inside the object, with one placeholder value per
     * key except partner.
     */
    private static CampaignAd ad(String analyticsName) throws Exception {
        String data = new JSONObject().put("app", "APP_NAME_VERSION").put("place", "PLACEMENT")
                .put("sdk", "SDK_VERSION").put("os", "OS").put("partner", "tellalin_app").toString();
        return new CampaignAd(new JSONObject().put("analytics",
                new JSONObject().put("name", analyticsName).put("data", data)));
    }

    @Test
    public void onlyMoatAnalyticsGetIdsWithPlaceholdersResolved() throws Exception {
        // These two values make the expected app entry "Sample Game:2.1".
        ctx.getApplicationInfo().nonLocalizedLabel = "Sample Game";
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).versionName = "2.1";

        CampaignAd ad = ad("MOATANALYTICS");
        MoatHelper.attachMoatIds(ad, "lobby", ctx);
        assertEquals(Map.of("app", "Sample Game:2.1", "place", "lobby", "sdk", "6.0.1",
                "os", "Android:" + Build.VERSION.RELEASE, "partner", "tellalin_app"), ad.getMoatAdIds());

        CampaignAd noPlacement = ad("MOATANALYTICS");
        // An empty placement falls back to a fixed default place value.
        MoatHelper.attachMoatIds(noPlacement, "", ctx);
        assertEquals("TellalinManager", noPlacement.getMoatAdIds().get("place"));

        CampaignAd other = ad("OTHERANALYTICS");
        MoatHelper.attachMoatIds(other, "lobby", ctx);
        // Another analytics name leaves the map null rather than empty.
        assertNull(other.getMoatAdIds());
    }
}
