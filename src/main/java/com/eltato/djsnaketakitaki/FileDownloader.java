package com.eltato.djsnaketakitaki;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files over HTTP, each on a worker thread of its own, so that a CANCEL request is
 * handled as soon as it arrives. A download is written to a temporary file in the target folder
 * and renamed to TO_PATH at the end. Each download broadcasts DOWNLOADING when it starts,
 * PROGRESS about every 64 KiB (TOTAL_BYTES is 0 when the server gives no length), and then
 * DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE). Every broadcast carries
 * FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT (when given) and TIMESTAMP
 * as the download request gave them.
 */
public class FileDownloader extends Service {
    private static final String CANCEL = "com.eltato.djsnaketakitaki.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.eltato.djsnaketakitaki.FileDownloader.broadcast.";
    private static final String FROM_URI = "com.eltato.djsnaketakitaki.extra.FROM_URI";
    private static final String TO_PATH = "com.eltato.djsnaketakitaki.extra.TO_PATH";
    private static final String ACCEPT_HEADER = "com.eltato.djsnaketakitaki.extra.ACCEPT_HEADER";
    private static final String UNACCEPTABLE_MIME_TYPES = "com.eltato.djsnaketakitaki.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String OVERWRITE = "com.eltato.djsnaketakitaki.extra.OVERWRITE";
    private static final String AUTOPLAY = "com.eltato.djsnaketakitaki.extra.AUTOPLAY";
    private static final String AUTOPLAY_INTENT = "com.eltato.djsnaketakitaki.extra.AUTOPLAY_INTENT";
    private static final String AUDIO_CACHE_FILENAME = "com.eltato.djsnaketakitaki.extra.AUDIO_CACHE_FILENAME";
    private static final String TIMESTAMP = "com.eltato.djsnaketakitaki.extra.TIMESTAMP";
    private static final String PROGRESS_BYTES = "com.eltato.djsnaketakitaki.extra.PROGRESS_BYTES";
    private static final String TOTAL_BYTES = "com.eltato.djsnaketakitaki.extra.TOTAL_BYTES";
    private static final String ERROR_MESSAGE = "com.eltato.djsnaketakitaki.extra.ERROR_MESSAGE";

    /** PROGRESS is broadcast each time at least this many more bytes have arrived. */
    private static final long PROGRESS_STEP = 64 * 1024;
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;

