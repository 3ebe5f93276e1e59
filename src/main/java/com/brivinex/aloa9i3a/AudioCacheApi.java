/*
 * Holds StatusListener, which AudioCacheMap.setStatus calls after each status change.
 */
package com.brivinex.aloa9i3a;

interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.CacheStatus status);
    }
}
