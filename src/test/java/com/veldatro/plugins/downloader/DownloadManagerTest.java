/*
 * Runs the downloader end to end under Robolectric. Each test writes files into a temporary folder
 * that a local StaticFileServer serves over HTTP, builds a JSON metadata file pointing at them and
 * calls DownloadManager.startDownload. It then starts DownloaderService from the intent the plugin
 * asked Android for. Results are read from the messages UnityPlayer logs under the tag "Unity",
 * the files written under out/, the shadow notification manager and whether the service stopped
 * itself. setUp resets the static instances and flags, turns the network on and registers the
 * Loader callbacks; polling helpers wait with bounded sleeps for the background download threads.
 */
package com.veldatro.plugins.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.veldatro.plugins.utilities.RGPluginsLog;
import com.veldatro.plugins.utilities.Util;

import fileserver.StaticFileServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Drives the downloader as a game's Unity code does: DownloadManager starts the service that
 * Android is asked for, and the files come from the file server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    /**
     * The same temporary folder is the server's root and the parent of out/, so served files and
     * downloaded files both vanish after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    private StaticFileServer server;
    private DownloaderService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // These singletons are static and outlive a test in the same JVM, so a previous test's
        // downloader or service would otherwise still look active.
        Downloader.instance = null;
        DownloaderService.instance = null;
        DownloaderService.managerListener = null;
        DownloadManager.isAppInBackground = false;
        RGPluginsLog.isDebug = false;
        setNetwork(true);
        // Port 0 lets the system choose a free port; url() reads the real port back, so no test
        // depends on a fixed one.
        server = new StaticFileServer(folder.getRoot(), 0);
        // The object and method names set here give the "Loader.OnStart: " and "Loader.OnFinish: "
        // prefixes that the tests look for in Unity messages.
        DownloadManager.setOnDownloadStartCallback("Loader", "OnStart");
        DownloadManager.setOnDownloadFinishCallbackMethod("Loader", "OnFinish");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void setNetwork(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow reports a Wi-Fi network that is always available but connected only when the
        // flag is true, which is how the foreground retry test cuts and restores the network.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    private byte[] serve(String name, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding with the size makes the contents repeatable: serving the same name and size
        // twice writes identical bytes, and the returned array is what downloads are compared
        // with.
        new Random(size).nextBytes(data);
        Files.write(new File(folder.getRoot(), name).toPath(), data);
        return data;
    }

    private String out(String name) {
        return new File(folder.getRoot(), "out/" + name).getPath();
    }

    /** Metadata entries: name, priority; the files come from the server and go to out/. */
    private String metadata(Object... entries) throws Exception {
        // Entries are read in pairs, so metadata("second.bin", 2, "first.bin", 1) yields two
        // objects. The md5 field is just "md5-" plus the name, which getMD5 later returns
        // unchanged.
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < entries.length; i += 2) {
            json.append(i == 0 ? "" : ",").append("{\"url\":\"").append(server.url((String) entries[i]))
                    .append("\",\"destPath\":\"").append(out((String) entries[i]))
                    .append("\",\"md5\":\"md5-").append(entries[i]).append("\",\"shouldDownload\":true,\"priority\":")
                    .append(entries[i + 1]).append("}");
        }
        // newFile makes a new uniquely named file on every call, so building metadata again never
        // overwrites a path a running download still reads.
        File file = folder.newFile();
        Files.write(file.toPath(), json.append("]").toString().getBytes("UTF-8"));
        return file.getPath();
    }

    /** Starts the service that the plugin asked Android for, as the system would. */
    private void startRequestedService() {
        // The shadow returns the oldest start request not yet taken, so each call consumes exactly
        // one startService made by the plugin; null means no service was requested.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        // startCommand(0, 1) delivers the intent with flags 0 and start id 1, as the system would
        // after create.
        service = Robolectric.buildService(DownloaderService.class, intent).create().startCommand(0, 1).get();
    }

    private void start(String metadataPath) {
        DownloadManager.startDownload(app, metadataPath, true, true);
        startRequestedService();
    }

    private List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        // Only messages logged since the last ShadowLog.clear are seen, so counts and searches are
        // relative to that point.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Polls up to 400 times with 50 ms sleeps, about 20 s, and returns the first message
     * containing the text. Because an older message also matches, tests clear the log before
     * starting another download.
     */
    private String waitForUnity(String text) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            for (String message : unityMessages()) {
                if (message.contains(text)) {
                    return message;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No Unity message with " + text + " in " + unityMessages());
    }

    private void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Waits at most 250 × 20 ms, about 5 s; the final assertTrue re-checks, so a condition
        // that turns true during the last sleep still passes.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void waitForBytes() throws InterruptedException {
        // Waiting for downloaded bytes makes a cancel land in the middle of a transfer rather than
        // before the first request.
        waitUntil(() -> Downloader.instance != null && Downloader.instance.downloadedBytes > 0);
    }

    private Notification notification(int id) {
        // The tests use id 1 for the ongoing progress notification, 2 for the ready message and 3
        // for the retry offer.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void downloadsEveryGroupAndTellsUnity() throws Exception {
        byte[] first = serve("first.bin", 300000);
        byte[] second = serve("second.bin", 70001);
        // first.bin has priority 1 and is listed second, yet messages 0 to 2 name it before
        // second.bin starts in message 3, so order follows priority, not list position.
        DownloadManager.startDownload(app, metadata("second.bin", 2, "first.bin", 1), true, true);
        // Android may run onStartCommand well after onCreate has started the worker
        ServiceController<DownloaderService> controller = Robolectric.buildService(DownloaderService.class,
                shadowOf(app).getNextStartedService()).create();
        // "Start Download" is awaited before onStartCommand runs, so the download must already
        // begin from onCreate.
        waitForUnity("Start Download");
        service = controller.startCommand(0, 1).get();
        waitForUnity("All files download successfully");
        assertArrayEquals(first, Files.readAllBytes(new File(out("first.bin")).toPath()));
        assertArrayEquals(second, Files.readAllBytes(new File(out("second.bin")).toPath()));
        List<String> messages = unityMessages();
        // Seven messages are expected: start, file complete and priority list complete for each of
        // the two groups, then the final result. Index 4 is the second file's completion and is
        // not checked.
        assertEquals(7, messages.size());
        assertTrue(messages.get(0), messages.get(0).startsWith("Loader.OnStart: ") && messages.get(0).contains("first.bin")
                && messages.get(0).contains("\"error\":\"Start Download\""));
        assertTrue(messages.get(1), messages.get(1).startsWith("Loader.OnFinish: ") && messages.get(1).contains("\"error\":\"File Download Complete\""));
        assertTrue(messages.get(2).contains("Priority List Download Complete") && messages.get(2).contains("first.bin"));
        assertTrue(messages.get(3).contains("Start Download") && messages.get(3).contains("second.bin"));
        assertTrue(messages.get(5).contains("Priority List Download Complete") && messages.get(5).contains("\"rgDownloadType\":2"));
        assertTrue(messages.get(6).contains("\"isError\":false"));
        assertEquals(100f, DownloadManager.getProgress(), 0f);
        // After the last group the service clears its static instance and calls stopSelf.
        assertNull(DownloaderService.instance);
        assertTrue(shadowOf(service).isStoppedBySelf());

        // a server that ignores ranges sends each thread the whole file
        server.rangeStatus = 200;
        byte[] third = serve("third.bin", 100000);
        ShadowLog.clear();
        start(metadata("third.bin", 1));
        waitForUnity("All files download successfully");
        assertArrayEquals(third, Files.readAllBytes(new File(out("third.bin")).toPath()));
    }

    private String withInfoFile(String metadataPath, boolean isVersionChanged) throws Exception {
        File file = new File(metadataPath);
        // Replacing "}]" adds the info file fields to the last entry only; with the single-entry
        // metadata used here that is the one file.
        String json = new String(Files.readAllBytes(file.toPath()), "UTF-8").replace("}]", ",\"urlInfoFile\":\""
                + server.url("a.info") + "\",\"destInfoFile\":\"" + out("a.info") + "\",\"isVersionChanged\":" + isVersionChanged + "}]");
        Files.write(file.toPath(), json.getBytes("UTF-8"));
        return metadataPath;
    }

    @Test
    public void infoFileCutOffIsFetchedWholeTheNextTime() throws Exception {
        serve("a.bin", 5000);
        byte[] info = serve("a.info", 100000);
        // the server pauses past the info file's 3 s read timeout after its first 64 KiB
        server.chunkDelayMillis = 3500;
        start(withInfoFile(metadata("a.bin", 1), false));
        waitForUnity("All files download successfully");
        // The main file still finishes successfully, but an info file cut off by its timeout
        // leaves nothing at its destination.
        assertFalse(new File(out("a.info")).exists());

        server.chunkDelayMillis = 0;
        ShadowLog.clear();
        start(withInfoFile(metadata("a.bin", 1), false));
        waitForUnity("All files download successfully");
        assertArrayEquals(info, Files.readAllBytes(new File(out("a.info")).toPath()));

        // a shorter new version leaves nothing of the former one
        byte[] shorter = serve("a.info", 1000);
        ShadowLog.clear();
        // With isVersionChanged true the 1000-byte info file replaces the 100000-byte one, and the
        // whole file must equal the new bytes with no tail left.
        start(withInfoFile(metadata("a.bin", 1), true));
        waitForUnity("All files download successfully");
        assertArrayEquals(shorter, Files.readAllBytes(new File(out("a.info")).toPath()));
    }

    @Test
    public void extractZipFileReportsABrokenArchive() throws Exception {
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(archive)) {
            zip.putNextEntry(new ZipEntry("a.bin"));
            zip.write(serve("a.bin", 5000));
        }
        File broken = folder.newFile("broken.zip");
        // Keeping only the first 2000 bytes drops what ZipOutputStream wrote at the end, including
        // the central directory, so extraction must report false.
        Files.write(broken.toPath(), Arrays.copyOf(archive.toByteArray(), 2000));
        assertFalse(new Downloader(app).extractZipFile(broken.getPath(), out("unzipped")));
    }

    @Test
    public void readsMetadataFromUrlAndStopsWithoutPathOrFiles() throws Exception {
        // The path neither exists nor is a url, so the worker started from onCreate finishes with
        // "No files to download" and isError true.
        DownloadManager.startDownload(app, new File(folder.getRoot(), "missing.json").getPath(), true, true);
        ServiceController<DownloaderService> controller = Robolectric.buildService(DownloaderService.class,
                shadowOf(app).getNextStartedService()).create();
        String message = waitForUnity("No files to download");
        assertTrue(message, message.startsWith("Loader.OnFinish: ") && message.contains("\"isError\":true"));
        waitUntil(() -> !DownloadManager.isDownloadInProgress());
        // onStartCommand runs only after the worker has given up; the service must then stop
        // itself without sending a second message, as the count of one checks.
        service = controller.startCommand(0, 1).get();
        assertFalse(DownloadManager.isDownloadInProgress());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(1, unityMessages().size());

        ShadowLog.clear();
        byte[] data = serve("a.bin", 5000);
        File metadata = new File(metadata("a.bin", 1));
        Files.copy(metadata.toPath(), new File(folder.getRoot(), "meta.json").toPath());
        // The metadata is read from a url; the server ignores the query string and serves the copy
        // named meta.json.
        start(server.url("meta.json?v=2"));
        waitForUnity("All files download successfully");
        assertArrayEquals(data, Files.readAllBytes(new File(out("a.bin")).toPath()));

        ShadowLog.clear();
        // An empty metadata path makes the service stop itself, and after 600 ms still no Unity
        // message may have been sent.
        start("");
        assertTrue(shadowOf(service).isStoppedBySelf());
        Thread.sleep(600);
        assertTrue(unityMessages().isEmpty());
    }

    @Test
    public void resumeAsksOnlyForMissingRanges() throws Exception {
        byte[] data = serve("big.bin", 2000000);
        String metadata = metadata("big.bin", 1);
        // 100 ms after every 64 KiB makes the 2000000-byte file take long enough to cancel part
        // way.
        server.chunkDelayMillis = 100;
        start(metadata);
        waitForBytes();
        DownloadManager.cancelDownloadInProgress(app);
        waitForUnity("Cancelled by User");
        Thread.sleep(300);

        server.requests.clear();
        server.chunkDelayMillis = 0;
        ShadowLog.clear();
        start(metadata);
        waitForUnity("All files download successfully");
        assertArrayEquals(data, Files.readAllBytes(new File(out("big.bin")).toPath()));
        long requested = 0;
        for (String request : server.requests) {
            // Each request is "GET /big.bin bytes=a-b" and adds b - a + 1, so "bytes=65536-131071"
            // adds 65536. Every recorded request needs a closed range for the split and parse to
            // work.
            String[] range = request.replaceAll(".*bytes=", "").split("-");
            requested += Long.parseLong(range[1]) - Long.parseLong(range[0]) + 1;
        }
        assertFalse(server.requests.isEmpty());
        // A total below the file length shows the second run did not ask again for every byte
        // already on disk.
        assertTrue("asked again for " + requested, requested < data.length);
    }

    @Test
    public void reportsFilesAndDownloadsInProgress() throws Exception {
        serve("a.bin", 1000000);
        server.chunkDelayMillis = 30;
        start(metadata("a.bin", 1));
        waitForBytes();
        // A FileMetaData with only destPath set is enough for isDownloadInProgress to match the
        // running file.
        FileMetaData metaData = new FileMetaData();
        metaData.destPath = out("a.bin");
        assertTrue(DownloadManager.isDownloadInProgress());
        assertTrue(DownloadManager.isDownloadInProgress(out("a.bin")));
        assertFalse(DownloadManager.isDownloadInProgress(out("b.bin")));
        assertTrue(DownloadManager.isDownloadInProgress(metaData));
        assertEquals(out("a.bin"), DownloadManager.getDownloadInProgress());

        waitForUnity("All files download successfully");
        assertFalse(DownloadManager.isDownloadInProgress());
        assertFalse(DownloadManager.isDownloadInProgress(out("a.bin")));
        assertFalse(DownloadManager.isDownloadInProgress(metaData));
        assertNull(DownloadManager.getDownloadInProgress());
        // getMD5 returns the md5 text given in the metadata, and isFileDownloaded compares against
        // it, so "md5-new" reports false.
        assertEquals("md5-a.bin", DownloadManager.getMD5(app, out("a.bin")));
        assertTrue(DownloadManager.isFileDownloaded(app, out("a.bin"), "md5-a.bin"));
        assertFalse(DownloadManager.isFileDownloaded(app, out("a.bin"), "md5-new"));
        // Nothing is left at out/a.bin afterwards, so isFileDownloaded gives its answer without
        // that file existing at that path.
        assertFalse(new File(out("a.bin")).exists());
    }

    @Test
    public void cancelTellsUnityAndStopsTheService() throws Exception {
        serve("big.bin", 2000000);
        server.chunkDelayMillis = 100;
        start(metadata("big.bin", 1));
        waitForBytes();
        DownloadManager.cancelDownloadInProgress(app);
        String message = waitForUnity("Cancelled by User");
        assertTrue(message, message.startsWith("Loader.OnFinish: ") && message.contains("\"isError\":true"));
        assertNull(DownloaderService.instance);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void failedFileInBackgroundStopsAndOffersRetry() throws Exception {
        // In the background, a 404 ends the download with isError true and posts the retry
        // notification instead of waiting.
        DownloadManager.setIsAppInBackground(app, true);
        start(metadata("missing.bin", 1));
        String message = waitForUnity("\"isError\":true");
        assertTrue(message, message.contains("Error Code: 404"));
        waitUntil(() -> notification(3) != null);
        assertNull(DownloaderService.instance);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("rg_open_notification_retry",
                shadowOf(notification(3).contentIntent).getSavedIntent().getAction());

        // a server that refuses the ranged requests
        server.rangeStatus = 503;
        serve("a.bin", 4000);
        ShadowLog.clear();
        start(metadata("a.bin", 1));
        message = waitForUnity("\"isError\":true");
        assertTrue(message, message.contains("No Internet Connection"));
    }

    @Test
    public void failedGroupInForegroundResumesWhenNetworkIsBack() throws Exception {
        byte[] data = serve("a.bin", 4000);
        // In the foreground with no network the group fails with "No Internet Connection", then
        // finishes by itself once setNetwork(true) restores it, and no retry notification appears.
        setNetwork(false);
        start(metadata("a.bin", 1));
        waitForUnity("No Internet Connection");
        setNetwork(true);
        waitForUnity("All files download successfully");
        assertArrayEquals(data, Files.readAllBytes(new File(out("a.bin")).toPath()));
        assertNull(notification(3));
    }

    @Test
    public void notifiesProgressAndReadyWhileInBackground() throws Exception {
        serve("big.bin", 2000000);
        server.chunkDelayMillis = 250;
        DownloadManager.setNotificationMessage("Dragons are ready");
        DownloadManager.setIsAppInBackground(app, true);
        start(metadata("big.bin", 1));
        waitUntil(() -> notification(1) != null);
        // While the app is in the background the progress notification is ongoing; it is removed
        // when the download ends and the ready notification carries the message set beforehand.
        assertTrue((notification(1).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        waitForUnity("All files download successfully");
        assertNull(notification(1));
        assertEquals("Dragons are ready", notification(2).extras.getString(Notification.EXTRA_TEXT));

        // Returning to the foreground removes the ready notification.
        DownloadManager.setIsAppInBackground(app, false);
        assertNull(notification(2));
        assertFalse(DownloadManager.isAppInBackground(app));
    }

    @Test
    public void receiverOpensCancelsAndRetries() throws Exception {
        NotificationActionReceiver receiver = new NotificationActionReceiver();
        // The launcher intent is registered so the open action can resolve the package's main
        // activity, which is what onReceive starts.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = new ActivityInfo();
        resolveInfo.activityInfo.packageName = app.getPackageName();
        resolveInfo.activityInfo.name = "com.unity3d.player.UnityPlayerActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, resolveInfo);
        receiver.onReceive(app, new Intent("rg_open_notification_open"));
        assertEquals("com.unity3d.player.UnityPlayerActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        serve("big.bin", 2000000);
        server.chunkDelayMillis = 100;
        String metadata = metadata("big.bin", 1);
        DownloadManager.startDownload(app, metadata, false, true);
        startRequestedService();
        waitForBytes();
        // The cancel action clears both static instances and stops the service while bytes are
        // still arriving.
        receiver.onReceive(app, new Intent("rg_open_notification_cancel"));
        assertNull(Downloader.instance);
        assertNull(DownloaderService.instance);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // A service started after a cancel, with no intent, stops itself at once; the stored
        // notification action is left as an empty string.
        DownloaderService restarted = Robolectric.buildService(DownloaderService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(restarted).isStoppedBySelf());
        assertNull(DownloaderService.instance);
        assertEquals("", Util.getStringFromPrefrences(app, "rg_downloader_plugin", "rg_notification_action", null));

        receiver.onReceive(app, new Intent("rg_open_notification_retry"));
        Intent retry = shadowOf(app).getNextStartedService();
        // The retry intent carries the same two flags that startDownload got (false, true), and
        // the metadata path stays saved in preferences for it.
        assertFalse(retry.getBooleanExtra("canShowNotification", true));
        assertTrue(retry.getBooleanExtra("isRGBackgroundDownloadEnabled", false));
        assertEquals(metadata, Util.getStringFromPrefrences(app, "rg_downloader_plugin", "file_json_downloader", ""));
    }

    @Test
    public void downloadTestLogsResponseOfRangedRequest() throws Exception {
        serve("a.bin", 10000);
        RGPluginsLog.isDebug = true;
        DownloadTest.Start(server.url("a.bin"), out("a.bin"));
        waitUntil(() -> ShadowLog.getLogsForTag("RG_AssetBundle_Nat: ").stream().anyMatch(item -> item.msg.equals("Response, 206")));
        // With debug logging on, DownloadTest asks for bytes 0-8000 in a single request and logs
        // the 206 response.
        assertEquals("[GET /a.bin bytes=0-8000]", server.requests.toString());
    }
}
