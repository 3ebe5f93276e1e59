package com.brivinex.aloa9i3a;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String PREFIX = "com.brivinex.aloa9i3a.";
    private static final byte[] AUDIO = new byte[20000];

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
    private HttpServer server;
    private int progressShown;

    @Before
    public void setUp() throws Exception {
        new Random(7).nextBytes(AUDIO);
        // The downloader's own queue stays paused: the test hands it each request, in the order that they came
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).pause();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private AudioCacheService newService() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // After the service's own receiver: what the download notification shows while the file streams
        IntentFilter progress = new IntentFilter(PREFIX + "FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
                progressShown = notification.extras.getInt(Notification.EXTRA_PROGRESS);
            }
        }, progress);
        return service;
    }

    private static Intent action(String action, String extra, String value) {
        return new Intent(PREFIX + "AudioCache.action." + action).putExtra(PREFIX + "extra." + extra, value);
    }

    private List<String> receivedActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction().substring((PREFIX + "AudioCache.broadcast.").length()));
        }
        return actions;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    // The host's part: runs each service that the app started on its intent
    private void host() {
        idle();
        for (Intent intent = nextStarted(); intent != null; intent = nextStarted()) {
            String name = intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                downloader.onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildIntentService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildIntentService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
            }
            idle();
        }
    }

    // Idles the main looper until a background task has reported
    private static void waitFor(File gone) throws InterruptedException {
        for (int i = 0; i < 200 && gone.exists(); i++) {
            Thread.sleep(10);
        }
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private String download(AudioCacheService service) {
        String url = url("/audio/track.mp3");
        service.onStartCommand(action("DOWNLOAD", "FROM_URI", url), 0, 1);
        host();
        return url;
    }

    @Test
    public void downloadWritesTheFileThenTheSameUrlIsAlreadyInCache() throws Exception {
        AudioCacheService service = newService();
        String url = download(service);

        assertEquals(List.of("DOWNLOADED"), receivedActions());
        CacheItem item = service.getCacheItem(url);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.keep);
        assertEquals("track.mp3", service.getFileNameFor(url));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
        assertEquals(AUDIO.length, progressShown);

        service.onStartCommand(action("DOWNLOAD", "FROM_URI", url), 0, 2);
        host();
        assertEquals(List.of("DOWNLOADED", "ALREADY_IN_CACHE"), receivedActions());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void unacceptableTypeAndHttpFailureEndInError() {
        AudioCacheService service = newService();
        for (String url : new String[] {url("/page.html"), url("/missing/track.mp3")}) {
            received.clear();
            service.download(url);
            host();
            assertEquals(List.of("ERROR"), receivedActions());
            assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(url).status);
            assertFalse(service.isCached(url));
        }
    }

    @Test
    public void cancelledQueuedDownloadLeavesNoFile() {
        AudioCacheService service = newService();
        String url = url("/audio/cancelled.mp3");
        service.download(url);
        Intent download = nextStarted();
        service.cancelDownload(url);
        downloader.onStartCommand(nextStarted(), 0, 2);
        downloader.onHandleIntent(download);
        idle();

        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getCacheItem(url).status);
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AudioCacheService service = newService();
        String url = download(service);
        File file = new File(service.getFilePath(url));

        service.onStartCommand(action("DELETE", "FROM_URI", url), 0, 2);
        waitFor(file);

        assertFalse(file.exists());
        assertEquals(List.of("DOWNLOADED", "DELETED"), receivedActions());
        assertEquals(url, received.get(1).getStringExtra(PREFIX + "extra.FROM_URI"));
        assertFalse(service.getCacheItem(url).keep);
    }

    @Test
    public void savedCacheComesBackInAFreshServiceThatSwitchesToIt() {
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        String url = download(first.get());
        first.get().onStartCommand(action("SAVE_CACHE", "FILENAME", "saved.cache"), 0, 2);
        host();
        assertEquals(List.of("DOWNLOADED", "SAVED"), receivedActions());
        first.destroy();

        AudioCacheService.registerMap("saved.cache", null); // as in a new process
        AudioCacheService second = newService();
        second.switchCache("saved.cache");
        assertFalse(second.isCached(url));
        host();

        assertEquals(List.of("DOWNLOADED", "SAVED", "LOADED"), receivedActions());
        assertTrue(second.isCached(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, second.getCacheItem(url).status);

        second.onStartCommand(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE"), 0, 2);
        host();
        assertEquals(List.of("DOWNLOADED", "SAVED", "LOADED", "LOADED"), receivedActions());
    }

    @Test
    public void loadIfPresentMergesAnOlderCacheFileAndDeletesIt() throws Exception {
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        String url = download(first.get());
        first.get().onStartCommand(action("SAVE_CACHE", "FILENAME", "old.cache"), 0, 2);
        host();
        first.destroy();
        AudioCacheService.registerMap("old.cache", null);
        File oldFile = context.getFileStreamPath("old.cache");
        assertTrue(oldFile.exists());

        AudioCacheService second = newService();
        second.switchCache("new.cache");
        host();
        second.setKeepFlag("http://host/current.mp3", true);
        second.loadIfPresent("old.cache");
        host();
        waitFor(oldFile);

        assertTrue(second.isCached(url));
        assertTrue(second.containsEntry("http://host/current.mp3"));
        assertFalse(oldFile.exists());
        assertNull(AudioCacheService.getMap("old.cache"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService service = newService();
        service.switchCache("first.cache");
        host();
        String url = url("/audio/other.mp3");
        service.download(url);
        Intent download = nextStarted();
        service.switchCache("second.cache");
        downloader.onHandleIntent(download);
        host();

        assertFalse(service.containsEntry(url));
        assertTrue(receivedActions().contains("DOWNLOADED"));
        try (InputStream in = context.openFileInput("first.cache")) {
            AudioCacheMap saved = AudioCacheMap.read(in);
            assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getStatus(url));
            assertTrue(saved.getItem(url).keep);
            assertTrue(saved.isCached(url));
        }
    }

    @Test
    public void mapPastItsSizeDropsTheLeastUsedEntryWithoutKeepFlag() throws Exception {
        AudioCacheMap map = new AudioCacheMap(3, null);
        AudioCacheService.registerMap("small.cache", map);
        AudioCacheService service = newService();
        service.switchCache("small.cache");
        String[] keys = {"http://host/kept.mp3", "http://host/least.mp3", "http://host/recent.mp3"};
        int[] priorities = {1, 2, 3};
        for (int i = 0; i < keys.length; i++) {
            File file = new File(context.getFilesDir(), i + ".mp3");
            file.createNewFile();
            map.setFilePath(keys[i], file.getAbsolutePath());
            service.setPriority(keys[i], priorities[i]);
        }
        service.setKeepFlag(keys[0], true);

        service.setItemStatus("http://host/new.mp3", CacheItem.CacheStatus.QUEUED);
        idle();

        assertFalse(service.containsEntry(keys[1]));
        assertTrue(service.containsEntry(keys[0]) && service.containsEntry(keys[2]));
        assertFalse(new File(context.getFilesDir(), "1.mp3").exists());
        assertEquals(List.of("DELETED"), receivedActions());
        assertEquals(keys[1], received.get(0).getStringExtra(PREFIX + "extra.FROM_URI"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void bindingGivesTheServiceForItsPublicCalls() {
        AudioCacheService service = newService();
        String url = download(service);

        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service.onBind(new Intent(context, AudioCacheService.class));

        assertNotNull(binder);
        assertTrue(binder.getService().isCached(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, binder.getService().getCacheItem(url).status);
    }
}
