package com.meldefen.drama;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Takes Store's download queue one row at a time: resolves the row's source, appends chunks to its
 * partial file, verifies the whole file and moves it into the library. A failing source gives way
 * to the episode's next downloadable one.
 */
public class DownloadService extends Service {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override public IBinder onBind(Intent intent) { return null; }

    private Notification notification(String text) {
        return new Notification.Builder(this, "downloads").setSmallIcon(R.drawable.ic_download)
                .setContentTitle("Meldefen's Dramas · הורדות").setContentText(text)
                .setOnlyAlertOnce(true).setOngoing(true).build();
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                "downloads", "הורדות לצפייה ללא אינטרנט", NotificationManager.IMPORTANCE_LOW));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(2, notification("מוריד פרקים לצפייה ללא אינטרנט…"),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(2, notification("מוריד פרקים לצפייה ללא אינטרנט…"));
        // Each start drains the queue once more, so a row queued while the last drain ended is
        // still taken; stopSelf(id) stops only after the newest start's drain.
        worker.execute(() -> {
            drain();
            stopSelf(id);
        });
        return START_NOT_STICKY;
    }

    private boolean wifi() {
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        NetworkCapabilities network = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        return network != null && network.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    private void drain() {
        Store store = Store.get(this);
        for (JSONObject row; (row = store.next()) != null; ) {
            if (store.settings.getBoolean("wifiOnly", true) && !wifi()) {
                store.pauseAll("ממתין לרשת Wi-Fi. אפשר לאפשר הורדה בכל רשת בהגדרות.");
                return;
            }
            download(store, row);
        }
    }

    private void download(Store store, JSONObject row) {
        String key = row.optString("key");
        try {
            String slug = row.getString("slug");
            int episode = row.getInt("episode"), source = row.getInt("source");
            JSONArray sources = Catalog.get(this).episode(slug, episode).getJSONArray("sources");
            while (true) {
                try {
                    fetch(store, key, slug, episode, source, sources.getJSONObject(source));
                    return;
                } catch (MediaResolver.QuotaException quota) {
                    // The quota renews, so the row waits paused instead of failing.
                    store.state(key, "paused", quota.getMessage());
                    return;
                } catch (Exception failed) {
                    if (!store.active(key)) return;
                    int next = source + 1;
                    while (next < sources.length() && !Catalog.downloadable(sources.getJSONObject(next))) next++;
                    if (next >= sources.length()) throw failed;
                    source = next;
                    store.progress(key, 0, 0, source);
                }
            }
        } catch (Exception error) {
            if (store.active(key)) store.state(key, "error", error.getMessage() == null ? "ההורדה נכשלה" : error.getMessage());
        }
    }

    /** Returns quietly as soon as the row stops being active (paused, or removed from the page). */
    private void fetch(Store store, String key, String slug, int episode, int source, JSONObject link) throws Exception {
        store.state(key, "resolving", "");
        MediaResolver resolver = new MediaResolver();
        MediaResolver.Media media = resolver.resolve(link);
        if (!store.active(key)) return;
        store.state(key, "downloading", "");
        File partial = store.partialFile(slug, episode, source);
        // Chunks go on from the partial file's length; MEGA decrypts from 16-byte boundaries only.
        long done = partial.length() > media.size() ? 0 : partial.length() / 16 * 16;
        try (RandomAccessFile output = new RandomAccessFile(partial, "rw")) {
            output.setLength(done);
            store.progress(key, done, media.size(), source);
            while (done < media.size()) {
                if (!store.active(key)) return;
                byte[] chunk = resolver.chunk(media, done);
                output.seek(done);
                output.write(chunk);
                done += chunk.length;
                store.progress(key, done, media.size(), source);
            }
        }
        if (!store.active(key)) return;
        store.state(key, "verifying", "");
        if (media.key() != null ? !MegaCrypto.verify(partial, media.key()) : partial.length() != media.size()) {
            // A bad file is dropped, so the next attempt downloads it anew.
            partial.delete();
            throw new IOException("הקובץ שהורד אינו תקין");
        }
        if (!store.active(key)) return;
        if (!partial.renameTo(store.file(slug, episode, false))) throw new IOException("לא ניתן לשמור את הפרק");
        store.state(key, "complete", "");
    }

    @Override public void onDestroy() { worker.shutdownNow(); super.onDestroy(); }
}