    /** Downloads not yet finished. Only the main thread touches the list. */
    private final List<Download> downloads = new ArrayList<Download>();
    private ExecutorService executor;
    private Handler mainHandler;
    private LocalBroadcastManager localBroadcastManager;
    private int lastStartId;
    private boolean destroyed;

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newCachedThreadPool();
        mainHandler = new Handler(Looper.getMainLooper());
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (intent != null) {
            if (CANCEL.equals(intent.getAction())) {
                cancel(intent.getStringExtra(FROM_URI));
            } else {
                Download download = new Download(intent);
                downloads.add(download);
                executor.execute(download);
            }
        }
        stopIfIdle();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Downloads still running are cancelled, and report CANCELLED.
        destroyed = true;
        for (Download download : new ArrayList<Download>(downloads)) {
            download.cancel();
        }
        executor.shutdown();
        super.onDestroy();
    }

    /** Cancel every download of (url). */
    private void cancel(String url) {
        if (url == null) {
            return;
        }
        for (Download download : downloads) {
            if (url.equals(download.url)) {
                download.cancel();
            }
        }
    }

    /** Stop the service when no download is left. */
    private void stopIfIdle() {
        if (downloads.isEmpty() && !destroyed) {
            stopSelf(lastStartId);
        }
    }

    /** Called on the main thread once (download) has sent its last broadcast. */
    private void finished(Download download) {
        downloads.remove(download);
        stopIfIdle();
    }

    /**
     * A broadcast for (request) carrying the extras it was given.
     */
    private Intent resultIntent(String result, Intent request) {
        Intent i = new Intent();
        i.setAction(BROADCAST + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(FROM_URI, request.getStringExtra(FROM_URI));
        i.putExtra(TO_PATH, request.getStringExtra(TO_PATH));
        i.putExtra(AUDIO_CACHE_FILENAME, request.getStringExtra(AUDIO_CACHE_FILENAME));
        i.putExtra(AUTOPLAY, request.getBooleanExtra(AUTOPLAY, false));
        PendingIntent autoplayIntent = request.getParcelableExtra(AUTOPLAY_INTENT);
        if (autoplayIntent != null) {
            i.putExtra(AUTOPLAY_INTENT, autoplayIntent);
        }
        if (request.hasExtra(TIMESTAMP)) {
            i.putExtra(TIMESTAMP, request.getLongExtra(TIMESTAMP, 0));
        }
        return i;
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Nothing more can be done with it.
            }
        }
    }

    /** Thrown to end a download with ERROR and a message. */
    private static final class DownloadException extends IOException {
        private static final long serialVersionUID = 1L;

        DownloadException(String message) {
            super(message);
        }
    }

    /** One download, run on a worker thread. */
    private final class Download implements Runnable {
        final Intent request;
        final String url;
        private volatile boolean cancelled;
        /** The open connection, kept so that cancel() can close it. Guarded by this. */
        private HttpURLConnection connection;
        private File tempFile;

        Download(Intent request) {
            this.request = request;
            this.url = request.getStringExtra(FROM_URI);
        }

        /**
         * Mark the download as cancelled and close its connection, so that a blocked read ends
         * at once. The connection is closed on a worker thread, not on the caller's.
         */
        void cancel() {
            final HttpURLConnection open;
            synchronized (this) {
                cancelled = true;
                open = connection;
            }
            if (open != null) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        open.disconnect();
                    }
                });
            }
        }

        @Override
        public void run() {
            Intent result;
            try {
                result = download();
            } catch (IOException e) {
                result = failure(e);
            } catch (RuntimeException e) {
                result = failure(e);
            } finally {
                HttpURLConnection open;
                synchronized (this) {
                    open = connection;
                    connection = null;
                }
                if (open != null) {
                    open.disconnect();
                }
                if (tempFile != null) {
                    tempFile.delete();
                    tempFile = null;
                }
            }
            localBroadcastManager.sendBroadcast(result);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    finished(Download.this);
                }
            });
        }

        /** CANCELLED after a cancel, else ERROR with a message for (e). */
        private Intent failure(Exception e) {
            if (cancelled) {
                return resultIntent("CANCELLED", request);
            }
            String message;
            if (e instanceof DownloadException) {
                message = e.getMessage();
            } else {
                String detail = e.getMessage();
                if (detail == null || detail.length() == 0) {
                    detail = e.getClass().getSimpleName();
                }
                message = getString(R.string.download_failed, detail);
            }
            Intent i = resultIntent("ERROR", request);
            i.putExtra(ERROR_MESSAGE, message);
            return i;
        }

        /** Run the download and give the broadcast that ends it. */
        private Intent download() throws IOException {
            String toPath = request.getStringExtra(TO_PATH);
            if (url == null || url.length() == 0 || toPath == null || toPath.length() == 0) {
                throw new DownloadException(getString(R.string.download_failed,
                        "no url or path"));
            }
            if (cancelled) {
                return resultIntent("CANCELLED", request);
            }
            File target = new File(toPath);
            if (!request.getBooleanExtra(OVERWRITE, false) && target.exists()) {
                return resultIntent("DOWNLOADED", request);
            }
            localBroadcastManager.sendBroadcast(resultIntent("DOWNLOADING", request));

            HttpURLConnection open = (HttpURLConnection) new URL(url).openConnection();
            synchronized (this) {
                connection = open;
            }
            if (cancelled) {
                return resultIntent("CANCELLED", request);
            }
            open.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            open.setReadTimeout(READ_TIMEOUT_MILLIS);
            String accept = request.getStringExtra(ACCEPT_HEADER);
            if (accept != null && accept.length() > 0) {
                open.setRequestProperty("Accept", accept);
            }

            int code = open.getResponseCode();
            if (code < 200 || code > 299) {
                throw new DownloadException(getString(R.string.download_failed_http, code));
            }
            String mimeType = mimeTypeOf(open.getContentType());
            if (isUnacceptable(mimeType)) {
                throw new DownloadException(getString(R.string.download_refused_content_type,
                        mimeType));
            }
            long totalBytes = contentLengthOf(open);

            File folder = target.getAbsoluteFile().getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            tempFile = File.createTempFile("download", ".part", folder);
            InputStream in = null;
            OutputStream out = null;
            long bytes = 0;
            try {
                in = open.getInputStream();
                out = new FileOutputStream(tempFile);
                byte[] buffer = new byte[8192];
                long reported = 0;
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes - reported >= PROGRESS_STEP) {
                        reported = bytes;
                        Intent progress = resultIntent("PROGRESS", request);
                        progress.putExtra(PROGRESS_BYTES, bytes);
                        progress.putExtra(TOTAL_BYTES, (totalBytes >= 0) ? totalBytes : 0L);
                        localBroadcastManager.sendBroadcast(progress);
                    }
                }
                out.close();
                out = null;
            } finally {
                closeQuietly(out);
                closeQuietly(in);
            }
            if (cancelled) {
                return resultIntent("CANCELLED", request);
            }
            if (totalBytes >= 0 && bytes < totalBytes) {
                throw new DownloadException(getString(R.string.download_failed,
                        bytes + " of " + totalBytes + " bytes"));
            }
            if (target.exists() && !target.delete()) {
                throw new DownloadException(getString(R.string.download_failed, toPath));
            }
            if (!tempFile.renameTo(target)) {
                throw new DownloadException(getString(R.string.download_failed, toPath));
            }
            tempFile = null;
            return resultIntent("DOWNLOADED", request);
        }

        /** {@code true} if (mimeType) is in the request's UNACCEPTABLE_MIME_TYPES. */
        private boolean isUnacceptable(String mimeType) {
            List<String> unacceptable = request.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES);
            if (unacceptable == null || mimeType.length() == 0) {
                return false;
            }
            for (String type : unacceptable) {
                if (type != null && mimeType.equalsIgnoreCase(type.trim())) {
                    return true;
                }
            }
            return false;
        }
    }

    /** The part of a Content-Type before any ';', trimmed. "" for null. */
    private static String mimeTypeOf(String contentType) {
        if (contentType == null) {
            return "";
        }
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        return contentType.trim();
    }

    /** The response's Content-Length, or -1 when it has none. */
    private static long contentLengthOf(HttpURLConnection connection) {
        String length = connection.getHeaderField("Content-Length");
        if (length != null) {
            try {
                return Long.parseLong(length.trim());
            } catch (NumberFormatException e) {
                // Treated as unknown.
            }
        }
        return -1;
    }
}
