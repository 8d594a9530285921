/*
 * Runs as a Robolectric test whose steps are switched on by system properties. It optionally
 * creates a static file server, then runs up to three steps in a fixed order: downloading the
 * files the metadata lists, rendering the progress bar to a PNG, and loading IGA assets. The
 * server is stopped in the finally block even when a step throws. Each step waits by polling: the
 * download reads messages logged under the "Unity" tag, the progress bar idles the main looper,
 * and the IGA step idles it until the callback fills a one-element array.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.iga.IgaAssetLoader;
import com.veldatro.plugins.downloader.DownloadManager;
import com.veldatro.plugins.downloader.DownloaderService;
import com.veldatro.plugins.progressbar.RGProgressBar;

import fileserver.StaticFileServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The host's part, as a game's Unity code does it, run under Robolectric in place of a device.
 * Each part runs when its properties are given (README):
 * -Dexample.serve=FOLDER [-Dexample.port=8080] serves a folder with the file server stand-in;
 * -Dexample.metadata=PATH_OR_URL downloads the files that the metadata lists;
 * -Dexample.game=NAME -Dexample.images=BAR.png,FILL.png -Dexample.screenshot=OUT.png
 * [-Dexample.position=bottom -Dexample.padding=10] shows the progress bar and saves the screen;
 * -Dexample.networks=NETWORKS.json [-Dexample.placement=ID] loads the IGA assets.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        // The Robolectric application serves as the Context for both the download and the IGA
        // loader.
        Application app = RuntimeEnvironment.getApplication();
        StaticFileServer server = null;
        // The server is created only when example.serve is set, and the port defaults to 8080. A
        // non-numeric port throws before the try, so in that case there is nothing to stop.
        if (System.getProperty("example.serve") != null) {
            server = new StaticFileServer(new File(System.getProperty("example.serve")),
                    Integer.parseInt(System.getProperty("example.port", "8080")));
        }
        try {
            String metadata = System.getProperty("example.metadata");
            if (metadata != null) {
                download(app, metadata);
            }
            // When example.game is set, example.images must also be given, with at least two
            // comma-separated paths; only the first two are read.
            if (System.getProperty("example.game") != null) {
                showProgressBar(System.getProperty("example.game"), System.getProperty("example.images").split(","),
                        System.getProperty("example.screenshot", "progressbar.png"));
            }
            if (System.getProperty("example.networks") != null) {
                loadIgaAssets(app, System.getProperty("example.networks"), System.getProperty("example.placement", "main_menu"));
            }
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }

    /** Downloads the files that the metadata lists, printing progress and Unity's messages. */
    private void download(Application app, String metadata) throws InterruptedException {
        // The device is online
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network as active, so the downloader sees the device as
        // online.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true));

        // Both callback names are set before startDownload, so they are in place when it runs.
        DownloadManager.setOnDownloadStartCallback("AssetLoader", "OnDownloadStart");
        DownloadManager.setOnDownloadFinishCallbackMethod("AssetLoader", "OnDownloadFinish");
        DownloadManager.startDownload(app, metadata, true, true);

        // Android starts the service that the plugin asked for
        Intent intent = shadowOf(app).getNextStartedService();
        // Robolectric records started services but does not run them. The recorded intent is
        // therefore used to create the service and deliver one start command by hand, with flags 0
        // and startId 1.
        Robolectric.buildService(DownloaderService.class, intent).create().startCommand(0, 1);

        // Counts the log messages already printed, so that each one is printed exactly once across
        // polls.
        int printed = 0;
        // Sets a 120-second deadline; at 500 ms per poll, that is about 240 polls.
        long end = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(500);
            System.out.printf("progress %.1f%%, %.1f KB/s%n", DownloadManager.getProgress(), DownloadManager.getSpeedKBPerSec());
            List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
            for (; printed < messages.size(); printed++) {
                String message = messages.get(printed).msg;
                System.out.println("Unity got " + message);
                // Either the success text or an error flag in a message ends the wait early.
                // Otherwise the loop runs until the deadline.
                if (message.contains("All files download successfully") || message.contains("\"isError\":true")) {
                    return;
                }
            }
        }
        System.out.println("No last finish message in 120 s");
    }

    /** Shows the game's progress bar over a blank activity and writes the screen to a PNG file. */
    private void showProgressBar(String game, String[] images, String screenshot) throws Exception {
        // A game's activity is full screen
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        // The theme is set before setup creates the window, because it would not take effect on a
        // window that already exists.
        controller.get().setTheme(android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        Activity activity = controller.setup().get();
        byte[] first = Files.readAllBytes(new File(images[0]).toPath());
        byte[] second = Files.readAllBytes(new File(images[1]).toPath());
        // This one game name goes through a separate progress bar class with its own show call.
        // Every other game uses setImagesAndLayout followed by showProgressBar, with position and
        // padding defaulting to bottom and 10.
        if (game.equals("Hotel_Transylvania_2")) {
            com.veldatro.plugins.progressbar.hoteltran2.RGProgressBar.show(activity, first, second);
        } else {
            RGProgressBar.setImagesAndLayout(activity, game, first, second);
            RGProgressBar.showProgressBar(activity, System.getProperty("example.position", "bottom"),
                    Integer.parseInt(System.getProperty("example.padding", "10")));
        }
        // Lets the bar's thread draw for a while
        for (int i = 0; i < 20; i++) {
            // Each round runs the main-thread work posted so far, then gives the bar's thread 50
            // ms; 20 rounds add up to about one second.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A final idle, so that work posted during the last sleep is also drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size, which follows the landscape w640dp-h360dp
        // qualifiers. The native graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        FileOutputStream output = new FileOutputStream(screenshot);
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        output.close();
        System.out.println("progress bar of " + game + " (running: " + RGProgressBar.isProgressBarRunning()
                + ") saved to " + screenshot);
        // Both hide calls run, whichever class showed the bar.
        RGProgressBar.hideProgressBar(activity);
        com.veldatro.plugins.progressbar.hoteltran2.RGProgressBar.destroy(activity);
    }

    /** Loads the IGA assets from the networks that the JSON array describes, each initialised. */
    private void loadIgaAssets(Application app, String networksFile, String placement) throws Exception {
        // The file must hold a JSON array in UTF-8, with one network-info object per element.
        JSONArray json = new JSONArray(new String(Files.readAllBytes(new File(networksFile).toPath()), "UTF-8"));
        List<AdNetwork> networks = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            AdNetwork network = new AdNetwork(new AdNetworkInfo(json.getJSONObject(i)));
            // Each network is initialised before being handed to the loader.
            network.init(app);
            networks.add(network);
        }
        // An anonymous class can only capture final variables, so this one-element array carries
        // the answer back from the callback.
        final String[] result = new String[1];
        AdManager.getInstance().setIgaCallback(new Callbacks.WithSuccessAndFailure<String, String>() {
            @Override
            public void onSuccess(String assets) {
                result[0] = "IGA assets ready: " + assets;
            }

            @Override
            public void onFailure(String error) {
                result[0] = "IGA assets failed: " + error;
            }
        });
        new IgaAssetLoader().start(app, networks, placement);
        // Polls up to 600 times at 50 ms each, about 30 seconds, and idles the main looper so that
        // callbacks posted there run. The loop stops as soon as either callback fills result.
        for (int i = 0; i < 600 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println(result[0] == null ? "No IGA answer in 30 s" : result[0]);
    }
}
