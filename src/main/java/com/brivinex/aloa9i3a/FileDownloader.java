/*
 * Queued download service: each request copies one URI to a file path. It reports DOWNLOADING,
 * then PROGRESS after each chunk, then DOWNLOADED, CANCELLED or ERROR by local broadcast, and
 * every reply carries the request's extras. Requests run one at a time on the worker thread.
 * Cancel requests are also seen on arrival in onStartCommand, which marks the URI in
 * cancelledUris; a running or queued download of that URI checks the set and stops.
 */
package com.brivinex.aloa9i3a;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FileDownloader extends IntentService {

    /**
     * The main thread adds marks and the worker thread removes them, hence the synchronized set.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each request arrives, before it is queued, so a cancel takes
        // effect while an earlier download is still running.
        if (intent != null && "com.brivinex.aloa9i3a.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelledUris.add(intent.getStringExtra("com.brivinex.aloa9i3a.extra.FROM_URI"));
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if ("com.brivinex.aloa9i3a.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Handled in order: a download queued before this request has seen it by now
            cancelledUris.remove(intent.getStringExtra("com.brivinex.aloa9i3a.extra.FROM_URI"));
            return;
        }

        String fromUri = intent.getStringExtra("com.brivinex.aloa9i3a.extra.FROM_URI");
        File toFile = new File(intent.getStringExtra("com.brivinex.aloa9i3a.extra.TO_PATH"));

        // A mark set before this download started cancels it without any network access; remove
        // clears the mark, so it is used once.
        if (cancelledUris.remove(fromUri)) {
            broadcast(intent, "com.brivinex.aloa9i3a.FileDownloader.broadcast.CANCELLED");
            return;
        }
        broadcast(intent, "com.brivinex.aloa9i3a.FileDownloader.broadcast.DOWNLOADING");

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.brivinex.aloa9i3a.extra.ACCEPT_HEADER"));

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // Example: a 404 reply gives HTTP 404 followed by the server's reason text. No
                // output file is created on this path.
                broadcastError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }

            String contentType = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.brivinex.aloa9i3a.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim())) {
                broadcastError(intent, "Unacceptable content type " + contentType);
                return;
            }

            // The content length is -1 when the server does not send it, and that value goes out
            // as TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            try {
                byte[] buffer = new byte[8192];
                for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                    // Checked once per chunk, so a cancel stops the copy within one read, and the
                    // partial file is deleted.
                    if (cancelledUris.remove(fromUri)) {
                        out.close();
                        toFile.delete();
                        broadcast(intent, "com.brivinex.aloa9i3a.FileDownloader.broadcast.CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;

                    // One broadcast per read of up to 8192 bytes, with the running byte count.
                    Intent progress = reply(intent, "com.brivinex.aloa9i3a.FileDownloader.broadcast.PROGRESS");
                    progress.putExtra("com.brivinex.aloa9i3a.extra.PROGRESS_BYTES", progressBytes);
                    progress.putExtra("com.brivinex.aloa9i3a.extra.TOTAL_BYTES", totalBytes);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            } finally {
                in.close();
                out.close();
            }

            broadcast(intent, "com.brivinex.aloa9i3a.FileDownloader.broadcast.DOWNLOADED");
        } catch (IOException e) {
            // Any I/O failure, including one while connecting, removes the partly written file
            // before the error text is reported.
            toFile.delete();
            broadcastError(intent, e.toString());
        } finally {
            // Also runs on the early returns for HTTP errors, rejected types and cancellation
            // during the copy.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // A broadcast carrying the request's extras
    private Intent reply(Intent request, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent request, String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply(request, action));
    }

    private void broadcastError(Intent request, String errorMessage) {
        Intent intent = reply(request, "com.brivinex.aloa9i3a.FileDownloader.broadcast.ERROR");
        intent.putExtra("com.brivinex.aloa9i3a.extra.ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
