/*
 * Foreground service that writes the map AudioCacheService holds for the requested file name into
 * that private app file, replacing its contents. It then reports SAVED or ERROR by local broadcast
 * with the file name attached. The notification shown at the start is removed again once the
 * broadcast is sent.
 */
package com.brivinex.aloa9i3a;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());

        String filename = intent.getStringExtra("com.brivinex.aloa9i3a.extra.FILENAME");
        Intent result = new Intent("com.brivinex.aloa9i3a.AudioCacheSaver.broadcast.SAVED");
        try {
            OutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                // The map is fetched at handling time, so changes made while this request waited
                // in the queue are included.
                AudioCacheService.getMap(filename).write(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            result.setAction("com.brivinex.aloa9i3a.AudioCacheSaver.broadcast.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.brivinex.aloa9i3a.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);

        stopForeground(true);
    }
}
