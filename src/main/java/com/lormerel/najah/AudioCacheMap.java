/*
 * Keeps the audio cache entries in a map keyed by name, and flattens the whole map into a Parcel
 * so it can travel in Intents and be stored on disk. Reads go through getItem, which answers an
 * unknown name with a new empty entry that it does not store. Every setter goes through item,
 * which first creates and stores the entry. Only setStatus reaches the listener, and only when the
 * status really changes. writeToParcel and CREATOR must keep the same layout: the entry count,
 * then five fields per entry in a fixed order.
 */
package com.lormerel.najah;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: the entries by name (the file's URI). It is Parcelable, so the whole map
 * travels in Intents and is written to the cache file in its Parcel form.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    /**
     * The placeholder instance that AudioCacheService.onCreate replaces with a fresh map.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    /**
     * Rebuilds a map from what writeToParcel wrote: the count, then each entry's name, status
     * name, progress, path and downloaded flag as an int.
     */
    public static final Parcelable.Creator<AudioCacheMap> CREATOR =
        new Parcelable.Creator<AudioCacheMap>() {
            @Override
            public AudioCacheMap createFromParcel(final Parcel in) {
                final AudioCacheMap map = new AudioCacheMap();
                // A count of zero or less gives an empty map; a name seen twice reuses its entry,
                // so the later values win.
                for(int count = in.readInt(); count > 0; count--) {
                    final CacheItem item = map.item(in.readString());
                    // An unknown status name makes valueOf throw IllegalArgumentException, which
                    // AudioCacheLoader catches as a RuntimeException and reports as ERROR.
                    item.status = CacheItem.Status.valueOf(in.readString());
                    item.progress = in.readInt();
                    item.filePath = in.readString();
                    // Fields are set directly, not through setStatus, and the new map has no
                    // listener, so restoring entries fires no status callbacks.
                    item.downloaded = in.readInt() != 0;
                }
                return map;
            }

            @Override
            public AudioCacheMap[] newArray(final int size) {
                return new AudioCacheMap[size];
            }
        };

    /**
     * A HashMap, so writeToParcel emits entries in hash order, not in the order they were added.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Null until setListener is called; it is not written to the Parcel.
     */
    private CacheListener listener;

    /**
     * Gives the entry of this name, created if there is none yet.
     */
    private CacheItem item(final String fileName) {
        CacheItem item = items.get(fileName);
        if(item == null) {
            item = CacheItem.empty();
            items.put(fileName, item);
        }
        return item;
    }

    @Override
    public final CacheItem getItem(final String fileName) {
        // An unknown name gets a throwaway entry, so writes to it are lost and hasItem stays false
        // for that name.
        final CacheItem item = items.get(fileName);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        // The path is recomputed on each call from the external storage root plus a folder named
        // after the package.
        return new File(Environment.getExternalStorageDirectory(), "com.lormerel.najah")
            .getPath();
    }

    @Override
    public final CacheItem.Status getStatus(final String fileName) {
        return getItem(fileName).status;
    }

    @Override
    public final void setStatus(final String fileName, final CacheItem.Status status) {
        final CacheItem item = item(fileName);
        // Setting the status an entry already has is silent, so the listener hears each real
        // change once.
        if(item.status != status) {
            item.status = status;
            if(listener != null) listener.onStatusChanged(fileName, status);
        }
    }

    @Override
    public final void setProgress(final String fileName, final int progress) {
        item(fileName).progress = progress;
    }

    @Override
    public final void setFilePath(final String fileName, final String filePath) {
        item(fileName).filePath = filePath;
    }

    @Override
    public final void setDownloaded(final String fileName, final boolean downloaded) {
        item(fileName).downloaded = downloaded;
    }

    @Override
    public final void setProgressAndStatus(
        final String fileName, final int progress, final CacheItem.Status status) {
        // Progress is stored before the status so that a listener reacting to the new status
        // already sees the new progress.
        setProgress(fileName, progress);
        setStatus(fileName, status);
    }

    @Override
    public final String getFilePath(final String fileName) {
        return getItem(fileName).filePath;
    }

    @Override
    public final boolean isCached(final String fileName) {
        // Only the stored flag counts here; whether the file still exists on disk is not checked.
        return getItem(fileName).downloaded;
    }

    @Override
    public final void setListener(final CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final boolean hasItem(final String fileName) {
        // True as soon as any setter has touched the name, even if its status is still NONE.
        return items.containsKey(fileName);
    }

    @Override
    public final String getFileName(final String url) {
        final String name = Uri.parse(url).getLastPathSegment();
        return name != null ? name : "";
    }

    @Override
    public final String createFilePath(final String fileName) {
        return new File(getCacheDirectory(), getFileName(fileName)).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes every entry; the listener stays behind.
     */
    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // The count comes first because CREATOR loops on it.
        out.writeInt(items.size());
        for(final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            out.writeString(entry.getKey());
            out.writeString(entry.getValue().status.name());
            out.writeInt(entry.getValue().progress);
            out.writeString(entry.getValue().filePath);
            out.writeInt(entry.getValue().downloaded ? 1 : 0);
        }
    }
}
