/*
 * Foreground service that marks one cache key as downloaded in a stored cache map and writes the
 * map back to its private file. It uses the map AudioCacheService currently holds; otherwise it
 * reads the file, or starts a fresh map if there is none. It then reports the result with every
 * request extra copied into the broadcast.
 */
package com.brivinex.aloa9i3a;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, with no broadcast and no notification.
        if (!"com.brivinex.aloa9i3a.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }

        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());

        String filename = intent.getStringExtra("com.brivinex.aloa9i3a.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.brivinex.aloa9i3a.extra.KEY");
        Intent result = new Intent("com.brivinex.aloa9i3a.AudioCacheUpdater.broadcast.SAVED");
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                map = read(filename);
            }
            // setFilePath creates the entry if it is new, which may evict another entry without a
            // keep flag and delete that entry's file; the new key itself is never the one dropped.
            // Setting keep afterwards shields it from later evictions.
            map.setFilePath(key, intent.getStringExtra("com.brivinex.aloa9i3a.extra.PATH"));
            map.setKeepFlag(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

            OutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                map.write(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            result.setAction("com.brivinex.aloa9i3a.AudioCacheUpdater.broadcast.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);

        stopForeground(true);
    }

    private AudioCacheMap read(String filename) throws IOException {
        try {
            InputStream in = openFileInput(filename);
            try {
                return AudioCacheMap.read(in);
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            // A missing file means no map has been saved yet, so an empty one with the default
            // size is used.
            return new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        }
    }
}
