package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.veldatro.plugins.downloader.DownloadManager;
import com.veldatro.plugins.downloader.DownloaderService;

import fileserver.StaticFileServer;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The host's part, as a game's Unity code does it, run under Robolectric in place of a device:
 * mvn -q test -Dtest=UnityHostExample -Dexample.metadata=PATH_OR_URL [-Dexample.serve=FOLDER -Dexample.port=8080]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StaticFileServer server = null;
        if (System.getProperty("example.serve") != null) {
            server = new StaticFileServer(new File(System.getProperty("example.serve")),
                    Integer.parseInt(System.getProperty("example.port", "8080")));
        }
        try {
            String metadata = System.getProperty("example.metadata");
            if (metadata != null) {
                download(app, metadata);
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
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true));

        DownloadManager.setOnDownloadStartCallback("AssetLoader", "OnDownloadStart");
        DownloadManager.setOnDownloadFinishCallbackMethod("AssetLoader", "OnDownloadFinish");
        DownloadManager.startDownload(app, metadata, true, true);

        // Android starts the service that the plugin asked for
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(DownloaderService.class, intent).create().startCommand(0, 1);

        int printed = 0;
        long end = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(500);
            System.out.printf("progress %.1f%%, %.1f KB/s%n", DownloadManager.getProgress(), DownloadManager.getSpeedKBPerSec());
            List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
            for (; printed < messages.size(); printed++) {
                String message = messages.get(printed).msg;
                System.out.println("Unity got " + message);
                if (message.contains("All files download successfully") || message.contains("\"isError\":true")) {
                    return;
                }
            }
        }
        System.out.println("No last finish message in 120 s");
    }
}
