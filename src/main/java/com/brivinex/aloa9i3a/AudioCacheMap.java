/*
 * Table, guarded by its own lock, of cached audio entries keyed by a URI string; each entry is a
 * CacheItem with file path, status, keep flag, priority and size. Setters create an entry on first
 * use through entry(). Once the count passes maxEntries, entry() evicts the lowest-priority entry
 * that has no keep flag, deletes its file and tells deleteListener. Status changes go to
 * statusListener after the lock is released. write and read store the whole table in a fixed
 * binary layout, and merge joins in entries from a second map.
 */
package com.brivinex.aloa9i3a;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

final class AudioCacheMap {

    interface DeleteListener {
        void onDeleteResult(String key, String toDeletePath, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;

    private final int maxEntries;
    /**
     * Insertion order matters: when priorities tie, eviction drops the entry added first.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int maxEntries, DeleteListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
    }

    synchronized boolean containsEntry(String key) {
        return items.containsKey(key);
    }

    /**
     * An absent key yields a fresh default item (empty path, READY) that is not stored, so lookups
     * never add entries.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.emptyItem();
    }

    CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    boolean isCached(String key) {
        return containsEntry(key) && new File(getFilePath(key)).exists();
    }

    String getFilePath(String key) {
        return getItem(key).filePath;
    }

    String getFileName(String key) {
        return new File(getFilePath(key)).getName();
    }

    synchronized void setFilePath(String key, String path) {
        entry(key).filePath = path;
    }

    /**
     * The listener is called outside the lock, on the caller's thread.
     */
    void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            entry(key).status = status;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    void setSizeAndStatus(String key, int size, CacheItem.CacheStatus status) {
        synchronized (this) {
            entry(key).size = size;
        }
        setStatus(key, status);
    }

    synchronized void setKeepFlag(String key, boolean keep) {
        entry(key).keep = keep;
    }

    synchronized void setPriority(String key, int priority) {
        entry(key).priority = priority;
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    // A file name not yet used in the directory, made from the URI's last segment
    synchronized String createFilePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        // When there is no usable last segment, the fixed base name audio is used.
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        File file = new File(getDirectory(), name);
        // Example: for a key ending in /song.mp3 the candidates are song.mp3, then 1_song.mp3,
        // 2_song.mp3 and so on, until one is neither on disk nor an entry's path. Nothing is
        // recorded here, so the path counts as used only once setFilePath stores it.
        for (int i = 1; file.exists() || usesPath(file.getAbsolutePath()); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getAbsolutePath();
    }

    // Adds the other map's entries that this map lacks
    void merge(AudioCacheMap other) {
        // Locks other, then this once per entry. Keys already present keep their own item. Added
        // items are the same objects as in other, so later changes through either map show in
        // both. No eviction runs, so the result may exceed maxEntries.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> item : other.items.entrySet()) {
                synchronized (this) {
                    if (!items.containsKey(item.getKey())) {
                        items.put(item.getKey(), item.getValue());
                    }
                }
            }
        }
    }

    synchronized void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        // After a leading count, each entry is written as key, path, status name, keep, priority,
        // size; read must take the fields in the same order.
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.filePath);
            data.writeUTF(item.status.name());
            data.writeBoolean(item.keep);
            data.writeInt(item.priority);
            data.writeInt(item.size);
        }
        data.flush();
    }

    static AudioCacheMap read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        // The loaded map gets the default size and no listeners. Entries go in directly without
        // eviction, so a file holding more entries than that size is kept in full.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (int count = data.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String key = data.readUTF();
            item.filePath = data.readUTF();
            item.status = CacheItem.CacheStatus.valueOf(data.readUTF());
            item.keep = data.readBoolean();
            item.priority = data.readInt();
            item.size = data.readInt();
            map.items.put(key, item);
        }
        return map;
    }

    private boolean usesPath(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.filePath)) {
                return true;
            }
        }
        return false;
    }

    // Creates the entry when absent; past the size, the least used entry without keep flag is dropped
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            if (items.size() > maxEntries) {
                evict(key);
            }
        }
        return item;
    }

    private void evict(String newKey) {
        String dropKey = null;
        CacheItem drop = null;
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Skips kept entries and the entry just created; the strict < keeps the earliest of
            // equal priorities. Example: with priorities A=2, B=1, C=1, B is dropped. If every
            // other entry is kept, nothing is dropped and the map stays over its size.
            if (!item.keep && !entry.getKey().equals(newKey) && (drop == null || item.priority < drop.priority)) {
                dropKey = entry.getKey();
                drop = item;
            }
        }
        if (drop != null) {
            items.remove(dropKey);
            File file = new File(drop.filePath);
            // A file that is already gone counts as deleted; the listener hears the result either
            // way.
            boolean deleted = !file.exists() || file.delete();
            if (deleteListener != null) {
                deleteListener.onDeleteResult(dropKey, drop.filePath, deleted);
            }
        }
    }
}
