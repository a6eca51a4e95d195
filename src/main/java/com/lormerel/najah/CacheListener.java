package com.lormerel.najah;

/**
 * Hears the status changes of the entries of a CacheStore.
 */
public interface CacheListener {

    /**
     * Called when the status of an entry changes.
     * @param fileName The file name
     * @param status The new status
     */
    void onStatusChanged(final String fileName, final CacheItem.Status status);
}
