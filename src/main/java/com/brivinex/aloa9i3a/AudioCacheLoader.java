/*
 * Background service that reads a saved cache map from the app's private file named in the request
 * and hands it to AudioCacheService.registerMap under that file name. It reports the outcome by
 * local broadcast. The reply always carries the file name and the caller's merge-and-delete flag,
 * so the receiver can act on it without keeping its own state.
 */
package com.brivinex.aloa9i3a;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.brivinex.aloa9i3a.extra.FILENAME");
        Intent result = new Intent("com.brivinex.aloa9i3a.AudioCacheLoader.broadcast.LOADED");
        try {
            InputStream in = openFileInput(filename);
            try {
                AudioCacheService.registerMap(filename, AudioCacheMap.read(in));
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            result.setAction("com.brivinex.aloa9i3a.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (IOException e) {
            e.printStackTrace();
            result.setAction("com.brivinex.aloa9i3a.AudioCacheLoader.broadcast.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.brivinex.aloa9i3a.extra.FILENAME", filename);
        result.putExtra("com.brivinex.aloa9i3a.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.brivinex.aloa9i3a.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
