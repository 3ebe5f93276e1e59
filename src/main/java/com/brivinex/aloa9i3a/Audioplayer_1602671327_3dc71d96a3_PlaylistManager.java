/*
 * Runs playlist jobs on an IntentService worker thread: loading a stored playlist file, expanding
 * the current playlist from four string-array resources, and saving it. Results go out as local
 * broadcasts, and every status change is also written to shared preferences so the static helpers
 * can read it from other components. Load stores its result in the static currentPlaylist, which
 * expand and save then read, so expand and save depend on an earlier load or setCurrentPlaylist. A
 * cancel intent is handled on the main thread in onStartCommand by flagging the active loader and
 * expander, which the worker checks after each step.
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

public class Audioplayer_1602671327_3dc71d96a3_PlaylistManager extends IntentService
{
  private static final String ACTION_BASE = "com.brivinex.aloa9i3a.Audioplayer_1602671327_3dc71d96a3.PlaylistManager.";

  /**
   * Drops the trailing dot of ACTION_BASE, so the preferences file is named after the base without
   * its final separator.
   */
  private static final String PREFERENCES = ACTION_BASE.substring(0,ACTION_BASE.length()-1);
  private static final String PREF_STATUS = "STATUS";

  private static final String ACTION_EXPAND = ACTION_BASE+"action.EXPAND";
  private static final String ACTION_LOAD = ACTION_BASE+"action.LOAD";
  private static final String ACTION_SAVE = ACTION_BASE+"action.SAVE";
  private static final String ACTION_CANCEL = ACTION_BASE+"action.CANCEL";

  private static final String PLAYLIST_LOADED_ACTION = ACTION_BASE+"broadcast.PLAYLIST_LOADED";
  private static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_BASE+"broadcast.PLAYLIST_NOT_LOADED";
  private static final String PLAYLIST_EXPANDED_ACTION = ACTION_BASE+"broadcast.PLAYLIST_EXPANDED";
  private static final String PLAYLIST_SAVED_ACTION = ACTION_BASE+"broadcast.PLAYLIST_SAVED";
  private static final String ERROR_ACTION = ACTION_BASE+"broadcast.ERROR";

  /**
   * Extra keys use their own shorter prefix, not ACTION_BASE, so senders and receivers must use
   * exactly these strings.
   */
  private static final String EXTRA_FILENAME_KEY = "com.brivinex.aloa9i3a.PlaylistManager"+".extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.brivinex.aloa9i3a.PlaylistManager"+".extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID_KEY = "com.brivinex.aloa9i3a.PlaylistManager"+".extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID_KEY = "com.brivinex.aloa9i3a.PlaylistManager"+".extra.TITLES_RES_ID";
  private static final String EXTRA_DESCS_RES_ID_KEY = "com.brivinex.aloa9i3a.PlaylistManager"+".extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACKTYPES_RES_ID_KEY = "com.brivinex.aloa9i3a.PlaylistManager"+".extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_STATUS = "com.brivinex.aloa9i3a.PlaylistManager"+".extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID_KEY = "com.brivinex.aloa9i3a.PlaylistManager"+".extra.PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANSION_KEY = "com.brivinex.aloa9i3a.PlaylistManager"+".extra.SAVE_AFTER_EXPANDING";

  /**
   * Holds the most recent loader, replaced on each load and each save; volatile because
   * onStartCommand and onDestroy read and cancel it from the main thread while the worker uses it.
   */
  private volatile Playlist.PlaylistLoader file;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Only ever set to true here, so after one cancel, later load and expand jobs in this service
   * instance also report cancellation.
   */
  private volatile boolean cancelled;
  /**
   * broadcastError reads this field, so each path sets the status before broadcasting.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcaster;

  /**
   * Static, so it survives across service instances and is shared with setCurrentPlaylist callers.
   */
  private static Playlist currentPlaylist;

  static void setCurrentPlaylist(Playlist p) {
    currentPlaylist = p;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  public Audioplayer_1602671327_3dc71d96a3_PlaylistManager()
  {
    super(Audioplayer_1602671327_3dc71d96a3_PlaylistManager.class.getSimpleName());
  }

  public void onCreate()
  {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  public void onDestroy()
  {
    // A save in progress (status SAVING) is left alone; only loads and saves under other statuses
    // are marked cancelled.
    if (status != PlaylistStatus.SAVING && file != null && (file.isSaving() || file.isLoading())) {
      file.state = Playlist.PlaylistLoader.State.CANCELLED;
    }

    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Cancel must act here, because onHandleIntent runs queued intents one at a time and would
    // reach the cancel only after the current job finished.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      this.cancelled = true;

      if (file != null)
      {
        file.state = Playlist.PlaylistLoader.State.CANCELLED;
      }

      if (expander != null)
      {
        expander.cancel();
      }

      stopSelf();
    }

    // The cancel intent is still queued by the superclass, where the ACTION_CANCEL branch of
    // onHandleIntent does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  protected void onHandleIntent(Intent intent)
  {
    if (intent != null) {
      String action = intent.getAction();
      String filename;

      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        filename = intent.getStringExtra(EXTRA_FILENAME_KEY);
        // With no extra the limit is 24*60*60*1000 = 86,400,000 ms (one day); createLoadIntent
        // sends 0, which turns the age check off.
        long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist;
          playlist = loadPlaylist(filename,max_age);
          // The result is published only if nothing was cancelled; an expander left over from an
          // earlier cancelled expand also counts.
          if ((!cancelled) && ((file == null) || (!file.isCancelled())) && ((expander == null) || (!expander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent playlist_loaded_intent = new Intent();
                playlist_loaded_intent.setAction(PLAYLIST_LOADED_ACTION);
                playlist_loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);

                currentPlaylist = playlist;
                playlist_loaded_intent.putExtra(EXTRA_FILENAME_KEY, filename);
                playlist_loaded_intent.putExtra(EXTRA_PLAYLIST_ID_KEY, playlist.id);
                broadcaster.sendBroadcast(playlist_loaded_intent);
              }

            }
            else
            {
              // Reached when loading ended without cancellation but without a playlist: NOT_FOUND,
              // STALE, ERROR_LOADING, or still LOADING if the loader reported failure; the status
              // name tells receivers which.
              Intent playlist_not_loaded_intent = new Intent();
              playlist_not_loaded_intent.setAction(PLAYLIST_NOT_LOADED_ACTION);
              playlist_not_loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);

              playlist_not_loaded_intent.putExtra(EXTRA_STATUS, status.name());
              playlist_not_loaded_intent.putExtra(EXTRA_FILENAME_KEY, filename);

              broadcaster.sendBroadcast(playlist_not_loaded_intent);
            }
          }
          else {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist;
        playlist = currentPlaylist;
        // shell keeps the unexpanded playlist, which AudioService.onPlaylistExpanded receives even
        // after playlist is replaced.
        Playlist shell = playlist;
        if (playlist != null)
        {
          String id = playlist.id;
          // The four ids must name string arrays; the 0 default names no resource, and
          // Resources.getStringArray throws NotFoundException for an unknown id.
          int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID_KEY, 0);
          int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID_KEY, 0);
          int descs_res_id = intent.getIntExtra(EXTRA_DESCS_RES_ID_KEY, 0);
          int trackTypes_res_id = intent.getIntExtra(EXTRA_TRACKTYPES_RES_ID_KEY, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME_KEY);
          // A null filename passes this test, so with the flag set savePlaylist later rejects it
          // and reports ERROR_SAVING.
          boolean save_after_expansion = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANSION_KEY, false)));

          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null,playlist.id);
            return;
          } else {
            if (playlist != null) {
              playlist = expandPlaylist(playlist, files_res_id, titles_res_id, descs_res_id, trackTypes_res_id);
            }
          }
          // After expansion only the expander's own cancel flag is checked, not the cancelled
          // field.
          if (((expander == null) || (!expander.isCancelled())))
          {
            if (playlist != null)
            {
              setStatus(PlaylistStatus.EXPANDED);
              AudioService.onPlaylistExpanded(shell);
              if (playlist != null)
              {
                Intent playlist_expanded_intent = new Intent();
                playlist_expanded_intent.setAction(PLAYLIST_EXPANDED_ACTION);
                playlist_expanded_intent.addCategory(Intent.CATEGORY_DEFAULT);

                currentPlaylist = playlist;
                playlist_expanded_intent.putExtra(EXTRA_PLAYLIST_ID_KEY, playlist.id);

                broadcaster.sendBroadcast(playlist_expanded_intent);
              }

              if (save_after_expansion)
              {
                // Saving runs after the expanded broadcast, moving the status on to SAVED or
                // ERROR_SAVING.
                savePlaylist(playlist, filename);
              }
            }
            else
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, id);
            }
          }
          else {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null,null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist;
        playlist = currentPlaylist;
        filename = intent.getStringExtra(EXTRA_FILENAME_KEY);
        // A null currentPlaylist or an empty filename ends in ERROR_SAVING and an error broadcast.
        savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action));
    }
  }

  private Playlist loadPlaylist(String filename, long max_age)
  {
    Playlist result = null;
    // The loader is stored in the field before loading so a cancel from the main thread can reach
    // it mid-load.
    file = new Playlist.PlaylistLoader();
    if (file != null)
    {
      try
      {
        // Age is measured from when the load started, not when it finished.
        long now = System.currentTimeMillis();
        file.load(this, filename);
        if ((!file.isCancelled()) && (!file.isFailed()))
        {
          // Example: timestamp 1,000 ms before now with a one-day limit gives age 1,000, which is
          // fresh; a timestamp later than now gives a negative age, which counts as stale unless
          // the check is off.
          long age = now - file.timestamp;
          // A max age of zero or less disables the staleness check
          if ((max_age <= 0) || ((age >= 0) && (age <= max_age)))
          {
            result = file.toPlaylist(this);

            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return result;
  }

  private Playlist expandPlaylist(Playlist shell, int files_res_id, int titles_res_id, int descs_res_id, int trackTypes_res_id)
  {
    Playlist result = null;
    Resources resources = getResources();
    if (resources != null)
    {
      // Kept in a field so onStartCommand and onDestroy can cancel a running expansion.
      expander = new Playlist.PlaylistExpander(shell.id, shell.name);
      if (expander != null)
      {
        String[] files = resources.getStringArray(files_res_id);
        String[] titles = resources.getStringArray(titles_res_id);
        String[] descs = resources.getStringArray(descs_res_id);
        String[] trackTypes = resources.getStringArray(trackTypes_res_id);

        // Metadata is copied from the shell because the expander is built only from its id and
        // name.
        expander.folder = shell.folder;
        expander.description = shell.description;
        expander.title = shell.title;
        expander.tag = shell.tag;
        result = expander.expand(files, titles, descs, trackTypes).build();
      }
    }
    return result;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    // Every failure path falls through to ERROR_SAVING and an error broadcast carrying the
    // filename; success returns early.
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      // Replacing the field means a loader from an earlier load can no longer be cancelled through
      // it.
      file = new Playlist.PlaylistLoader(playlist);
      if (file != null) {
        try {
          file.save(this, filename);
          setStatus(PlaylistStatus.SAVED);

          broadcastSaved(filename);

          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);

    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    // Each status change is also persisted so readStatus works from any component.
    storeStatus(PREF_STATUS, status);
  }

  private void storeStatus(String key, PlaylistStatus status)
  {
    SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously on the worker thread, so the stored status is updated before
        // the next step runs.
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status was ever stored; Enum.valueOf throws IllegalArgumentException
   * if the stored name matches no constant.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus status;
    status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains(PREF_STATUS))) {
      status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    // True only while an expand job runs; afterwards the stored status is EXPANDED,
    // ERROR_EXPANDING, CANCELLED_EXPANDING or a save status.
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus status = readStatus(wrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus status = readStatus(wrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602671327_3dc71d96a3_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME_KEY, filename);
    // An age limit of 0 makes loadPlaylist accept the file however old it is.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return intent;
  }

  private void broadcastSaved(String filename)
  {
    Intent playlist_saved_intent = new Intent();
    playlist_saved_intent.setAction(PLAYLIST_SAVED_ACTION);
    playlist_saved_intent.addCategory(Intent.CATEGORY_DEFAULT);

    playlist_saved_intent.putExtra(EXTRA_FILENAME_KEY, filename);

    broadcaster.sendBroadcast(playlist_saved_intent);
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent error_intent = new Intent();
    error_intent.setAction(ERROR_ACTION);
    error_intent.addCategory(Intent.CATEGORY_DEFAULT);

    // The status name is read from the field, so callers must set the status before calling this.
    error_intent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null) {
      error_intent.putExtra(EXTRA_FILENAME_KEY, filename);
    }
    if (playlistId != null)
    {
      error_intent.putExtra(EXTRA_PLAYLIST_ID_KEY, playlistId);
    }
    broadcaster.sendBroadcast(error_intent);
  }

  public static String getActionPrefix()
  {
    // Includes the trailing dot, so appending "broadcast.ERROR" and similar suffixes gives the
    // broadcast action names used here.
    return ACTION_BASE;
  }
}
