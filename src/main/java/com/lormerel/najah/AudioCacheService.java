/*
 * Runs the app's audio cache as an Android service: it holds a CacheStore map of audio items,
 * exposes it through the CacheStore methods and a binder, and hands slow work to FileDownloader,
 * AudioCacheSaver and AudioCacheLoader, which it starts with Intents. Those services report back
 * by broadcast, and three inner receivers registered in onCreate turn the reports into cache
 * changes and re-broadcast them under AudioCache action names. Loads and saves of the whole map
 * are ordered through savingFilename, loadingFilename and pendingLoadFilename, so a load asked for
 * during a save waits until that save ends. onDestroy unregisters the receivers, saves the map to
 * the last loaded file and drops the cache, after which the getters return empty values and the
 * setters do nothing.
 */
package com.lormerel.najah;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * A service that keeps the audio cache and downloads audio files in the background.
 * To start downloading we just call startService() with an Intent containing
 * the URI of the file to download.
 */
public class AudioCacheService extends Service implements CacheStore {
    
    /**
     * Name of the file the current map came from, set only when a load succeeds; onDestroy saves
     * back to it, and while it stays empty saveCache's length check skips that final save.
     */
    String loadedFilename = "";
    /**
     * File of the load now running, empty when none; loadCache ignores a second request for it,
     * and the loader receiver accepts only results that name it.
     */
    private String loadingFilename;
    /**
     * File of the save now running, empty when none; it is used to drop a repeat request and to
     * match the saver's result broadcasts.
     */
    private String savingFilename;
    /**
     * A load requested while a save runs; each such request overwrites it, so only the latest one
     * waits, and the saver receiver starts it after any save outcome.
     */
    String pendingLoadFilename = "";
    private boolean loading;
    private boolean saving;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Starts as an empty map, is replaced by the map the loader sends back, and becomes null in
     * onDestroy, which is why the delegating methods check for null. The casts in saveCache and
     * the loader receiver rely on it holding an AudioCacheMap, which every assignment in this
     * class keeps.
     */
    CacheStore cache=new AudioCacheMap(); 
    /**
     * Outside listener told of each status change after it is broadcast; it is kept on the
     * service, so it survives the cache being replaced by a load.
     */
    private CacheListener listener;
    private final Handler handler=new Handler();

    /**
     * Each CacheStore method delegates to cache; once onDestroy has set cache to null, the getters
     * return an empty item, an empty string, NONE or false, and the setters do nothing.
     */
    @Override
    public final CacheItem getItem(final String fileName) {
        return cache!=null?
            cache.getItem(fileName):CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return cache!=null? cache.getCacheDirectory():"";
    }

    @Override
    public final CacheItem.Status getStatus(final String fileName) {
        return cache!=null?
            cache.getStatus(fileName):CacheItem.Status.NONE;
    }

    @Override
    public final void setStatus (
        final String fileName, final CacheItem.Status status) {
        if(cache!=null)cache.setStatus(fileName,status);
    }

    @Override
    public final void setProgress(final String fileName, final int progress) {
        if(cache!=null)cache.setProgress(fileName,progress);
    }

    @Override
    public final void setFilePath(final String fileName, final String filePath) {
        if(cache!=null)cache.setFilePath(fileName,filePath);
    }

    @Override
    public final void setDownloaded(final String fileName, final boolean downloaded) {
        if(cache!=null)cache.setDownloaded(fileName, downloaded);
    }

    @Override
    public final void setProgressAndStatus (
        final String fileName, final int progress,
        final CacheItem.Status status) {
        if(cache!=null)
            cache.setProgressAndStatus(fileName,progress,status);
    }

    @Override
    public final String getFilePath(final String fileName) {
        return cache!=null? cache.getFilePath(fileName):"";
    }

    @Override
    public final boolean isCached(final String fileName) {
        return cache!=null?cache.isCached(fileName):false;
    }

