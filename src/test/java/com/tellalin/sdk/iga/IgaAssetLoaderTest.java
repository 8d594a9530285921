/*
 * Runs the asset loader against a local static file server rooted in a temporary folder. The
 * success JSON or failure text from the callback set on AdManager is stored in fields. Each test
 * writes a campaign JSON pointing at an image URL and starts the loader with a list of networks.
 * It then pumps the main looper until a callback fires or 10 s pass. The tests cover three cases:
 * the first initialised BRANDING network is used and its image is saved in six square sizes, no
 * request is made without such a network, and the failure text when the image can't be fetched.
 */
package com.tellalin.sdk.iga;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;

import fileserver.StaticFileServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class IgaAssetLoaderTest {
    /**
     * The served image content. Every saved size is expected to hold exactly these bytes.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context ctx = RuntimeEnvironment.getApplication();
    private StaticFileServer server;
    private String ready, failed;

    @Before
    public void startServer() throws Exception {
        server = new StaticFileServer(tmp.getRoot(), 0);
        // Registered on the AdManager singleton before each test, so it replaces the previous
        // test's callback and writes into this instance's fields.
        AdManager.getInstance().setIgaCallback(new Callbacks.WithSuccessAndFailure<String, String>() {
            @Override
            public void onSuccess(String json) {
                ready = json;
            }

            @Override
            public void onFailure(String error) {
                failed = error;
            }
        });
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * A network built with initialised false never gets init, which is how a network the loader
     * must skip is modelled.
     */
    private AdNetwork network(boolean initialised, String format, String campaign) throws Exception {
        AdNetwork network = new AdNetwork(new AdNetworkInfo(new JSONObject()
                .put("campaignUrl", server.url(campaign)).put("formats", new JSONArray().put(format))));
        if (initialised) {
            network.init(ctx);
        }
        return network;
    }

    private void load(String image, AdNetwork... networks) throws Exception {
        // tmp.newFile throws if campaign.json already exists, so load can run only once per test.
        // The image URL carries a query string, but the saved file names have none.
        Files.write(tmp.newFile("campaign.json").toPath(), new JSONObject().put("offerId", "offer7")
                .put("imageUrl", server.url(image) + "?v=3").toString().getBytes("UTF-8"));
        new IgaAssetLoader().start(ctx, Arrays.asList(networks), "iga1");
        // Each pass runs the main looper's queued tasks and then sleeps 20 ms. The loop ends
        // silently after 10 s, so a timeout shows up as null fields in the assertions.
        for (long end = System.currentTimeMillis() + 10000; ready == null && failed == null
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void savesSixSizesFromTheFirstUsableNetwork() throws Exception {
        Files.write(new File(tmp.getRoot(), "logo.png").toPath(), PNG);
        load("logo.png", network(false, "BRANDING", "skipped.json"),
                network(true, "BRANDING", "campaign.json"));

        JSONArray assets = new JSONArray(ready);
        assertEquals(6, assets.length());
        // The expected files sit under the app's external files folder, each named by its size,
        // such as 64x64.png.
        File dir = new File(ctx.getExternalFilesDir(null), ".Sampleco/IGA");
        Set<Integer> sizes = new HashSet<>();
        for (int i = 0; i < 6; i++) {
            JSONObject asset = assets.getJSONObject(i);
            int size = asset.getInt("width");
            assertEquals(size, asset.getInt("height"));
            assertEquals("offer7", asset.getString("offerId"));
            File file = new File(dir, size + "x" + size + ".png");
            assertEquals(file.getAbsolutePath(), asset.getString("path"));
            assertArrayEquals(PNG, Files.readAllBytes(file.toPath()));
            sizes.add(size);
        }
        // Six sizes, doubling from 16 to 512.
        assertEquals(new HashSet<>(Arrays.asList(16, 32, 64, 128, 256, 512)), sizes);
        // The uninitialised first network's campaign URL is never fetched.
        assertFalse(server.requests.contains("GET /skipped.json"));
    }

    @Test
    public void failsWithoutAnInitialisedBrandingNetwork() throws Exception {
        load("logo.png", network(false, "BRANDING", "campaign.json"),
                network(true, "VIDEO", "campaign.json"));
        assertEquals("invalid or no IGA supporting ad-networks!", failed);
        // An empty request list shows the loader gives up before downloading anything.
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void failsWhenTheImageIsMissing() throws Exception {
        load("missing.png", network(true, "BRANDING", "campaign.json"));
        assertEquals("assets are not downloaded!", failed);
        // The missing image is requested six times, once per size.
        assertEquals(6, server.requests.stream().filter("GET /missing.png"::equals).count());
    }
}
