/*
 * Fetches one URL per Intent over HTTP on the IntentService worker and streams the body into
 * TO_PATH. If the file already exists and OVERWRITE is not set, it sends CANCELLED without
 * touching the network. Otherwise it sends the Accept header given, requires status 200, refuses
 * any listed MIME type, broadcasts DOWNLOADING, copies the body, then broadcasts DOWNLOADED with
 * AUTOPLAY echoed back. Any IOException deletes the file and broadcasts ERROR with the exception
 * text. Every broadcast carries FROM_URI through result.
 */
package com.lormerel.najah;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads the file of the Intent's FROM_URI over HTTP into its TO_PATH, one Intent at a time
 * in the background, and broadcasts DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileUri = intent.getStringExtra("com.lormerel.najah.extra.FROM_URI");
        final String filePath = intent.getStringExtra("com.lormerel.najah.extra.TO_PATH");
        final File file = new File(filePath);
        // OVERWRITE defaults to false, so an existing file is kept unless the caller asks
        // otherwise.
        if(file.exists()
            && !intent.getBooleanExtra("com.lormerel.najah.extra.OVERWRITE", false)) {
            sendBroadcast(result("CANCELLED", fileUri));
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fileUri).openConnection();
            connection.setRequestProperty("Accept",
                intent.getStringExtra("com.lormerel.najah.extra.ACCEPT_HEADER"));
            // Any code other than 200 fails, including other 2xx codes; the message reads like
            // "HTTP 404 Not Found".
            if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode()
                    + " " + connection.getResponseMessage());
            }
            // A missing header becomes the string "null", and parameters are cut off: "text/html;
            // charset=utf-8" becomes "text/html".
            final String contentType = String.valueOf(connection.getContentType())
                .split(";")[0].trim();
            final ArrayList<String> mimeTypes = intent.getStringArrayListExtra(
                "com.lormerel.najah.extra.UNACCEPTABLE_MIME_TYPES");
            // Without the list, no content type is refused.
            if(mimeTypes != null && mimeTypes.contains(contentType)) {
                throw new IOException("Unacceptable content type " + contentType);
            }
            // Sent only after the checks pass but before any byte is written, so an ERROR can
            // still follow a DOWNLOADING.
            sendBroadcast(result("DOWNLOADING", fileUri)
                .putExtra("com.lormerel.najah.extra.TO_PATH", filePath));
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                // Copies in chunks of up to 8192 bytes until read signals the end of the stream.
                for(int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
            sendBroadcast(result("DOWNLOADED", fileUri)
                .putExtra("com.lormerel.najah.extra.TO_PATH", filePath)
                .putExtra("com.lormerel.najah.extra.AUTOPLAY", intent.getBooleanExtra(
                    "com.lormerel.najah.extra.AUTOPLAY", false)));
        } catch(final IOException e) {
            // No partial file is left at the path
            file.delete();
            // e.toString() keeps the exception class as well as its message, for example the
            // "Unacceptable content type text/html" text above.
            sendBroadcast(result("ERROR", fileUri)
                .putExtra("com.lormerel.najah.extra.ERROR_MESSAGE", e.toString()));
        } finally {
            // Connection stays null when the URL cannot be opened, such as a malformed URI, which
            // also ends in ERROR.
            if(connection != null) connection.disconnect();
        }
    }

    /**
     * Makes a FileDownloader broadcast Intent for a file.
     * @param event The event: DOWNLOADING, DOWNLOADED, CANCELLED or ERROR
     * @param fileUri The audio file URI
     */
    private Intent result(final String event, final String fileUri) {
        // For example, event "ERROR" gives the action
        // "com.lormerel.najah.FileDownloader.broadcast.ERROR".
        final Intent intent = new Intent("com.lormerel.najah.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lormerel.najah.extra.FROM_URI", fileUri);
        return intent;
    }
}