    /**
     * Stores the listener on the service, not on cache. The cache's own listener slot holds the
     * wrapper that broadcasts and then forwards here; onCreate installs it, and the loader
     * receiver installs it again after each load.
     */
    @Override
    public final void setListener(final CacheListener listener) {
        this.listener=listener;
    }

    /**
     * Broadcasts audio file status change events.
     * @param fileName The file name
     * @param status The status
     */
    final void broadcastStatus(final String fileName,
        final CacheItem.Status status) {
        final Intent intent = new Intent();
        intent.setAction("com.lormerel.najah.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum constant name, so receivers get a plain string extra.
        intent.putExtra("com.lormerel.najah.extra.STATUS", status.name());
        intent.putExtra("com.lormerel.najah.extra.FILE",fileName);
        sendBroadcast(intent);
    }

    /**
     * Broadcasts file io error events.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.lormerel.najah.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra and no ERROR_MESSAGE extra mark a failure not tied to one item;
        // saver and loader errors use this, as do downloader errors that carry no message.
        intent.putExtra("com.lormerel.najah.extra.FILE", "");
        sendBroadcast(intent);
    }

    @Override
    public final boolean hasItem(final String fileName) {
        return cache!=null?cache.hasItem(fileName):false;
    }

    @Override
    public final String getFileName(final String url) {
        return cache!=null?cache.getFileName(url):"";
    }

    @Override
    public final String createFilePath(final String fileName) {
        return cache!=null?cache.createFilePath(fileName):"";
    }

    final void saveCache(final String fileName) {
        // Skips an empty name, a destroyed cache and a repeat of the save already running. A save
        // to a different name still starts and takes over savingFilename, so only results naming
        // it end the saving state: while a.dat is saving, a second call for a.dat does nothing,
        // but a call for b.dat starts another save.
        if(fileName!=null && fileName.length()>0
            && cache!=null && !fileName.equals(savingFilename)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            // The whole map goes inside the Intent, and the cast holds because every assignment of
            // cache in this class uses an AudioCacheMap.
            intent.putExtra("com.lormerel.najah.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            intent.putExtra("com.lormerel.najah.extra.FILENAME", fileName);
            // Set before startService, so a loadCache call that arrives before the result is
            // deferred.
            saving = true;
            savingFilename = fileName;
            startService(intent);
        }
    }

    /**
     * A repeat request for the file already loading is ignored. Starting a load also clears a
     * matching pending request, so that request does not run a second time after the next save.
     * A request that comes while a save runs waits in pendingLoadFilename until that save ends.
     */
    final void loadCache(final String fileName) {
        // Example: while a.dat is saving, loadCache("b.dat") stores b.dat and returns; when the
        // saver reports SAVED, CANCELLED or ERROR for a.dat, the saver receiver calls
        // loadCache("b.dat"), which now starts. A null or empty name is stored too, but the
        // receiver's length check skips it.
        if(saving) {
            pendingLoadFilename = fileName;
            return;
        }
        if(fileName!=null && fileName.length()>0 && cache!=null
            && !fileName.equals(loadingFilename)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.lormerel.najah.extra.FILENAME", fileName);
            loading = true;
            loadingFilename = fileName;
            startService(intent);
            if(fileName.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    /**
     * Broadcasts file saved events.
     * @param fileName The file name
     */
    final void broadcastSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.lormerel.najah.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lormerel.najah.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Broadcasts file cancelled events.
     * @param fileName The file name
     */
    final void broadcastCancelled(final String fileName) {
        // The saver and loader receivers both use this, so the broadcast alone does not show which
        // of the two was cancelled.
        final Intent intent = new Intent();
        intent.setAction("com.lormerel.najah.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lormerel.najah.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Broadcasts cache loaded events.
     * @param fileName The file name
     */
    final void broadcastLoaded(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.lormerel.najah.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lormerel.najah.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Broadcasts file deleted events.
     * @param fileUri The audio file URI
     * @param path The deleted file path
     */
    final void broadcastDeleted(final String fileUri, final String path) {
        // Sent only from the delete callback after the file was removed, with the item's URI and
        // the removed path.
        final Intent intent = new Intent();
        intent.setAction("com.lormerel.najah.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lormerel.najah.extra.FROM_URI", fileUri);
        intent.putExtra("com.lormerel.najah.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    /**
     * Broadcasts error events with a message.
     * @param error The error message
     * @param fileName The file name
     */
    final void broadcastError(final String error, final String fileName) {
        // Unlike the no-argument overload, this carries a message and names the affected item;
        // delete failures and downloader errors that have a message use it.
        final Intent intent = new Intent();
        intent.setAction("com.lormerel.najah.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lormerel.najah.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.lormerel.najah.extra.FILE", fileName);
        sendBroadcast(intent);
    }

    /**
     * Broadcasts file downloading events.
     * @param fileUri The audio file URI
     * @param filePath The target file path
     */
    final void broadcastDownloading(final String fileUri, final String filePath) {
        final Intent intent = new Intent();
        intent.setAction("com.lormerel.najah.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lormerel.najah.extra.FROM_URI", fileUri);
        intent.putExtra("com.lormerel.najah.extra.TO_PATH", filePath);
        sendBroadcast(intent);
    }

    /**
     * Broadcasts file downloaded events.
     * @param fileUri The audio file URI
     * @param filePath The target file path
     * @param autoplay Whether to play the file
     */
    final void broadcastDownloaded(final String fileUri, final String filePath,
        final boolean autoplay) {
        // The autoplay value is copied from the downloader's DOWNLOADED broadcast, and it is false
        // when that broadcast lacks it.
        final Intent intent = new Intent();
        intent.setAction("com.lormerel.najah.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lormerel.najah.extra.FROM_URI", fileUri);
        intent.putExtra("com.lormerel.najah.extra.TO_PATH", filePath);
        intent.putExtra("com.lormerel.najah.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    /**
     * Starts an audio file download.
     * Broadcasts an already-in-cache event instead
     * if the file is cached and may not be overwritten.
     * @param fileUri The audio file URI
     * @param overwrite Whether to download a cached file again
     * @param autoplay Whether to play the file
     * @return true if the file is cached or its download is started, false otherwise
     */
    public final boolean download(
        final String fileUri, final boolean overwrite,
        final boolean autoplay) {
        // Quick checks
        if(cache!=null) {
            // A destroyed cache or a null or empty URI gives false, with no broadcast and no
            // status change.
            if(fileUri!=null && fileUri.length()>0) {
                // The cache-hit shortcut needs both the cache entry and the file on disk; when the
                // entry says cached but the file is gone, control falls through and the file is
                // downloaded again.
                if(!overwrite && cache.isCached(fileUri)) {
                    // File cached. Just display
                    final String path = cache.getFilePath(fileUri);
                    final File file = new File(path);
                    if(file.exists()) {
                        // The status becomes READY, not DOWNLOADED, and the ALREADY_IN_CACHE
                        // broadcast stands in for the DOWNLOADED one a real download would
                        // produce, with the same URI, path and autoplay extras.
                        cache.setStatus(fileUri, CacheItem.Status.READY);
                        final Intent intent = new Intent();
                        intent.setAction("com.lormerel.najah.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.lormerel.najah.extra.FROM_URI", fileUri);
                        intent.putExtra("com.lormerel.najah.extra.TO_PATH", path);
                        intent.putExtra("com.lormerel.najah.extra.AUTOPLAY", autoplay);
                        sendBroadcast(intent);
                        return true;
                    }
                }
                // With no connection the request is dropped and false is returned: nothing is
                // queued for later, and the status is left as it was.
                if(NetworkChecker.isConnected()) {
                    // QUEUED lasts until the downloader's DOWNLOADING broadcast reaches
                    // FileDownloaderReceiver, which moves it to DOWNLOADING.
                    cache.setStatus(fileUri, CacheItem.Status.QUEUED);
                    final File cacheDir = new File(cache.getCacheDirectory());
                    // Creates the cache directory and any missing parents before the downloader
                    // writes into it.
                    cacheDir.mkdirs();
                    // A fresh path is created and stored even when the item already had one, and
                    // TO_PATH is read back from the cache, so the Intent carries exactly what was
                    // stored.
                    final String path = cache.createFilePath(fileUri);
                    cache.setFilePath(fileUri, path);
                    final Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.lormerel.najah.extra.FROM_URI", fileUri);
                    intent.putExtra("com.lormerel.najah.extra.TO_PATH", cache.getFilePath(fileUri));
                    intent.putExtra("com.lormerel.najah.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.lormerel.najah.extra.AUTOPLAY", autoplay);
                    intent.putExtra("com.lormerel.najah.extra.OVERWRITE", overwrite);
                    final ArrayList<String> mimeTypes = new ArrayList<String>();
                    mimeTypes.add("text/html");
                    intent.putStringArrayListExtra(
                        "com.lormerel.najah.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    startService(intent);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true once the URI is non-empty, a connection is reported and the item is cached,
     * even when the path is empty or the delete fails later; the real outcome arrives as a DELETED
     * or ERROR broadcast. Every other case returns false and changes nothing.
     */
    public final boolean deleteCachedFile(final String fileUri) {
        if(cache!=null) {
            if(fileUri!=null && fileUri.length()>0
                && NetworkChecker.isConnected()
                && cache.isCached(fileUri)) {
                final String path = cache.getFilePath(fileUri);
                if(path!=null && path.length()>0) {
                    final File file = new File(path);
                    if(file.exists()) {
                        // Perform I/O on a background thread.
                        new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                            @Override
                            public final void onResult(final boolean deleted) {
                                if (deleted) {
                                    // Uses the service's null-checking setters rather than cache
                                    // itself: if the service was destroyed before the task
                                    // finished, cache is null and these calls do nothing.
                                    setDownloaded(fileUri, false);
                                    setStatus(fileUri, CacheItem.Status.READY);
                                    broadcastDeleted(fileUri, path);
                                } else {
                                    // The message is the unable_to_delete_file string resource
                                    // with the path filled in.
                                    final String error = getString(
                                        R.string.unable_to_delete_file, path);
                                    broadcastError(error, fileUri);
                                }
                            }
                        }).execute(path);
                    } else {
                        // A file that is already missing needs no I/O, so the entry is reset at
                        // once and no DELETED broadcast is sent.
                        cache.setDownloaded(fileUri, false);
                        cache.setStatus(fileUri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new ServiceBinder that holds this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // A map that was set before creation is kept unless it is absent or is the shared
        // EMPTY_CACHE instance, which is compared by identity and replaced by a fresh map.
        if(cache==null || cache==AudioCacheMap.EMPTY_CACHE) {
            cache=new AudioCacheMap();
        }
        // Each status change in the map is broadcast as STATUS_CHANGE first and then passed to the
        // outside listener, if one is set.
        cache.setListener(new CacheListener(){
            @Override
            public final void onStatusChanged(final String fileName,
                final CacheItem.Status status){
                broadcastStatus(fileName,status);
                if(listener!=null)listener.onStatusChanged(fileName,status);
            }
        });
        // A receiver is created and registered only while its field is null; onDestroy unregisters
        // it and clears the field.
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.lormerel.najah.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lormerel.najah.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lormerel.najah.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lormerel.najah.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiates a new FileDownloaderReceiver
            downloaderReceiver = new FileDownloaderReceiver();
            // Registers the FileDownloaderReceiver and its intent filters
            if(downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lormerel.najah.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lormerel.najah.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lormerel.najah.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiates a new AudioCacheSaverReceiver
            saverReceiver = new AudioCacheSaverReceiver();
            // Registers the AudioCacheSaverReceiver and its intent filters
            if(saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // A newly registered saver receiver has no save to match, so the save state starts
                // cleared; the loader block below does the same for loads.
                saving = false;
                savingFilename = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lormerel.najah.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lormerel.najah.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lormerel.najah.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiates a new AudioCacheLoaderReceiver
            loaderReceiver = new AudioCacheLoaderReceiver();
            // Registers the AudioCacheLoaderReceiver and its intent filters
            if(loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFilename = "";
            }
        }
    }

    private void registerAppReceiver(
        final BroadcastReceiver receiver, final IntentFilter filter) {
        // On API 33 and later, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of these
        // receivers; older versions take no such flag.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(
        final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();
        // START only creates or wakes the service, so that onCreate's setup runs; nothing more is
        // done.
        if(action.equals("com.lormerel.najah.AudioCache.action.START")) {
            // Wake up start
        } else if(action.equals("com.lormerel.najah.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.lormerel.najah.extra.FILENAME");
            // A missing or empty FILENAME falls back to the same default file for save and load,
            // so the two actions pair up when no name is given.
            if(fileName == null || fileName.length() == 0) {
                fileName = "com.lormerel.najah_cache.dat";
            }
            saveCache(fileName);
        } else if(action.equals("com.lormerel.najah.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.lormerel.najah.extra.FILENAME");
            if(fileName == null || fileName.length() == 0) {
                fileName = "com.lormerel.najah_cache.dat";
            }
            loadCache(fileName);
        } else if(action.equals("com.lormerel.najah.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if(action.equals("com.lormerel.najah.AudioCache.action.DOWNLOAD")) {
            // Missing extras give a null URI, which download rejects, and false for OVERWRITE and
            // AUTOPLAY; the boolean result is not used here.
            download(
                intent.getStringExtra("com.lormerel.najah.extra.FROM_URI"),
                intent.getBooleanExtra("com.lormerel.najah.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.lormerel.najah.extra.AUTOPLAY", false)
            );
        } else if(action.equals("com.lormerel.najah.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.lormerel.najah.extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // redeliver commands.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }
    
    @Override
    public void onDestroy() {
        // Receivers are unregistered before cache is set to null, since their handlers use cache
        // without null checks; the saver receiver is one of them, so this instance gets no result
        // for the final save below.
        if(downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename here also keeps saveCache below from treating the final save
            // as a repeat of a save still running.
            saving = false;
            savingFilename = "";
        }
        if(loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFilename = "";
        }
        // Saves back to the file last loaded; if nothing was loaded the name is empty and
        // saveCache does nothing. The map is put into the Intent before cache is set to null.
        saveCache(loadedFilename);
        if(cache!=null)cache.setListener(null);
        cache=null;
    }

    /**
     * This class handles the FileDownloader broadcast Intents
     * "DOWNLOADING", "DOWNLOADED", "CANCELLED" and "ERROR".
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Only URIs already in the map are handled; a broadcast with no URI, or for an unknown
            // one, is ignored.
            if("com.lormerel.najah.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fileUri =
                    intent.getStringExtra("com.lormerel.najah.extra.FROM_URI");
                if(fileUri!=null && fileUri.length()>0
                    && cache.hasItem(fileUri)) {
                    final String filePath =
                        intent.getStringExtra("com.lormerel.najah.extra.TO_PATH");
                    cache.setStatus(fileUri, CacheItem.Status.DOWNLOADING);
                    broadcastDownloading(fileUri, filePath);
                }
            }
            if("com.lormerel.najah.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fileUri =
                    intent.getStringExtra("com.lormerel.najah.extra.FROM_URI");
                if(fileUri!=null && fileUri.length()>0
                    && cache.hasItem(fileUri)) {
                    String filePath = intent.getStringExtra(
                        "com.lormerel.najah.extra.TO_PATH");
                    // The entry is marked downloaded before its status becomes DOWNLOADED, so a
                    // listener that reads the item on that status change already sees the flag.
                    cache.setDownloaded(fileUri, true);
                    cache.setStatus(fileUri, CacheItem.Status.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra(
                        "com.lormerel.najah.extra.AUTOPLAY", false);
                    broadcastDownloaded(fileUri, filePath, autoplay);
                }
            } else if("com.lormerel.najah.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fileUri =
                    intent.getStringExtra("com.lormerel.najah.extra.FROM_URI");
                if(fileUri!=null && fileUri.length()>0
                    && cache.hasItem(fileUri)) {
                    // A cancel only updates the status; no AudioCache broadcast is sent from here.
                    cache.setStatus(fileUri, CacheItem.Status.CANCELLED);
                }
            } else if("com.lormerel.najah.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fileUri =
                    intent.getStringExtra("com.lormerel.najah.extra.FROM_URI");
                if(fileUri!=null && fileUri.length()>0
                    && cache.hasItem(fileUri)) {
                    cache.setStatus(fileUri, CacheItem.Status.ERROR);
                    String error = intent.getStringExtra("com.lormerel.najah.extra.ERROR_MESSAGE");
                    // With a message, the error broadcast carries it and the URI; without one, the
                    // bare error broadcast goes out with an empty FILE.
                    if(error != null && error.length() > 0) {
                        broadcastError(error, fileUri);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * This class handles the AudioCacheSaver broadcast Intents
     * "SAVED", "CANCELLED" and "ERROR", then starts a pending cache load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if("com.lormerel.najah.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.lormerel.najah.extra.FILENAME");
                // Results for any file other than savingFilename, such as one from a save that was
                // superseded, are ignored and leave the saving state alone.
                if(fileName!=null && fileName.equals(savingFilename)) {
                    broadcastSaved(fileName);
                    // Order matters: saving must be false before loadCache runs, or the pending
                    // load would just be deferred again. Clearing pendingLoadFilename afterwards
                    // also drops a pending load that loadCache skipped as a repeat of the running
                    // one.
                    saving = false;
                    savingFilename = "";
                    if(pendingLoadFilename!=null && pendingLoadFilename.length()>0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if("com.lormerel.najah.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.lormerel.najah.extra.FILENAME");
                if(fileName!=null && fileName.equals(savingFilename)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFilename = "";
                    if(pendingLoadFilename!=null && pendingLoadFilename.length()>0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if("com.lormerel.najah.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.lormerel.najah.extra.FILENAME");
                if(fileName!=null && fileName.equals(savingFilename)) {
                    // All three outcomes end the save the same way and run the pending load; only
                    // the broadcast differs, and errors carry no message.
                    broadcastError();
                    saving = false;
                    savingFilename = "";
                    if(pendingLoadFilename!=null && pendingLoadFilename.length()>0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * This class handles the AudioCacheLoader broadcast Intents
     * "LOADED", "CANCELLED" and "ERROR".
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if("com.lormerel.najah.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.lormerel.najah.extra.FILENAME");
                // Only the result for the load now running is taken; results for any other file
                // are ignored.
                if(fileName!=null && fileName.equals(loadingFilename)) {
                    // loadedFilename now names this file, so onDestroy saves this map back to it.
                    loadedFilename = fileName;
                    // The loaded map replaces the current one as a whole, items included, and as a
                    // new object it has no listener of its own, so the broadcasting wrapper is
                    // attached again below.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.lormerel.najah.extra.AUDIO_CACHE");
                    if(fileName.equals(pendingLoadFilename)) {
                        pendingLoadFilename = "";
                    }
                    // Register listener
                    cache.setListener(new CacheListener(){
                        @Override
                        public final void onStatusChanged(
                            final String fileName,
                            final CacheItem.Status status){
                            broadcastStatus(fileName,status);
                            if(listener!=null)
                                listener.onStatusChanged(fileName,status);
                        }
                    });                    
                    broadcastLoaded(fileName);
                    loading = false;
                    loadingFilename = "";
                }
            } else if("com.lormerel.najah.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.lormerel.najah.extra.FILENAME");
                if(fileName!=null && fileName.equals(loadingFilename)) {
                    // On cancel or error the existing map and loadedFilename are kept, and only
                    // the load state is cleared.
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFilename = "";
                }
            } else if("com.lormerel.najah.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.lormerel.najah.extra.FILENAME");
                if(fileName!=null && fileName.equals(loadingFilename)) {
                    broadcastError();
                    loading = false;
                    loadingFilename = "";
                }
            }
        }
    }
}
