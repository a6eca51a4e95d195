package com.lormerel.najah;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the cache back from the file FILENAME in the app's files folder in the background, then
 * broadcasts LOADED with FILENAME and the map as AUDIO_CACHE, or ERROR with FILENAME.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.lormerel.najah.extra.FILENAME");
        // The result starts as ERROR, and only a full read and parse switches it to LOADED, so any
        // exception thrown before that goes out as ERROR.
        final Intent result = new Intent("com.lormerel.najah.AudioCacheLoader.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.lormerel.najah.extra.FILENAME", fileName);
        final Parcel parcel = Parcel.obtain();
        try {
            // The buffer takes the file's size. A missing file gives length 0 here, and
            // openFileInput then throws FileNotFoundException.
            final byte[] data = new byte[(int) getFileStreamPath(fileName).length()];
            final DataInputStream in = new DataInputStream(openFileInput(fileName));
            try {
                in.readFully(data);
            } finally {
                in.close();
            }
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the position at the end of the data, so it must be rewound before
            // CREATOR reads.
            parcel.setDataPosition(0);
            result.putExtra("com.lormerel.najah.extra.AUDIO_CACHE",
                AudioCacheMap.CREATOR.createFromParcel(parcel));
            result.setAction("com.lormerel.najah.AudioCacheLoader.broadcast.LOADED");
        } catch(final IOException | RuntimeException e) {
            // A missing or unreadable file leaves the ERROR action
        } finally {
            // The parcel goes back to the pool on every path, including failures.
            parcel.recycle();
        }
        sendBroadcast(result);
    }
}
