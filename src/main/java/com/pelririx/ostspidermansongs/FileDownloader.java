/*
 * A started Service that runs each download on its own thread, keyed by uri in a map touched only
 * on the main thread. onStartCommand either starts a Download for a new uri or flags a running one
 * as cancelled; a request for a uri already in the map is dropped. Each Download streams into a
 * .part file beside the target and renames it into place only when complete. It then broadcasts
 * its result and, through the Handler, removes itself and stops the service once no downloads
 * remain.
 */
package com.pelririx.ostspidermansongs;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Downloads a uri into a file over HTTP, one background thread per uri, and broadcasts
 * DOWNLOADING, DOWNLOADED, CANCELLED or ERROR; the CANCEL action stops a download.
 */
public class FileDownloader extends Service {

    private static final String ACTION_CANCEL = "com.pelririx.ostspidermansongs.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.pelririx.ostspidermansongs.FileDownloader.broadcast.";
    private static final String EXTRA = "com.pelririx.ostspidermansongs.extra.";

    /**
     * Created when the service is constructed on the main thread, so runnables posted to it from
     * download threads run on the main thread.
     */
    private final Handler handler = new Handler();
    /** The running downloads by uri; used on the main thread only. */
    private final HashMap<String, Download> downloads = new HashMap<String, Download>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uri = null != intent ? intent.getStringExtra(EXTRA + "FROM_URI") : null;
        // An intent without a FROM_URI extra starts nothing and can only lead to the stop check
        // below.
        if (null != uri && uri.length() > 0) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                Download download = downloads.get(uri);
                if (null != download) {
                    download.cancelled = true;
                }
            } else if (null == intent.getAction() && !downloads.containsKey(uri)) {
                Download download = new Download(intent);
                downloads.put(uri, download);
                new Thread(download, "FileDownloader").start();
            }
        }
        // stopSelf(startId) stops only if no later start request has arrived, so a newer request
        // keeps the service alive.
        if (downloads.isEmpty()) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class Download implements Runnable {
        final String uri;
        final String path;
        final String accept;
        final boolean autoPlay;
        final boolean overwrite;
        final ArrayList<String> unacceptableMimeTypes;
        /**
         * Set on the main thread and read by the download thread, hence volatile; the copy loop
         * checks it between chunks.
         */
        volatile boolean cancelled;

        Download(Intent intent) {
            uri = intent.getStringExtra(EXTRA + "FROM_URI");
            path = intent.getStringExtra(EXTRA + "TO_PATH");
            accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            autoPlay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
            overwrite = intent.getBooleanExtra(EXTRA + "OVERWRITE", false);
            // A null list means no type is refused.
            unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        }

        @Override
        public void run() {
            // The result starts as ERROR, and only the cancelled and completed paths change its
            // action.
            Intent result = new Intent(BROADCAST + "ERROR");
            File file = null != path ? new File(path) : null;
            File part = null != path ? new File(path + ".part") : null;
            HttpURLConnection connection = null;
            try {
                // Without a path, or with an existing target and overwrite false, the download
                // fails before any connection is made.
                if (null == file || (file.exists() && !overwrite)) {
                    throw new IOException(getString(R.string.unable_to_download, uri));
                }
                connection = (HttpURLConnection) new URL(uri).openConnection();
                // The limits are 15000 ms to connect and 30000 ms per read; a timeout throws an
                // IOException and ends as ERROR.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                if (null != accept) {
                    connection.setRequestProperty("Accept", accept);
                }
                // Any status other than 200 counts as a failure.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(getString(R.string.unable_to_download, uri));
                }
                String type = connection.getContentType();
                // Example: "Text/HTML; charset=utf-8" becomes "text/html", which is then looked up
                // in the refused list; a missing type gives an empty string.
                String mimeType = null != type ? type.split(";")[0].trim().toLowerCase() : "";
                if (null != unacceptableMimeTypes && unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException(getString(R.string.unacceptable_mime_type, uri, mimeType));
                }
                Intent downloading = new Intent(BROADCAST + "DOWNLOADING");
                downloading.putExtra(EXTRA + "FROM_URI", uri);
                downloading.putExtra(EXTRA + "TO_PATH", path);
                // DOWNLOADING is sent only after the response has passed the status and type
                // checks.
                sendBroadcast(downloading);
                // mkdirs creates the target folder if needed; its result is not checked, so a
                // failure shows up when the part file is opened.
                part.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    // Cancelling stops the loop after the current chunk, and try-with-resources
                    // still closes both streams.
                    for (int n = in.read(buffer); n >= 0 && !cancelled; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                }
                // A cancelled download is never renamed, so an existing target is left as it was.
                if (cancelled) {
                    result.setAction(BROADCAST + "CANCELLED");
                } else if (part.renameTo(file)) {
                    result.setAction(BROADCAST + "DOWNLOADED");
                    result.putExtra(EXTRA + "TO_PATH", path);
                    result.putExtra(EXTRA + "AUTOPLAY", autoPlay);
                } else {
                    throw new IOException(getString(R.string.unable_to_download, uri));
                }
            } catch (IOException | RuntimeException e) {
                // The message is the exception's own when it has one, otherwise the generic
                // unable-to-download text.
                result.putExtra(EXTRA + "ERROR_MESSAGE", null != e.getMessage() ? e.getMessage()
                        : getString(R.string.unable_to_download, uri));
            } finally {
                if (null != connection) {
                    connection.disconnect();
                }
                if (null != part) {
                    // This always runs; after a successful rename the part file no longer exists,
                    // so it only removes leftovers of failed or cancelled downloads.
                    part.delete();
                }
            }
            // Every result, whatever its action, names the uri so receivers can match it to their
            // record.
            result.putExtra(EXTRA + "FROM_URI", uri);
            sendBroadcast(result);
            // The map changes back on the main thread after the result broadcast, so a new request
            // for the same uri is accepted only once this has run.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    downloads.remove(uri);
                    if (downloads.isEmpty()) {
                        // The service stops once the last running download has finished.
                        stopSelf();
                    }
                }
            });
        }
    }
}
