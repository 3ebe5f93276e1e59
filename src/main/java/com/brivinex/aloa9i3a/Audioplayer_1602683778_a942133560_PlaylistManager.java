/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome through local broadcasts and a status value stored in shared preferences. A
 * load reads a named file through a PlaylistLoader and checks its age. An expand builds a fuller
 * playlist from four string-array resources. A save writes a playlist back to a file. The static
 * currentPlaylist links these steps: a successful load or expand replaces it, and later expand and
 * save requests read it, while cancel requests arrive on the main thread and set volatile fields
 * that the worker checks between steps.
 */
package com.brivinex.aloa9i3a;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1602683778_a942133560_PlaylistManager extends IntentService {

//  Broadcast Actions
    public  static final String ACTION_PLAYLIST_NOT_LOADED              = "com.brivinex.aloa9i3a.Audioplayer_1602683778_a942133560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Every action string in this class, broadcast or request, begins with the value
     * getActionPrefix returns, so receivers can match them by that prefix.
     */
    public  static final String ACTION_PLAYLIST_LOADED                  = "com.brivinex.aloa9i3a.Audioplayer_1602683778_a942133560.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public  static final String ACTION_PLAYLIST_EXPANDED                = "com.brivinex.aloa9i3a.Audioplayer_1602683778_a942133560.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public  static final String ACTION_PLAYLIST_SAVED                   = "com.brivinex.aloa9i3a.Audioplayer_1602683778_a942133560.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Error broadcasts carry the status name and, where known, the filename or playlist id, so one
     * receiver can tell load, expand, save and cancel failures apart.
     */
    public  static final String ACTION_ERROR                            = "com.brivinex.aloa9i3a.Audioplayer_1602683778_a942133560.PlaylistManager.broadcast.ERROR";

    //  Intent Actions
    public  static final String ACTION_LOAD                             = "com.brivinex.aloa9i3a.Audioplayer_1602683778_a942133560.PlaylistManager.action.LOAD";
    public  static final String ACTION_EXPAND                           = "com.brivinex.aloa9i3a.Audioplayer_1602683778_a942133560.PlaylistManager.action.EXPAND";
    public  static final String ACTION_SAVE                             = "com.brivinex.aloa9i3a.Audioplayer_1602683778_a942133560.PlaylistManager.action.SAVE";
    /**
     * Handled in onStartCommand on the main thread rather than as queued work, so it can reach a
     * request that is already running on the worker.
     */
    public  static final String ACTION_CANCEL                           = "com.brivinex.aloa9i3a.Audioplayer_1602683778_a942133560.PlaylistManager.action.CANCEL";

    //  Intent Extras
    public  static final String EXTRA_PARAM_PLAYLIST_ID                 = "com.brivinex.aloa9i3a.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_PARAM_FILES_RES_ID                = "com.brivinex.aloa9i3a.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PARAM_TITLES_RES_ID               = "com.brivinex.aloa9i3a.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID         = "com.brivinex.aloa9i3a.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID          = "com.brivinex.aloa9i3a.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING        = "com.brivinex.aloa9i3a.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PARAM_FILENAME                    = "com.brivinex.aloa9i3a.PlaylistManager.extra.FILENAME";
    /**
     * When this extra is absent the load uses one day; zero or a negative value turns the
     * staleness check off.
     */
    private static final String EXTRA_PARAM_MAX_AGE_MILLISECS           = "com.brivinex.aloa9i3a.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PARAM_STATUS                      = "com.brivinex.aloa9i3a.PlaylistManager.extra.STATUS";

    /**
     * Also forms, with SERVICE_NAME, the name of the shared preferences file that holds the last
     * status.
     */
    private static final String ACTION_PREFIX                           = "com.brivinex.aloa9i3a.Audioplayer_1602683778_a942133560.";
    private static final String SERVICE_NAME                            = "PlaylistManager";

    private static final String LAST_STATUS_PREFERENCE_KEY              = "STATUS";

    /**
     * Static, so it outlives each service instance, which is stopped and recreated between batches
     * of requests.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the main thread cancels these in onStartCommand and onDestroy while the
     * worker creates and uses them; each request assigns a fresh instance.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status, used by the broadcast helpers; static readers see the
     * persisted copy instead.
     */
    private volatile PlaylistStatus status                              = PlaylistStatus.UNKNOWN;
    /**
     * Once a cancel request sets this, it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Set in onCreate, so the broadcast helpers depend on onCreate having run first.
     */
    private LocalBroadcastManager broadcaster;

    static void setCurrentPlaylist(Playlist playlist) {
	    currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audioplayer_1602683778_a942133560_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1602683778_a942133560_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader is left alone while status is SAVING, so a save in progress is not marked
        // cancelled when the service is torn down; a busy load is.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // This runs on the main thread before super queues the intent, so cancellation takes
        // effect even while onHandleIntent is busy with an earlier request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null)
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;

            if (expander != null)
                expander.cancel();

            // stopSelf with no start id stops the service even if requests are still queued, which
            // leads to onDestroy.
            stopSelf();
        }

        // The cancel intent is still passed to super and queued, but it matches no action in
        // onHandleIntent and so does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Main Logic
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Persisted first, so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // 24 * 60 * 60 * 1000 is 86,400,000 ms; createLoadIntent overrides this with 0.
                final long maxAge = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAge);

                // Checked after loading: a cancel that arrived during the load wins over any
                // result, and the status becomes CANCELLED_LOADING even if the file was read.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null result means the load was stale, missing or failed, and the not-loaded
                // broadcast carries the status that loadPlaylist set, for example STALE or
                // NOT_FOUND.
                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the shared current playlist, not from an id in the intent,
                // so a load or setCurrentPlaylist must come first.
                final Playlist source = currentPlaylist;

                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = source.id;
                // Each of these ids must name a string-array resource; 0 is used when the extra is
                // absent.
                final int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // A null filename passes this test, so the save is attempted and ends in
                // ERROR_SAVING inside savePlaylist; only an empty filename skips the save.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);

                final Playlist expanded;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else {
                    expanded = expand(source, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                }

                // A cancel during expansion shows up here through the expander, which
                // onStartCommand and onDestroy cancel.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expanded != null) {
                    // AudioService is told about the source, and EXPANDED is stored, before the
                    // broadcast replaces currentPlaylist with the expanded playlist.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(source);

                    broadcastPlaylistExpanded(expanded);

                    if (saveAfterExpanding) {
                        // Saving then overwrites EXPANDED with SAVING and then SAVED or
                        // ERROR_SAVING.
                        savePlaylist(expanded, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current; if none is, savePlaylist ends in
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);

                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Returns a playlist only when the file loads without cancel or failure and is fresh enough;
     * otherwise it returns null and records the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        // Stored in the field before loading so that a cancel from the main thread reaches this
        // instance.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before the load, then compared with the timestamp that load records on the
                // loader.
                long timestamp = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = timestamp - loader.timestamp;
                    // Example: with maxAge 86,400,000, a file stamped 90,000,000 ms before now
                    // gives an age above maxAge and so STALE with a null result; a stamp later
                    // than now gives a negative age, also STALE. A maxAge of 0 skips both tests.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {

                        result = loader.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass; a missing file gives
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Builds a new playlist that keeps the source's id, name, description, image, author and
     * category, and takes its tracks from four string-array resources; it returns null if the
     * source or resources are null.
     */
    private Playlist expand(Playlist source, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist result = null;

        if (source == null)
            return result;

        Resources resources = getResources();

        if (resources == null)
            return result;

        expander = new Playlist.PlaylistExpander(source.id, source.name);
        if (expander != null) {
            final String[] files = resources.getStringArray(filesResId);
            final String[] titles = resources.getStringArray(titlesResId);
            final String[] descriptions = resources.getStringArray(descriptionsResId);
            final String[] trackTypes = resources.getStringArray(trackTypesResId);

            expander.description = source.description;

            expander.imageUrl     = source.imageUrl;

            expander.author = source.author;

            expander.category         = source.category;

            result = expander.expand(files, titles, descriptions, trackTypes).build();
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set again here because the expand path reaches this without the SAVE branch; it also
        // keeps onDestroy from cancelling this loader.
        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field, so a cancel request now reaches this save.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) {
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    // Status Handling and Broadcasting

    private void setStatus(PlaylistStatus status) {
        // The field is set first because the broadcast helpers read it, then it is persisted for
        // readers in other components.
        this.status = status;
        putStatusPreference(LAST_STATUS_PREFERENCE_KEY, status);
    }

    private void putStatusPreference(String key, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX + SERVICE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit blocks the worker until the value is written, so the status is stored
                // before the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status and needs no running service, only a context; UNKNOWN is returned
     * when nothing has been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX + SERVICE_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(LAST_STATUS_PREFERENCE_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(LAST_STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Like the two helpers below, this reflects the last stored status, not the live state of
        // the worker.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Intent creation

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602683778_a942133560_PlaylistManager.class);
        intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        // Zero turns off the staleness check in loadPlaylist, so a saved file of any age is
        // accepted.
        intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0l); // always fresh
        return intent;
    }

    // Broadcaster methods

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();

        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // At this point status holds the reason nothing loaded.
        intent.putExtra(EXTRA_PARAM_STATUS, status.name());
        intent.putExtra(EXTRA_PARAM_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();

            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Made current before sending so receivers that call getCurrentPlaylist see the new
            // playlist.
            currentPlaylist = playlist;

            intent.putExtra(EXTRA_PARAM_FILENAME, filename);
            intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();

            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Replacing the current playlist here means a later SAVE request writes the expanded
            // version.
            currentPlaylist = playlist;

            intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();

        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PARAM_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();

        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is what lets receivers tell which step failed or was cancelled.
        intent.putExtra(EXTRA_PARAM_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(intent);
    }

    // Constants Getters

    public static String getActionPrefix() {
        // Returns ACTION_PREFIX followed by "PlaylistManager.", the shared start of every action
        // string above.
        return ACTION_PREFIX + SERVICE_NAME + ".";
    }
}
