/*
 * Runs downloads requested by start intents, one worker thread per request, while the main thread
 * owns the list of live downloads. onStartCommand either flags matching entries as cancelled or
 * adds a new Download. Each Download broadcasts DOWNLOADING, fetches the URL, streams it into the
 * part file with PROGRESS updates, renames it into place and ends with one of DOWNLOADED,
 * CANCELLED or ERROR. Its cleanup is posted back to the main thread, which removes the entry and
 * stops the service once the list is empty.
 */
package com.renvafen.maqaril1;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads a URL to a local file, each request on its own thread, and reports through local
 * broadcasts that all echo the request's AUDIO_CACHE_FILENAME. The file is written under TO_PATH
 * plus ".part" and renamed when complete. The CANCEL action stops the downloads of FROM_URI that
 * were requested at or before its TIMESTAMP. The service stops itself when no download is left.
 */
public class FileDownloader extends Service {

    /** Downloads in flight. Only touched on the main thread. */
    private final List<Download> downloads = new ArrayList<>();
    private Handler handler;
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        // Posts go to the main looper, so the list removal in run happens on the same thread as
        // onStartCommand.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Kept for the workers' cleanup; stopSelf(startId) does nothing if a later start has
        // arrived, and this is always the newest id seen.
        lastStartId = startId;
        if ("com.renvafen.maqaril1.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.renvafen.maqaril1.extra.FROM_URI");
            // Without a TIMESTAMP the cancel uses now, so it hits every earlier request for the
            // URI; with requests stamped 1000 and 1300 and a cancel stamped 1200, only the first
            // is cancelled.
            long time = intent.getLongExtra("com.renvafen.maqaril1.extra.TIMESTAMP", System.currentTimeMillis());
            for (Download download : downloads) {
                // TextUtils.equals treats two nulls as equal. The flag takes effect only when the
                // worker next checks it, so the entry stays listed until that worker finishes.
                if (TextUtils.equals(download.fromUri, fromUri) && download.timestamp <= time) {
                    download.cancelled = true;
                }
            }
            // A cancel with nothing in flight still counts as a start, so the service is stopped
            // here rather than left running.
            if (downloads.isEmpty()) {
                stopSelf(startId);
            }
        } else {
            Download download = new Download(intent);
            downloads.add(download);
            // The entry is added before its thread starts, so a cancel arriving afterwards can
            // find it.
            new Thread(download, "FileDownloader").start();
        }
        // START_NOT_STICKY: if the process is killed, the service is not restarted to resume
        // downloads.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private final class Download implements Runnable {
        final Intent request;
        final String fromUri;
        final String toPath;
        final long timestamp;
        /** Checked before connecting and between reads. */
        volatile boolean cancelled;

        /**
         * TIMESTAMP defaults to creation time; it decides which later cancels apply to this
         * request.
         */
        Download(Intent request) {
            this.request = request;
            fromUri = request.getStringExtra("com.renvafen.maqaril1.extra.FROM_URI");
            toPath = request.getStringExtra("com.renvafen.maqaril1.extra.TO_PATH");
            timestamp = request.getLongExtra("com.renvafen.maqaril1.extra.TIMESTAMP", System.currentTimeMillis());
        }

        @Override
        public void run() {
            boolean renamed = false;
            String error = null;
            // The bytes go to a sibling .part file, so TO_PATH appears only after a finished copy.
            File part = new File(toPath + ".part");
            HttpURLConnection connection = null;
            try {
                // A request cancelled before its thread gets here never connects and reports
                // CANCELLED without a DOWNLOADING broadcast.
                if (!cancelled) {
                    send(reply("com.renvafen.maqaril1.FileDownloader.broadcast.DOWNLOADING"));
                    connection = (HttpURLConnection) new URL(fromUri).openConnection();
                    String accept = request.getStringExtra("com.renvafen.maqaril1.extra.ACCEPT_HEADER");
                    if (accept != null) {
                        connection.setRequestProperty("Accept", accept);
                    }
                    int code = connection.getResponseCode();
                    String type = connection.getContentType();
                    // Any status of 400 or above fails without reading the body; a refused content
                    // type also fails before anything is written.
                    if (code >= 400) {
                        error = "HTTP " + code + " " + connection.getResponseMessage();
                    } else if (isUnacceptable(type)) {
                        error = "Unacceptable content type " + type;
                    } else {
                        // getContentLength is -1 when the server sends no length; copy reports
                        // that as 0 total bytes.
                        copy(connection.getInputStream(), part, connection.getContentLength());
                        // A cancel during the copy skips the rename, so the finally block deletes
                        // the part file and CANCELLED is sent.
                        if (!cancelled) {
                            renamed = part.renameTo(new File(toPath));
                            if (!renamed) {
                                error = "Unable to write " + toPath;
                            }
                        }
                    }
                }
            } catch (IOException | RuntimeException ex) {
                error = ex.toString();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                // After a successful rename the part file no longer exists; on every other path
                // this removes the partial file.
                part.delete();
            }

            // Success is checked first, so a cancel flagged after the rename still reports
            // DOWNLOADED; a cancel otherwise wins over any error message.
            if (renamed) {
                Intent intent = reply("com.renvafen.maqaril1.FileDownloader.broadcast.DOWNLOADED");
                intent.putExtra("com.renvafen.maqaril1.extra.AUTOPLAY",
                        request.getBooleanExtra("com.renvafen.maqaril1.extra.AUTOPLAY", false));
                // The caller's AUTOPLAY flag and PendingIntent are passed through unchanged to
                // whoever receives DOWNLOADED.
                PendingIntent autoplayIntent = request.getParcelableExtra("com.renvafen.maqaril1.extra.AUTOPLAY_INTENT");
                if (autoplayIntent != null) {
                    intent.putExtra("com.renvafen.maqaril1.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                send(intent);
            } else if (cancelled) {
                send(reply("com.renvafen.maqaril1.FileDownloader.broadcast.CANCELLED"));
            } else {
                Intent intent = reply("com.renvafen.maqaril1.FileDownloader.broadcast.ERROR");
                intent.putExtra("com.renvafen.maqaril1.extra.ERROR_MESSAGE", error);
                send(intent);
            }

            // Removal is posted to the main thread because the list is unsynchronized; stopping
            // uses the newest start id.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    downloads.remove(Download.this);
                    if (downloads.isEmpty()) {
                        stopSelf(lastStartId);
                    }
                }
            });
        }

        /**
         * Case-insensitive prefix match: a refused entry "text/" matches "text/html;
         * charset=utf-8". A missing content type or refusal list accepts everything.
         */
        private boolean isUnacceptable(String type) {
            ArrayList<String> refused = request.getStringArrayListExtra("com.renvafen.maqaril1.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                for (String prefix : refused) {
                    if (type.regionMatches(true, 0, prefix, 0, prefix.length())) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * PROGRESS goes out after the first block and then at most every quarter second.
         */
        private void copy(InputStream in, File to, long total) throws IOException {
            // try-with-resources closes both streams even when a read throws or a cancel ends the
            // loop early.
            try (InputStream input = in; OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[16384];
                long done = 0;
                long reported = 0;
                int count;
                // Cancel is checked before each read, so a cancel waits for at most one pending
                // read.
                while (!cancelled && (count = input.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    done += count;
                    // Milliseconds from the monotonic clock. After a report at 10000 ms, a block
                    // at 10100 ms is skipped and one at 10250 ms is reported; the final block may
                    // go unreported, so DOWNLOADED marks the end.
                    long now = System.nanoTime() / 1000000;
                    if (reported == 0 || now - reported >= 250) {
                        reported = now;
                        Intent intent = reply("com.renvafen.maqaril1.FileDownloader.broadcast.PROGRESS");
                        intent.putExtra("com.renvafen.maqaril1.extra.PROGRESS_BYTES", done);
                        intent.putExtra("com.renvafen.maqaril1.extra.TOTAL_BYTES", Math.max(total, 0));
                        send(intent);
                    }
                }
            }
        }

        /**
         * Every broadcast carries FROM_URI, TO_PATH and the request's AUDIO_CACHE_FILENAME so
         * receivers can match it to their request.
         */
        private Intent reply(String action) {
            Intent intent = new Intent(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.renvafen.maqaril1.extra.FROM_URI", fromUri);
            intent.putExtra("com.renvafen.maqaril1.extra.TO_PATH", toPath);
            intent.putExtra("com.renvafen.maqaril1.extra.AUDIO_CACHE_FILENAME",
                    request.getStringExtra("com.renvafen.maqaril1.extra.AUDIO_CACHE_FILENAME"));
            return intent;
        }

        private void send(Intent intent) {
            // Local broadcasts reach only receivers registered in this process.
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
        }
    }
}
