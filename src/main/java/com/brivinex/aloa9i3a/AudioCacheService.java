/*
 * Keeps an active audio cache map, which ties source URIs to local files and statuses, and runs
 * helper services for downloading, saving, loading and updating; it listens to their local
 * broadcasts to update the map and rebroadcast outcomes to clients. Requests arrive either as
 * start intents handled by onStartCommand or as direct calls through the binder. enqueueDownload
 * starts FileDownloader, and FileDownloaderReceiver then handles progress and results while the
 * service stays in the foreground for as long as it counts active downloads. Maps live in a static
 * registry keyed by cache file name; a map is registered under its name before a save starts, and
 * only that name is placed in the saver's intent. savingFileName and loadingFileName stop the same
 * save or load from starting twice. Unsaved changes are found by comparing lastChangeTime, which
 * every status change bumps, with lastSaveTime, which the save confirmation sets.
 */
package com.brivinex.aloa9i3a;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Name of the cache file whose map is active; empty until activateCache sets it. Every
     * downloader intent is tagged with this name, so the receivers can tell whether a download
     * result belongs to the active cache.
     */
    private String currentFileName = "";
    /**
     * Name of a cache file to load once the running save ends. The saver receiver starts that load
     * and clears the name, and startLoad also clears it when it loads the same name.
     */
    private String queuedFileName = "";
    /**
     * Name of the file the saver is writing; empty means no save is running. startSave will not
     * restart a save of this name, and the saver receiver acts only on broadcasts carrying this
     * exact name.
     */
    private String savingFileName;
    /**
     * Name of the file the loader is reading; empty means no plain load is running. startLoad
     * skips a second load of this name, and the loader receiver clears it on LOADED, CANCELLED or
     * a failure.
     */
    private String loadingFileName;

    /**
     * The active map. The public accessors delegate to it and return defaults when it is null,
     * which it becomes in onDestroy.
     */
    private AudioCacheMap cacheMap;

    /**
     * Process-wide registry of maps keyed by cache file name, shared by every instance of this
     * service and created lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Optional client callback; mapStatusListener calls it after broadcasting each status change.
     */
    private AudioCacheApi.StatusListener statusListener;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * URIs whose downloads have started and not yet finished, cancelled or failed. The set is kept
     * null when empty, and enqueueDownload returns early for any URI found here.
     */
    private Set<String> pendingDownloads;
    /**
     * Time of the latest status change in the active map; hasUnsavedChanges compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Time at which the saver last confirmed a save of the file being written.
     */
    private long lastSaveTime;

    private NotificationManager notificationManager;
    /**
     * Number of downloads shown under the foreground notification. Each finish decrements it,
     * clamped at zero, and reaching zero triggers a save and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Built once and reused, so that progress updates rewrite the same notification instead of
     * creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    LocalBroadcastManager localBroadcastManager;

    /**
     * Given to every map this service activates, so that deletions a map performs reach clients as
     * DELETED broadcasts on success and as ERROR broadcasts carrying the path on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String toDeletePath, boolean success) {
            if (success) {
                notifyDeleted(key, toDeletePath);
            } else {
                notifyErrorFor(key, getString(R.string.unable_to_delete_file, toDeletePath));
            }
        }
    };

    /**
     * Creates a map of the default size so cacheMap is non-null before onCreate. The status
     * listener is attached later, in onCreate.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands bound clients a binder around this instance, so they call the AudioCacheApi
        // methods on it directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved( Intent rootIntent ) {
        super.onTaskRemoved( rootIntent );
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from Android O on. The id "audio_cache" must match the one
        // used by getNotificationBuilder. The channel has low importance, stays hidden on the lock
        // screen, and shows no badge, lights or vibration. Creating a channel that already exists
        // with the same settings does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Replaces a missing map or the shared EMPTY placeholder, so that later calls never write
        // into the placeholder.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
        }
        // From here on, every status change in the map stamps lastChangeTime and produces a
        // STATUS_CHANGE broadcast.
        cacheMap.statusListener = mapStatusListener;

         // Install local broadcast receivers
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brivinex.aloa9i3a.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.brivinex.aloa9i3a.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.brivinex.aloa9i3a.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.brivinex.aloa9i3a.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.brivinex.aloa9i3a.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Listens for the end of a save in any of its three outcomes, so that savingFileName can
        // be released.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brivinex.aloa9i3a.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.brivinex.aloa9i3a.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.brivinex.aloa9i3a.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starting with an empty marker means that the first startSave for any non-empty
                // name is allowed.
                savingFileName = "";
            }
        }

        // Covers loader results, including FILE_NOT_FOUND, for both plain loads and merge loads.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brivinex.aloa9i3a.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.brivinex.aloa9i3a.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.brivinex.aloa9i3a.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.brivinex.aloa9i3a.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        // Receives the outcome for downloads that were recorded into a cache file other than the
        // active one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brivinex.aloa9i3a.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.brivinex.aloa9i3a.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.brivinex.aloa9i3a.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. Each branch takes only the extras it needs and ignores
        // unknown actions.
        String action = intent.getAction();

        if (action.equals("com.brivinex.aloa9i3a.AudioCache.action.START")) {
            // Nothing to do beyond starting the service
        } else if (action.equals("com.brivinex.aloa9i3a.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.brivinex.aloa9i3a.extra.FILENAME");
            // An empty or missing FILENAME falls back to the active file name. If both are empty,
            // startSave ignores the request.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // When ONLY_IF_CHANGED is true the save runs only if lastChangeTime is later than
            // lastSaveTime; otherwise it always runs.
            if (!intent.getBooleanExtra("com.brivinex.aloa9i3a.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.brivinex.aloa9i3a.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.brivinex.aloa9i3a.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // Falls back to the active name in the same way. startLoad ignores empty names and
            // names that are already loading.
            startLoad(filename);
        } else if (action.equals("com.brivinex.aloa9i3a.AudioCache.action.SET_ITEM")) {
            // Not handled here
        } else if (action.equals("com.brivinex.aloa9i3a.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.brivinex.aloa9i3a.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.brivinex.aloa9i3a.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.brivinex.aloa9i3a.extra.AUTOPLAY", false);
            // The PendingIntent travels through the downloader and is sent back when the file is
            // complete, so the caller can start playback.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.brivinex.aloa9i3a.extra.AUTOPLAY_INTENT");
            enqueueDownload(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.brivinex.aloa9i3a.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.brivinex.aloa9i3a.extra.FROM_URI");
            deleteCachedFile(url);
        }

        // Not sticky: if the system kills the service, it is not recreated unless new start
        // intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Counts one more active download and puts the service in the foreground under a fixed
     * notification id. Progress updates post to the same id and so replace this notification.
     */
    private void showDownloadNotification(Notification notification) {
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the active map under the active name, but only after a change that has not yet been
     * saved; startSave ignores an empty name.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSave(currentFileName, cacheMap);
        }
    }

    private void saveCache(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Registers the map under the name before starting the saver, so the map can be looked up by
     * that name once only the name has been passed on. ContextCompat starts the saver as a
     * foreground service on Android O and later, and as a plain service before that.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            // A save of the name already being written is not restarted. A different name starts
            // at once, and savingFileName then follows only the latest save.
            if (map != null && !filename.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerMap(filename, map);
                intent.putExtra("com.brivinex.aloa9i3a.extra.FILENAME", filename);
                savingFileName = filename;
                ContextCompat.startForegroundService(AudioCacheService.this, intent);
            }
        }
    }

    /**
     * Starts a plain load without MERGE_AND_DELETE. Its LOADED broadcast activates the map only if
     * the name is still the active one when the broadcast arrives.
     */
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.brivinex.aloa9i3a.extra.FILENAME", filename);
                loadingFileName = filename;
                startService(intent);
                // Loading the queued name here means the saver receiver must not start it again
                // later.
                if (filename.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * A null map removes the entry, and an empty or null name is ignored. These checks also keep
     * nulls out of the ConcurrentHashMap, which rejects null keys and values.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, an empty registry or an unregistered name.
     */
    public static AudioCacheMap getMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Loads another cache file to merge its entries into the active one. The MERGE_AND_DELETE flag
     * makes the loader receiver merge the entries and then delete that file. Names flagged as not
     * found in preferences, and the active name, are skipped. loadingFileName is not set, so this
     * load never blocks startLoad.
     */
    public final void loadIfPresent(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                // The flag key is "notfound_" followed by the name; for example, the name
                // "a.cache" is stored under "notfound_a.cache".
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound) {
                if (!filename.equals(currentFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.brivinex.aloa9i3a.extra.FILENAME", filename);
                    intent.putExtra("com.brivinex.aloa9i3a.extra.MERGE_AND_DELETE", true);

                    startService(intent);
                }
            }
        }
    }

    /**
     * Stores the not-found flag that loadIfPresent checks. apply() writes the preference
     * asynchronously, while the in-memory preferences see the new value at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * When nothing is registered under the name, creates an empty map, registers it and starts
     * loading the file. When the load finishes, the LOADED handler calls this method again and
     * then uses whatever map is registered under that name.
     */
    private void activateCache(String filename, boolean merge) {
        AudioCacheMap map = getMap(filename);

        if (map == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cacheMap.statusListener = mapStatusListener;
            registerMap(filename, cacheMap);
            startLoad(filename);
        } else {
            // Repoints a registered map's listeners at this service. If merge is set and the map
            // differs from the active one, the active map's entries are merged into it before it
            // becomes active.
            map.deleteListener = deleteListener;
            map.statusListener = mapStatusListener;
            if (merge && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }

        // Both branches make the given name the active one, so download results tagged with it
        // count as matches from now on.
        currentFileName = filename;
    }

    /**
     * Switching to the active name does nothing. With an active name such as "a", switching to "b"
     * registers and saves "a" and then activates "b" without merging. With no active name, the
     * entries collected so far are merged into "b". If the map is null, "b" is activated without
     * merging.
     */
    public final void switchCache(String newCache) {
        if (newCache.length() > 0) {
            if (cacheMap != null) {
                if (newCache.equals(currentFileName)) {
                    return;
                }
                if (currentFileName != null && currentFileName.length() > 0) {
                    registerMap(currentFileName, cacheMap);
                    saveCache(currentFileName);
                } else {
                    activateCache(newCache, true);
                    return;
                }
            }
            activateCache(newCache, false);
        }
    }

    /**
     * Example: a change at 1000 ms followed by a save confirmed at 900 ms gives true; once a SAVED
     * broadcast sets lastSaveTime to 1200, it gives false until the next change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Creates the set on first use, because the receivers set it back to null whenever it empties.
     */
    private void markPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Returns false for a null URI and for an empty (null) set.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * Shorthand for a download that keeps an existing file and does not autoplay.
     */
    public final boolean download(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Creates the builder on first use, with the application context and the channel created in
     * onCreate. It is ongoing and alerts only once, so later progress updates make no new sound or
     * ticker.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, when its file is already cached on disk, or
     * when the downloader was started. It returns false when there is no map, the URI is empty, or
     * there is no connection.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;

        if (isPending(fromUri)) {
            return true;
        }

        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                boolean download = true;

                // Without overwrite, an entry whose file still exists is set to READY and reported
                // as ALREADY_IN_CACHE without downloading. An entry whose file has gone falls
                // through to a fresh download.
                if (!overwrite) {
                    if (cacheMap.containsEntry(fromUri)) {
                        String toPath = cacheMap.getFilePath(fromUri);
                        File toFile = new File(toPath);
                        if (toFile.exists()) {
                            download = false;
                            result = true;
                            cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                            notifyAlreadyCached(fromUri, toPath);
                        }
                    }
                }

                if (download) {
                    // Without connectivity the method returns false and leaves the item status
                    // unchanged.
                    if (ConnectivityChecker.isAvailable()) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                        // Makes sure the cache directory exists before the file path inside it is
                        // handed to the downloader; mkdirs' return value is not checked.
                        new File(cacheMap.getDirectory()).mkdirs();
                        // The new path is stored in the map first, and the intent then reads it
                        // back from the map.
                        String toPath = cacheMap.createFilePath(fromUri);
                        cacheMap.setFilePath(fromUri, toPath);

                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.brivinex.aloa9i3a.extra.FROM_URI", fromUri);
                        intent.putExtra("com.brivinex.aloa9i3a.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                        intent.putExtra("com.brivinex.aloa9i3a.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.brivinex.aloa9i3a.extra.AUTOPLAY", autoplay);
                        // Tags the download with the active cache name. The receivers compare this
                        // tag with currentFileName and send results for other names to
                        // AudioCacheUpdater.
                        intent.putExtra("com.brivinex.aloa9i3a.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        intent.putExtra("com.brivinex.aloa9i3a.extra.TIMESTAMP", System.currentTimeMillis());

                        if (autoplayIntent != null) {
                            intent.putExtra("com.brivinex.aloa9i3a.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }

                        // The downloader always receives false here; the overwrite parameter only
                        // decides whether the cached-file check above runs.
                        intent.putExtra("com.brivinex.aloa9i3a.extra.OVERWRITE", false);

                        // Lists text/html as unacceptable, so the downloader can reject an HTML
                        // response given in place of audio.
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add("text/html");
                        intent.putStringArrayListExtra("com.brivinex.aloa9i3a.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                        startService(intent);
                        result = true;

                        // The text is empty until the first PROGRESS broadcast fills in the file
                        // name.
                        Notification notification = getNotificationBuilder().setContentText("").build();
                        showDownloadNotification(notification);

                        // Marking the URI pending after the start means that a repeated request
                        // for it returns true at the top without starting a second download.
                        markPending(fromUri);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Cancels only items whose status is QUEUED or DOWNLOADING. The downloader reports the result
     * as a CANCELLED broadcast, which FileDownloaderReceiver handles.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheStatus status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.brivinex.aloa9i3a.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.brivinex.aloa9i3a.extra.FROM_URI", fromUri);
                intent.putExtra("com.brivinex.aloa9i3a.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.brivinex.aloa9i3a.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the map has an entry for the URI, even if the path is empty or the
     * deletion later fails. The entry stays in the map; on success its keep flag is cleared and
     * its status reset to READY.
     */
    public final boolean deleteCachedFile(String fromUri) {
        boolean result = false;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (cacheMap.containsEntry(fromUri)) {
                result = true;
                final String path = cacheMap.getFilePath(fromUri);
                if (path != null && path.length() > 0) {
                    File f = new File(path);
                    if (f.exists()) {
                        // The result arrives later through the listener: success clears the keep
                        // flag, sets READY and broadcasts DELETED, while failure broadcasts ERROR
                        // with the path.
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                            @Override
                            public void onDeleteFinished(boolean success) {
                                if (success) {
                                    cacheMap.setKeepFlag(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                    AudioCacheService.this.notifyDeleted(fromUri, path);
                                } else {
                                    AudioCacheService.this.notifyErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(path);
                    } else {
                        // When the file is already gone, the entry is reset to the same state as
                        // after a deletion, but no DELETED broadcast is sent.
                        cacheMap.setKeepFlag(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    }
                }
            }
        }
        return result;
    }

    /**
     * This accessor and the ones below delegate to the active map and fall back to an empty
     * string, an empty item or false when the map is null, as it is after onDestroy.
     */
    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    public final CacheItem getCacheItem(String fromUri) {
        return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.emptyItem();
    }

    public final boolean isCached(String fromUri) {
        return cacheMap != null ? cacheMap.isCached(fromUri) : false;
    }

    public final boolean containsEntry(String fromUri) {
        return cacheMap != null ? cacheMap.containsEntry(fromUri) : false;
    }

    public final void setKeepFlag(String fromUri, boolean newValue) {
        if (cacheMap != null) {
            cacheMap.setKeepFlag(fromUri, newValue);
        }
    }

    /**
     * Passes the value on to the map as the item's priority.
     */
    public final void setPriority(String fromUri, int lastAccessed) {
        if (cacheMap != null) {
            cacheMap.setPriority(fromUri, lastAccessed);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final void setItemSizeStatus(String fromUri, int newSize, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setSizeAndStatus(fromUri, newSize, status);
        }
    }

    public final String getFilePath(String fromUri) {
        return cacheMap != null ? cacheMap.getFilePath(fromUri) : "";
    }

    public final String getFileNameFor(String fromUri) {
        return cacheMap != null ? cacheMap.getFileName(fromUri) : "";
    }

    /**
     * The receivers are unregistered first so that late broadcasts cannot touch the map while it
     * is being torn down. saveIfChanged must run before cacheMap is cleared because startSave
     * needs the map. The listeners are then detached, since the map may stay in the static
     * registry after this service is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Stamps lastChangeTime on every change, so hasUnsavedChanges becomes true. It then broadcasts
     * STATUS_CHANGE with the status name and key, and finally calls the client listener.
     */
    private AudioCacheApi.StatusListener mapStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.brivinex.aloa9i3a.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.brivinex.aloa9i3a.extra.STATUS", status.name());
            intent.putExtra("com.brivinex.aloa9i3a.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * A broadcast counts as a match when its cache tag equals the active name. Unmatched
     * broadcasts still update the active map when that map holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.brivinex.aloa9i3a.extra.AUDIO_CACHE_FILENAME");

            boolean matchFound = (cacheFileName != null && cacheFileName.equals(currentFileName));

            if ("com.brivinex.aloa9i3a.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.brivinex.aloa9i3a.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Moves the item to DOWNLOADING and marks it pending, then rebroadcasts the
                    // event to clients with the target path.
                    if (matchFound || cacheMap.isCached(fromUri)) {
                        String toPath = intent.getStringExtra("com.brivinex.aloa9i3a.extra.TO_PATH");

                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        markPending(fromUri);

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.brivinex.aloa9i3a.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.brivinex.aloa9i3a.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.brivinex.aloa9i3a.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            }

            // Completed downloads are kept in the cache: the keep flag is set and the status
            // becomes DOWNLOADED.
            if ("com.brivinex.aloa9i3a.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brivinex.aloa9i3a.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (matchFound || cacheMap.isCached(fromUri)) {
                        boolean wasPending = false;
                        String toPath = intent.getStringExtra("com.brivinex.aloa9i3a.extra.TO_PATH");

                        cacheMap.setKeepFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.brivinex.aloa9i3a.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.brivinex.aloa9i3a.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent throws CanceledException, which is
                                    // ignored, so the rest of the completion handling still runs.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) { }
                            }
                        }

                        // Only matched or pending downloads were counted by
                        // showDownloadNotification, so only they decrement activeDownloads below.
                        if (matchFound || isPending(fromUri)) {
                            wasPending = true;
                        }

                        // Drops the URI and sets the set back to null once it is empty, matching
                        // the lazy creation in markPending.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        notifyDownloaded(fromUri, toPath);

                        // When the last counted download ends, the count is clamped at zero, the
                        // cache is saved if it changed, and the foreground notification is
                        // removed.
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // Runs whether or not the block above handled the URI. The download was tagged
                    // with a different cache file, so AudioCacheUpdater records it there. All the
                    // original extras, including the autoplay ones, are copied, and the key and
                    // path are added.
                    if (!matchFound) {
                        // The download belongs to another cache file; let the AudioCacheUpdater record it there.

                        String toPath = intent.getStringExtra("com.brivinex.aloa9i3a.extra.TO_PATH");

                        if (cacheFileName != null && !cacheFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {

                            Intent updaterIntent = new Intent("com.brivinex.aloa9i3a.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.brivinex.aloa9i3a.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.brivinex.aloa9i3a.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.brivinex.aloa9i3a.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // Example: a TO_PATH of "/data/c/a1.mp3" shows as "a1.mp3". If the path has no forward
            // slash, the last backslash is used instead, and if it has neither, the whole path is
            // shown.
            if ("com.brivinex.aloa9i3a.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.brivinex.aloa9i3a.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (matchFound || cacheMap.isCached(fromUri)) {
                        final long progressBytes = intent.getLongExtra("com.brivinex.aloa9i3a.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.brivinex.aloa9i3a.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.brivinex.aloa9i3a.extra.TO_PATH");
                        String displayPath = "";
                        if (toPath != null) {
                            displayPath = toPath;
                            int slash = displayPath.lastIndexOf('/');
                            if (slash < 0) {
                                slash = displayPath.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                displayPath = displayPath.substring(slash + 1);
                            }
                        }

                        // Missing byte counts default to 0, and setProgress(0, 0, false) removes
                        // the progress bar from the notification.
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayPath)
                                .setProgress((int)totalBytes, (int)progressBytes, false).build();
                        // Posting under the foreground id replaces the notification shown by
                        // showDownloadNotification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // Marks the item CANCELLED. For counted downloads it releases the pending entry and
            // the active count in the same way as a completed download.
            if ("com.brivinex.aloa9i3a.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brivinex.aloa9i3a.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (matchFound || cacheMap.isCached(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                        if (matchFound || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // Marks the item ERROR and broadcasts the downloader's message when there is one, or a
            // plain error otherwise.
            if ("com.brivinex.aloa9i3a.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.brivinex.aloa9i3a.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (matchFound || cacheMap.isCached(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                        String errorMessage = intent.getStringExtra("com.brivinex.aloa9i3a.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            notifyErrorFor(fromUri, errorMessage);
                        } else {
                            notifyError();
                        }

                        // A failed download also ends the foreground period once no counted
                        // downloads remain.
                        if (matchFound || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the outcome for downloads that AudioCacheUpdater recorded into a cache file other
     * than the active one; matching is done by the KEY extra only.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brivinex.aloa9i3a.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.brivinex.aloa9i3a.extra.KEY");

                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("com.brivinex.aloa9i3a.extra.PATH");

                    // Launch autoplay if the option is enabled and an intent is available
                    boolean autoplay = intent.getBooleanExtra("com.brivinex.aloa9i3a.extra.AUTOPLAY", false);
                    // The autoplay extras reach here because FileDownloaderReceiver copied the
                    // downloader's extras into the updater intent.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.brivinex.aloa9i3a.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    // Both branches broadcast DOWNLOADED. Only a pending key also releases its
                    // pending entry and decrements the active count.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        notifyDownloaded(key, toPath);

                        // Finish managing the downloading, decrement active downloads
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        notifyDownloaded(key, toPath);
                    }
                }

            } else if ("com.brivinex.aloa9i3a.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // The AudioCacheUpdater was cancelled
                String key = intent.getStringExtra("com.brivinex.aloa9i3a.extra.KEY");

                // A cancelled update releases only pending keys; nothing is broadcast to clients.
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Finish managing the downloading, decrement active downloads
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.brivinex.aloa9i3a.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // The AudioCacheUpdater generated an error
                String key = intent.getStringExtra("com.brivinex.aloa9i3a.extra.KEY");

                // An updater error is handled the same way as a cancellation: no broadcast, only
                // the pending and count bookkeeping.
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Finish managing the downloading, decrement active downloads
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on broadcasts whose file name equals savingFileName, so results of an older,
     * superseded save are ignored. Each outcome frees the saver slot and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brivinex.aloa9i3a.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.brivinex.aloa9i3a.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Confirms the save time, which hasUnsavedChanges compares with
                    // lastChangeTime.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.brivinex.aloa9i3a.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.brivinex.aloa9i3a.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            // A cancelled save tells clients, then frees the slot and starts any queued load, as a
            // finished save does.
            if ("com.brivinex.aloa9i3a.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.brivinex.aloa9i3a.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    notifyCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            // A failed save leaves lastSaveTime unchanged, so the changes still count as unsaved.
            if ("com.brivinex.aloa9i3a.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.brivinex.aloa9i3a.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    notifyError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * MERGE_AND_DELETE results come from loadIfPresent; all other results come from startLoad.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brivinex.aloa9i3a.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.brivinex.aloa9i3a.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.brivinex.aloa9i3a.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean loaded = false;
                        // Takes the map registered under the loaded name, merges the active
                        // entries into it and makes it the active map, which is then registered
                        // under the active name.
                        if (!filename.equals(currentFileName)) {
                            AudioCacheMap map = getMap(filename);

                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = mapStatusListener;

                                if (map != cacheMap && cacheMap != null) {
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;

                                registerMap(currentFileName, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the source file is deleted there, and the
                                // result of the deletion is not used.
                                File f = getFileStreamPath(filename);
                                String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                        @Override
                                        public void onDeleteFinished(boolean success) {
                                        }
                                    });
                                    deleteTask.execute(path);
                                }

                                // Flags the name and drops it from the registry so loadIfPresent
                                // will not merge the same file again.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }

                                loaded = true;
                            }
                        }
                        if (loaded) {
                            // Stamping a change makes the merged result count as unsaved, so the
                            // next save writes it out.
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(filename);
                        }
                    } else {
                        // A plain load is applied only if its name is still the active one; a load
                        // for a cache that has since been switched away from is ignored.
                        if (filename.equals(currentFileName)) {
                            activateCache(filename, true);
                            if (filename.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            }

            // Only the tracked plain load is reported as cancelled.
            if ("com.brivinex.aloa9i3a.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.brivinex.aloa9i3a.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    notifyCancelled(filename);
                    loadingFileName = "";
                }
            }

            if ("com.brivinex.aloa9i3a.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.brivinex.aloa9i3a.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.brivinex.aloa9i3a.extra.MERGE_AND_DELETE", false);
                // A missing merge source is only flagged so it is not tried again. A missing file
                // for the tracked plain load is reported to clients as an error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        notifyError();
                        loadingFileName = "";
                    }
                }
            }

            if ("com.brivinex.aloa9i3a.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.brivinex.aloa9i3a.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.brivinex.aloa9i3a.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are ignored; only the tracked plain load reports them.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        notifyError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Size passed to every new map this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * This broadcast and the ones below are local, carry CATEGORY_DEFAULT and are told apart by
     * their action strings.
     */
    final void notifyDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.brivinex.aloa9i3a.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivinex.aloa9i3a.extra.FROM_URI", fromUri);
        intent.putExtra("com.brivinex.aloa9i3a.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when enqueueDownload finds the file already on disk and skips downloading.
     */
    private void notifyAlreadyCached(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.brivinex.aloa9i3a.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivinex.aloa9i3a.extra.FROM_URI", fromUri);
        intent.putExtra("com.brivinex.aloa9i3a.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brivinex.aloa9i3a.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivinex.aloa9i3a.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brivinex.aloa9i3a.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivinex.aloa9i3a.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.brivinex.aloa9i3a.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivinex.aloa9i3a.extra.FROM_URI", fromUri);
        intent.putExtra("com.brivinex.aloa9i3a.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the generic error with an empty FILE extra and no message; notifyErrorFor uses the
     * same action but adds the key and the message.
     */
    final void notifyError() {
        Intent intent = new Intent();
        intent.setAction("com.brivinex.aloa9i3a.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivinex.aloa9i3a.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyErrorFor(String fromUri, String errorMsg) {
        Intent intent = new Intent();
        intent.setAction("com.brivinex.aloa9i3a.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivinex.aloa9i3a.extra.ERROR_MESSAGE", errorMsg);
        intent.putExtra("com.brivinex.aloa9i3a.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }
}
