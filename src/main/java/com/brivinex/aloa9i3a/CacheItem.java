/*
 * State of one cache entry; defaults: empty path, READY, not kept, priority and size zero.
 */
package com.brivinex.aloa9i3a;

final class CacheItem {

    enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String filePath = "";
    CacheStatus status = CacheStatus.READY;
    boolean keep;
    int priority;
    int size;

    static CacheItem emptyItem() {
        return new CacheItem();
    }
}
