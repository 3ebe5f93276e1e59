/*
 * Activity that lists the tracks of one playlist, plays a track on tap and shows its details on
 * long press. At creation it registers playlistReceiver and asks
 * Audioplayer_1602683778_a942133560_PlaylistManager to load PLAYLIST_FILE. If no playlist is
 * loaded, the receiver starts an expand from bundled resource arrays; either path ends in
 * showTracks. Taps go through TrackLoader to PlayTrackListener and playTrack, which holds one
 * LoadedTrack at a time. Long presses show a progress dialog, arm TrackInfoTimeout and fill the
 * shared title, artist, album, genre, extra and url fields before the info dialog is composed.
 */
package com.brivinex.aloa9i3a;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class Audioplayer_1602683778_a942133560 extends Activity {

    private static final String PLAYLIST_ID = "1602683778_a942133560";
    private static final String PLAYLIST_FILE = "Audioplayer_1602683778_a942133560.playlist";
    /**
     * Milliseconds the info request may take before the progress dialog is dropped: 10000 ms is
     * ten seconds.
     */
    private static final long TRACK_INFO_TIMEOUT = 10000;

    /**
     * Set by PlayTrackListener for some error codes and read back by the tap handler right after
     * load returns.
     */
    String errorMessage;
    /**
     * Per-request fields written by the info callbacks and read by composeTrackInfo and
     * onCreateDialog.
     */
    String title;
    String artist;
    String album;
    String genre;
    String extra;
    String url;
    boolean trackInfoLoaded;

    private String trackInfo;
    private TextView status;
    private ListView tracks;
    /**
     * Starts empty; showTracks replaces it with the playlist's own track list, which the row
     * positions index.
     */
    private List<AudioItem> items = new ArrayList<>();
    private TrackLoader trackLoader;
    private LoadedTrack loadedTrack;
    private final Handler handler = new Handler();
    private TrackInfoTimeout trackInfoTimeout;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // No saved playlist: an empty shell with PLAYLIST_ID and the app name becomes current.
            // The manager is then asked to fill it from the resource arrays and save the result to
            // PLAYLIST_FILE.
            if (Audioplayer_1602683778_a942133560_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                Playlist shell = new Playlist();
                shell.id = PLAYLIST_ID;
                shell.name = getString(R.string.app_name);
                Audioplayer_1602683778_a942133560_PlaylistManager.setCurrentPlaylist(shell);

                Intent expand = new Intent(Audioplayer_1602683778_a942133560_PlaylistManager.ACTION_EXPAND, null,
                        Audioplayer_1602683778_a942133560.this, Audioplayer_1602683778_a942133560_PlaylistManager.class);
                expand.putExtra("com.brivinex.aloa9i3a.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files);
                expand.putExtra("com.brivinex.aloa9i3a.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles);
                expand.putExtra("com.brivinex.aloa9i3a.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
                expand.putExtra("com.brivinex.aloa9i3a.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types);
                expand.putExtra("com.brivinex.aloa9i3a.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
                expand.putExtra("com.brivinex.aloa9i3a.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else {
                // Both the loaded and the expanded broadcasts end here and show whatever playlist
                // the manager holds as current.
                showTracks(Audioplayer_1602683778_a942133560_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);

        status = findViewById(R.id.status);
        tracks = findViewById(R.id.tracks);
        trackLoader = new TrackLoader(this);
        trackInfoTimeout = new TrackInfoTimeout(this);

        tracks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AudioItem item = items.get(position);
                // Cleared first so the check below sees only a message stored during this load
                // call; an error reported later is not shown here.
                errorMessage = null;
                trackLoader.load(item, new PlayTrackListener(Audioplayer_1602683778_a942133560.this, item));
                if (errorMessage != null) {
                    status.setText(errorMessage);
                }
            }
        });
        tracks.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                AudioItem item = items.get(position);
                trackInfoLoaded = false;
                // Dialog 3 is the progress dialog. The timeout is armed before the request so that
                // a callback can cancel it.
                showDialog(3);
                handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT);
                // Stream tracks get no metadata lookup: their info is posted to run on the handler
                // with blank fields.
                if ("stream".equals(item.trackType)) {
                    handler.post(new ShowStreamInfo(Audioplayer_1602683778_a942133560.this, item));
                } else {
                    trackLoader.loadInfo(item.url, new ShowTrackInfoCallback(Audioplayer_1602683778_a942133560.this, item));
                }
                return true;
            }
        });

        IntentFilter filter = new IntentFilter(Audioplayer_1602683778_a942133560_PlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1602683778_a942133560_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1602683778_a942133560_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request is sent, so its reply finds a receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        startService(Audioplayer_1602683778_a942133560_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    private void showTracks(Playlist playlist) {
        // Keeps the playlist's list itself, not a copy, so tap positions map straight onto its
        // tracks.
        items = playlist.tracks;
        List<String> titles = new ArrayList<>();
        for (AudioItem item : items) {
            titles.add(item.title);
        }
        tracks.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The Activity builds a managed dialog once and then reuses it. For this reason the info
        // dialog is removed before each showDialog(2), so that the new title and text take effect.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(trackInfo)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy() {
        // A timeout still pending would otherwise run later and show a toast for a destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (loadedTrack != null) {
            loadedTrack.player.release();
            loadedTrack = null;
        }
        handler.removeCallbacks(trackInfoTimeout);
        super.onDestroy();
    }

    // Plays the loaded track in place of the previous one
    static void playTrack(Audioplayer_1602683778_a942133560 activity, AudioItem item, LoadedTrack track) {
        // Only one player is held: the previous one is released before the new one starts.
        if (activity.loadedTrack != null) {
            activity.loadedTrack.player.release();
        }
        activity.loadedTrack = track;
        track.player.start();
        activity.status.setText(item.title);
    }

    // Composes the track info text
    static void composeTrackInfo(Audioplayer_1602683778_a942133560 activity) {
        // The arguments fill R.string.track_info in this order: artist, album, genre, extra, url.
        // The title is shown as the dialog title instead.
        activity.trackInfo = activity.getString(R.string.track_info,
                activity.artist, activity.album, activity.genre, activity.extra, activity.url);
    }

    // Removes the pending track info timeout
    static void removeTrackInfoTimeout(Audioplayer_1602683778_a942133560 activity) {
        activity.handler.removeCallbacks(activity.trackInfoTimeout);
    }

    // Drops the track info dialog so that it is built anew
    static void removeTrackInfoDialog(Audioplayer_1602683778_a942133560 activity) {
        activity.removeDialog(2);
    }

    static final class PlayTrackListener
      implements TrackLoader.TrackLoadListener
    {
      final Audioplayer_1602683778_a942133560 outer;
      final AudioItem item;

      PlayTrackListener(Audioplayer_1602683778_a942133560 outer, AudioItem item)
      {
        this.outer = outer;
        this.item = item;
      }

      @Override
      public final void onTrackLoaded(LoadedTrack track)
      {
        Audioplayer_1602683778_a942133560.playTrack(this.outer, this.item, track);
      }

      @Override
      public final void onTrackError(String message, int code)
      {
        // Only codes -3 and -1 store the message; other codes are dropped silently.
        if ((code == -3) || (code == -1))
          this.outer.errorMessage = message;
      }
    }

    static final class ShowTrackInfoCallback
      implements TrackInfoCallback
    {
      final Audioplayer_1602683778_a942133560 outer;
      final AudioItem item;

      ShowTrackInfoCallback(Audioplayer_1602683778_a942133560 outer, AudioItem item)
      {
        this.outer = outer;
        this.item = item;
      }

      @Override
      public final void onTrackInfo(TrackInfo info)
      {
        // Removes the progress dialog and cancels the timeout, so no toast follows a successful
        // lookup.
        this.outer.removeDialog(3);
        Audioplayer_1602683778_a942133560.removeTrackInfoTimeout(this.outer);
        this.outer.title = this.item.title;
        // A null info still opens the dialog, with blank artist, album and genre.
        if (info != null)
        {
          this.outer.artist = info.artist;
          this.outer.album = info.album;
          this.outer.genre = info.genre;
        }
        else
        {
          this.outer.artist = "";
          this.outer.album = "";
          this.outer.genre = "";
        }
        this.outer.extra = "";
        this.outer.url = this.item.url;
        Audioplayer_1602683778_a942133560.composeTrackInfo(this.outer);
        this.outer.trackInfoLoaded = true;
        Audioplayer_1602683778_a942133560.removeTrackInfoDialog(this.outer);
        this.outer.showDialog(2);
      }
    }

    static final class ShowStreamInfo
      implements Runnable
    {
      final Audioplayer_1602683778_a942133560 outer;
      final AudioItem item;

      ShowStreamInfo(Audioplayer_1602683778_a942133560 outer, AudioItem item)
      {
        this.outer = outer;
        this.item = item;
      }

      @Override
      public final void run()
      {
        // Same steps as ShowTrackInfoCallback but with every metadata field blank; only the title
        // and url come from the item.
        this.outer.removeDialog(3);
        Audioplayer_1602683778_a942133560.removeTrackInfoTimeout(this.outer);
        Audioplayer_1602683778_a942133560.removeTrackInfoDialog(this.outer);
        this.outer.title = this.item.title;
        this.outer.artist = "";
        this.outer.album = "";
        this.outer.genre = "";
        this.outer.extra = "";
        this.outer.url = this.item.url;
        Audioplayer_1602683778_a942133560.composeTrackInfo(this.outer);
        this.outer.trackInfoLoaded = true;
        this.outer.showDialog(2);
      }
    }

    static final class TrackInfoTimeout
      implements Runnable
    {
      final Audioplayer_1602683778_a942133560 outer;

      TrackInfoTimeout(Audioplayer_1602683778_a942133560 outer)
      {
        this.outer = outer;
      }

      @Override
      public final void run()
      {
        // Runs only if no info arrived in time. A result that comes later still opens the info
        // dialog.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
    }
}
