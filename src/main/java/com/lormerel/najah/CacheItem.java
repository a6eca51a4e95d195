package com.lormerel.najah;

/**
 * One entry of the audio cache: its status, download progress, file path and downloaded flag.
 */
public class CacheItem {

    /**
     * The states an entry goes through.
     */
    public enum Status {
        /**
         * The names are stored as strings in the saved cache, so renaming or removing a constant
         * makes older cache files fail to load.
         */
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    Status status = Status.NONE;
    int progress;
    /**
     * The path starts empty rather than null.
     */
    String filePath = "";
    boolean downloaded;

    /**
     * Gives the entry of an unknown name.
     * @return A new entry with status NONE, progress 0, an empty path and not downloaded
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
