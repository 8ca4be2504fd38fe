/*
 * Copies one drama's completed, downloaded episodes into a folder the user picked through the
 * storage access framework, as a foreground service. The layout is a fixed root folder, then a
 * folder named by the slug, then "Season 01", with .nfo metadata files and a poster beside the
 * videos. onStartCommand posts the ongoing notification and hands the slug and tree URI once to a
 * single worker thread. export does all the writing, then saves its outcome in settings under
 * "exportStatus", posts a final notification and stops the service. The stopped flag is set by
 * onTimeout or onDestroy and polled by the worker between episodes and between buffer writes.
 */
package com.meldefen.drama;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExportService extends Service {
    /**
     * A single worker thread keeps export off the main thread and lets shutdownNow interrupt it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * volatile because the main thread writes it and the worker thread reads it.
     */
    private volatile boolean stopped;
    /**
     * Keeps a second start command from queueing another export, so at most one export runs per
     * service instance.
     */
    private boolean started;

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Both the progress and the result notifications come from here; running marks the progress
     * one ongoing, and the final result is posted as not ongoing.
     */
    private Notification notification(String text, boolean running) {
        return new Notification.Builder(this, "exports").setSmallIcon(R.drawable.ic_download)
                .setContentTitle("Meldefen's Dramas · ייצוא").setContentText(text)
                .setOnlyAlertOnce(true).setOngoing(running).build();
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                "exports", "שמירת עותק לתיקייה", NotificationManager.IMPORTANCE_LOW));
        // Every start moves the service into the foreground before any work is queued; from
        // Android Q the data sync type is declared, and id 3 is reused later for the per-episode
        // progress text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(3, notification("מעתיק את הפרקים לתיקייה שבחרתם…", true),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(3, notification("מעתיק את הפרקים…", true));
        // A null intent carries no slug or URI, so nothing is queued for it.
        if (!started && intent != null) {
            started = true;
            String slug = intent.getStringExtra("slug"), uri = intent.getStringExtra("uri");
            executor.execute(() -> export(slug, uri));
        }
        // Not sticky: if the process dies mid-export, the system does not restart it, and the
        // export has to be started again.
        return START_NOT_STICKY;
    }

    /**
     * A same-named entry is reused; if that entry is a file rather than a folder, or creation
     * fails, this throws instead of writing into the wrong place.
     */
    private DocumentFile directory(DocumentFile parent, String name) throws IOException {
        DocumentFile child = parent.findFile(name);
        if (child == null) child = parent.createDirectory(name);
        if (child == null || !child.isDirectory()) throw new IOException("לא ניתן ליצור תיקיית סדרה");
        return child;
    }

    /**
     * Reusing an existing document of the same name means a rerun writes into it rather than
     * creating a new one.
     */
    private DocumentFile document(DocumentFile parent, String name, String type) throws IOException {
        DocumentFile child = parent.findFile(name);
        if (child == null) child = parent.createFile(type, name);
        if (child == null || !child.isFile()) throw new IOException("לא ניתן ליצור קובץ בתיקייה");
        return child;
    }

    private void text(DocumentFile parent, String name, String value) throws Exception {
        // A type with no extension of its own, so the provider keeps the .nfo name as it is.
        DocumentFile file = document(parent, name, "application/octet-stream");
        // Mode "wt" truncates, so a shorter rewrite leaves no tail of the earlier content.
        try (OutputStream stream = getContentResolver().openOutputStream(file.getUri(), "wt")) {
            if (stream == null) throw new IOException("Cannot write metadata");
            stream.write(value.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * "&" is replaced first so the entities added by the later replacements are not escaped twice,
     * e.g. "a<b & c" becomes "a&lt;b &amp; c".
     */
    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /**
     * Works in order: resolve the drama and folders, write show metadata and poster, then each
     * episode; any exception ends the whole run, and its message becomes the result.
     */
    private void export(String slug, String treeUri) {
        PowerManager power = getSystemService(PowerManager.class);
        PowerManager.WakeLock lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "Meldefen:Export");
        // 6 * 60 * 60 * 1000 = 21,600,000 ms, so the CPU lock expires by itself after six hours
        // even if the release below is never reached.
        lock.acquire(6L * 60 * 60 * 1000);
        String result;
        try {
            Store store = Store.get(this);
            JSONObject drama = Catalog.get(this).drama(slug);
            DocumentFile tree = DocumentFile.fromTreeUri(this, Uri.parse(treeUri));
            if (tree == null || !tree.canWrite()) throw new IOException("אין הרשאת כתיבה לתיקייה שנבחרה");
            DocumentFile root = directory(tree, "TammarsDramas");
            DocumentFile show = directory(root, slug);
            DocumentFile season = directory(show, "Season 01");
            // Each value goes through xml, so a title like "A & B" keeps the file well formed;
            // optString yields an empty element when "english" or "description" is absent.
            text(show, "tvshow.nfo", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><tvshow><title>"
                    + xml(drama.getString("title")) + "</title><originaltitle>"
                    + xml(drama.optString("english")) + "</originaltitle><uniqueid type=\"meldefen\" default=\"true\">"
                    + xml(drama.getString("id")) + "</uniqueid><plot>"
                    + xml(drama.optString("description")) + "</plot></tvshow>");
            DocumentFile poster = document(show, "poster.jpg", "image/jpeg");
            // The poster comes from bundled assets, "www" plus the drama's image path, and is
            // decoded and re-encoded as JPEG at quality 90, so the file is JPEG whatever the
            // asset's format.
            try (InputStream asset = getAssets().open("www" + drama.getString("image"));
                 OutputStream stream = getContentResolver().openOutputStream(poster.getUri(), "wt")) {
                Bitmap bitmap = BitmapFactory.decodeStream(asset);
                if (stream == null || bitmap == null) throw new IOException("לא ניתן לייצא את תמונת הסדרה");
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream))
                    throw new IOException("Poster export failed");
                bitmap.recycle();
            }
            // Holds stored episodes of every drama; only this slug's episodes in state "complete"
            // are exported.
            JSONArray episodes = store.all();
            int copied = 0;
            for (int i = 0; i < episodes.length(); i++) {
                JSONObject episode = episodes.getJSONObject(i);
                if (!slug.equals(episode.getString("slug"))
                        || !episode.getString("state").equals("complete")) continue;
                // Checked only before each qualifying episode; a stop during a file is caught
                // inside copy.
                if (stopped) throw new InterruptedIOException("הייצוא נעצר. ניתן להפעיל אותו שוב.");
                int number = episode.getInt("episode");
                File source = store.file(slug, number, false);
                // An episode marked complete whose file is gone is skipped silently and not
                // counted.
                if (!source.exists()) continue;
                getSystemService(NotificationManager.class).notify(3, notification(
                        "מעתיק: " + drama.getString("title") + " · " + episode.getString("title"), true));
                DocumentFile target = document(season, source.getName(), "video/mp4");
                // A target of matching size is treated as already exported
                if (target.length() != source.length()) {
                    try (InputStream input = new FileInputStream(source);
                         OutputStream output = getContentResolver().openOutputStream(target.getUri(), "wt")) {
                        if (output == null) throw new IOException("לא ניתן לכתוב לתיקייה");
                        copy(input, output);
                    }
                }
                // Checked again after copying: a short write, such as one into a full folder,
                // leaves the lengths unequal, and the run fails instead of counting a partial
                // file.
                if (target.length() != source.length())
                    throw new IOException("העותק לא הושלם. בדקו מקום פנוי בתיקייה.");
                // The .nfo takes the video's name with ".mp4" swapped, and its uniqueid joins
                // drama id and number, e.g. id "abc" and episode 7 give "abc-7"; the season is
                // always 1.
                text(season, source.getName().replace(".mp4", ".nfo"),
                        "<?xml version=\"1.0\" encoding=\"UTF-8\"?><episodedetails><title>"
                                + xml(episode.getString("title")) + "</title><showtitle>"
                                + xml(drama.getString("title"))
                                + "</showtitle><season>1</season><episode>" + number
                                + "</episode><uniqueid type=\"meldefen\" default=\"true\">"
                                + xml(drama.getString("id")) + "-" + number
                                + "</uniqueid></episodedetails>");
                copied++;
            }
            result = "נשמרו " + copied + " פרקים בתיקייה שבחרתם. אפשר להוסיף אותה לספריית Kodi או Nova.";
        } catch (Exception error) {
            // This also covers the InterruptedIOException raised when a stop is requested, so a
            // stopped run reports its stop message.
            result = "הייצוא לא הושלם: " + error.getMessage();
        } finally {
            // The timed acquire may already have expired, and releasing a lock that is no longer
            // held throws, hence the check.
            if (lock.isHeld()) {
                lock.release();
            }
        }
        // Saved whether the run succeeded or failed, so the last outcome can be read back from
        // settings.
        Store.get(this).settings.edit().putString("exportStatus", result).apply();
        stopForeground(STOP_FOREGROUND_REMOVE);
        // The result uses id 4, not the foreground id 3 just removed, so it stays visible after
        // the service stops.
        getSystemService(NotificationManager.class).notify(4, notification(result, false));
        stopSelf();
    }

    /**
     * Uses a 1 MiB buffer; the stop flag and interrupt status are checked before each write, so a
     * stop takes effect within one buffer.
     */
    private void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024 * 1024];
        for (int size; (size = input.read(buffer)) != -1; ) {
            if (stopped || Thread.currentThread().isInterrupted())
                throw new InterruptedIOException("הייצוא נעצר");
            output.write(buffer, 0, size);
        }
        output.flush();
    }

    /**
     * The system calls this when the foreground service's time limit runs out; it signals the
     * worker and leaves the foreground at once, without waiting for the worker to finish.
     */
    @Override
    public void onTimeout(int id, int type) {
        stopped = true;
        executor.shutdownNow();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * Sends the same stop signal, so a still-running worker aborts at its next check instead of
     * continuing after the service is destroyed.
     */
    @Override public void onDestroy() { stopped = true; executor.shutdownNow(); super.onDestroy(); }
}
