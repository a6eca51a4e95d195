/*
 * Saves the AudioCacheMap carried in the Intent by writing its marshalled Parcel bytes to a
 * private app file named by FILENAME. Intents are handled one at a time on the IntentService
 * worker, and each ends with a SAVED or ERROR broadcast carrying FILENAME. The bytes are what
 * AudioCacheLoader unmarshalls.
 */
package com.lormerel.najah;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the Intent's AUDIO_CACHE, in its Parcel form, to the file FILENAME in the app's files
 * folder in the background, then broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.lormerel.najah.extra.FILENAME");
        final AudioCacheMap cache =
            intent.getParcelableExtra("com.lormerel.najah.extra.AUDIO_CACHE");
        // The result starts as SAVED and is switched to ERROR only when writing throws an
        // IOException.
        final Intent result = new Intent("com.lormerel.najah.AudioCacheSaver.broadcast.SAVED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.lormerel.najah.extra.FILENAME", fileName);
        final Parcel parcel = Parcel.obtain();
        try {
            cache.writeToParcel(parcel, 0);
            // MODE_PRIVATE replaces any earlier file of that name instead of appending to it.
            final FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);
            try {
                out.write(parcel.marshall());
            } finally {
                out.close();
            }
        } catch(final IOException e) {
            result.setAction("com.lormerel.najah.AudioCacheSaver.broadcast.ERROR");
        } finally {
            // The Parcel goes back to its pool whether the write succeeded or failed.
            parcel.recycle();
        }
        sendBroadcast(result);
    }
}
