package com.lormerel.najah;

/**
 * The audio cache: its entries by name, with their status, progress, file path and downloaded
 * flag, and the listener told of every status change.
 */
public interface CacheStore {

    /**
     * In AudioCacheMap, an unknown name gives a new empty entry that is not stored.
     */
    CacheItem getItem(final String fileName);

    String getCacheDirectory();

    CacheItem.Status getStatus(final String fileName);

    /**
     * In AudioCacheMap, every setter creates the entry if it is missing.
     */
    void setStatus(final String fileName, final CacheItem.Status status);

    void setProgress(final String fileName, final int progress);

    void setFilePath(final String fileName, final String filePath);

    void setDownloaded(final String fileName, final boolean downloaded);

    /**
     * Progress is set before the status, so the listener sees both already updated.
     */
    void setProgressAndStatus(
        final String fileName, final int progress, final CacheItem.Status status);

    String getFilePath(final String fileName);

    /**
     * @return true if the file of this name is downloaded
     */
    boolean isCached(final String fileName);

    void setListener(final CacheListener listener);

    /**
     * In AudioCacheMap, this is true only once a setter has touched the name, because reads add
     * nothing.
     */
    boolean hasItem(final String fileName);

    /**
     * @return The last segment of the URL's path
     */
    String getFileName(final String url);

    /**
     * @return The path of the file for this name inside the cache directory
     */
    String createFilePath(final String fileName);
}
