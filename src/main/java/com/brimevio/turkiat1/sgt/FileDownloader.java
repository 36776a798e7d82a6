package com.brimevio.turkiat1.sgt;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH and reports DOWNLOADING, PROGRESS and DOWNLOADED, or ERROR with
 * its message, each with the request's extras. A content type listed in UNACCEPTABLE_MIME_TYPES
 * is refused.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.brimevio.turkiat1.sgt.extra.";
    private static final String BROADCAST = "com.brimevio.turkiat1.sgt.FileDownloader.broadcast.";
    private static final long PROGRESS_INTERVAL_MILLISECS = 500;

    public FileDownloader() {
        super("FileDownloader");
    }

    /** A local broadcast of the given action that carries the request's extras. */
    static Intent result(String action, Intent request) {
        // Receivers' filters must list CATEGORY_DEFAULT, because every category of an intent must
        // appear in a filter for it to match.
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied. Extras put afterwards, such as ERROR_MESSAGE,
        // are added on top.
        return intent.putExtras(request);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        // A missing TO_PATH throws NullPointerException here, before any broadcast.
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        List<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        broadcaster.sendBroadcast(result(BROADCAST + "DOWNLOADING", intent));
        URLConnection connection = null;
        try {
            // A malformed FROM_URI throws MalformedURLException, an IOException, and so ends in
            // ERROR.
            connection = new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                // Codes of 400 and above become an IOException, so the file is deleted and ERROR
                // is sent.
                if (http.getResponseCode() >= 400) {
                    throw new IOException("HTTP " + http.getResponseCode() + " " + http.getResponseMessage() + ": " + fromUri);
                }
            }
            String type = connection.getContentType();
            // Lower-cased, with parameters dropped. Example: "Audio/MPEG; charset=x" gives
            // "audio/mpeg", so the list must be in lower case to match. No type gives "".
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            if (unacceptableTypes != null && unacceptableTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }
            // -1 when the server sends no length, and it is passed on as TOTAL_BYTES unchanged.
            long totalBytes = connection.getContentLengthLong();
            long bytesRead = 0;
            // FileOutputStream replaces any file already at TO_PATH.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                long lastProgress = System.currentTimeMillis();
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    bytesRead += n;
                    // At most one PROGRESS every 500 ms while reading.
                    if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL_MILLISECS) {
                        lastProgress = System.currentTimeMillis();
                        broadcaster.sendBroadcast(progress(intent, bytesRead, totalBytes));
                    }
                }
            }
            // Always sent after the last read, so the final byte count arrives even for a download
            // shorter than one interval.
            broadcaster.sendBroadcast(progress(intent, bytesRead, totalBytes));
            broadcaster.sendBroadcast(result(BROADCAST + "DOWNLOADED", intent));
        } catch (IOException e) {
            // Deletes whatever is at TO_PATH, including an earlier file when the failure came
            // before writing began.
            file.delete();
            // Some exceptions carry no message; toString gives at least the class name.
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            broadcaster.sendBroadcast(result(BROADCAST + "ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", message));
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    private static Intent progress(Intent request, long bytesRead, long totalBytes) {
        return result(BROADCAST + "PROGRESS", request)
                .putExtra(EXTRA + "PROGRESS_BYTES", bytesRead)
                .putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
    }
}
