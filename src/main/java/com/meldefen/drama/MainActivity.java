package com.meldefen.drama;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The start: a WebView of www/index.html whose script reads the app's state and calls the app
 * through one JavaScript interface, {@link Page}, named "app".
 */
public class MainActivity extends Activity {
    /** The account server; the signed-in address ends the path. */
    static final String ACCOUNTS = "https://accounts.example/sync/";
    private static final int REQUEST_FOLDER = 32;
    private final ExecutorService syncWorker = Executors.newSingleThreadExecutor();
    private Store store;
    private AppUpdate update;
    private WebView web;
    private String exportSlug = "";
    private volatile String tab = "", syncResult = "";

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        store = Store.get(this);
        if (state != null) exportSlug = state.getString("exportSlug", "");
        // The sign-in stand-in takes the address given as signed in; it is kept across starts.
        store.accounts.activate(store.settings.getString("account", "guest"));
        FrameLayout root = new FrameLayout(this);
        SystemBars.fit(getWindow(), root);
        web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        // The asset page is reachable without file access; nothing else on the device is.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        web.addJavascriptInterface(new Page(), "app");
        root.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        web.loadUrl("file:///android_asset/www/index.html");
        update = new AppUpdate(this);
        openTab(getIntent());
        // Queued rows stay queued across a restart, waiting for the worker.
        if (store.next() != null) startForegroundService(new Intent(this, DownloadService.class));
        sync();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openTab(intent);
    }

    private void openTab(Intent intent) {
        String named = intent.getStringExtra("tab");
        if (named != null) tab = named;
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == AppUpdate.REQUEST_UNKNOWN) update.permissionReturned();
        if (request == REQUEST_FOLDER && result == RESULT_OK && data != null && data.getData() != null) {
            getContentResolver().takePersistableUriPermission(data.getData(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startForegroundService(new Intent(this, ExportService.class).putExtra("slug", exportSlug)
                .putExtra("uri", data.getData().toString()));
        }
    }

    @Override public void onSaveInstanceState(Bundle state) {
        state.putString("exportSlug", exportSlug);
        super.onSaveInstanceState(state);
    }

    @Override protected void onDestroy() {
        update.close();
        syncWorker.shutdownNow();
        web.destroy();
        super.onDestroy();
    }

    /**
     * Sends the signed-in account's changes and takes the server's copy back, on a worker thread:
     * batch, post, acknowledge what was sent, merge the reply.
     */
    private void sync() {
        String owner = store.accounts.owner();
        if (owner.equals("guest")) return;
        syncWorker.execute(() -> {
            try {
                JSONObject sent = store.accounts.batch(owner);
                HttpURLConnection connection = MediaResolver.connection(ACCOUNTS + URLEncoder.encode(owner, "UTF-8"));
                try {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(sent.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + connection.getResponseCode());
                    JSONObject reply = new JSONObject(new String(
                        MediaResolver.bounded(connection.getInputStream(), 20_971_520), StandardCharsets.UTF_8));
                    store.accounts.acknowledge(owner, sent);
                    store.accounts.merge(owner, reply);
                    syncResult = "סונכרן: " + (sent.getJSONArray("history").length() + sent.getJSONArray("saved").length()) + " שינויים נשלחו";
                } finally {
                    connection.disconnect();
                }
            } catch (Exception error) {
                syncResult = "הסנכרון נכשל: " + error.getMessage();
            }
        });
    }

    /** What the page calls; each call runs on the UI thread and hands on to the app's classes. */
    final class Page {
        @JavascriptInterface public String state() throws Exception {
            AccountState accounts = store.accounts;
            LanShareService lan = LanShareService.current;
            NearbyShareService nearby = NearbyShareService.current();
            JSONObject out = new JSONObject().put("store", store.snapshot())
                .put("catalog", Catalog.get(MainActivity.this).dramas).put("update", update.snapshot())
                .put("lan", lan == null ? new JSONObject().put("state", "off") : lan.snapshot())
                .put("nearby", nearby == null ? new JSONObject().put("state", "off")
                    .put("remembered", PeerIdentity.remembered(MainActivity.this)) : nearby.snapshot())
                .put("account", new JSONObject().put("owner", accounts.owner()).put("pending", accounts.pendingCount())
                    .put("guest", accounts.guestCount()).put("sync", syncResult))
                .put("tab", tab);
            tab = "";
            return out.toString();
        }

        @JavascriptInterface public void play(String slug, int episode, String how) {
            runOnUiThread(() -> startActivity(new Intent(MainActivity.this, PlayerActivity.class)
                .putExtra("slug", slug).putExtra("episode", episode).putExtra("online", how.equals("online"))
                .putExtra("lan", how.equals("lan")).putExtra("nearby", how.equals("nearby"))));
        }

        @JavascriptInterface public void save(String slug) { store.accounts.saveTitle(slug); }

        @JavascriptInterface public void setting(String name, boolean value) {
            if (name.equals("autonext") || name.equals("wifiOnly")) store.settings.edit().putBoolean(name, value).apply();
        }

        @JavascriptInterface public void export(String slug) {
            runOnUiThread(() -> {
                exportSlug = slug;
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_FOLDER);
            });
        }

        @JavascriptInterface public void update(String action) {
            runOnUiThread(() -> {
                switch (action) {
                    case "check" -> update.check();
                    case "download" -> update.download();
                    case "install" -> update.install();
                    default -> { }
                }
            });
        }

        @JavascriptInterface public String download(String slug, int episode) {
            try {
                store.enqueue(slug, Catalog.get(MainActivity.this).episode(slug, episode));
                runOnUiThread(() -> startForegroundService(new Intent(MainActivity.this, DownloadService.class)));
                return "";
            } catch (Exception error) {
                return error.getMessage();
            }
        }

        @JavascriptInterface public void pauseAll() { store.pauseAll("הושהה"); }

        @JavascriptInterface public void resumeAll() {
            store.resumeAll();
            runOnUiThread(() -> startForegroundService(new Intent(MainActivity.this, DownloadService.class)));
        }

        /** Returns the store's message when it refuses, or "". */
        @JavascriptInterface public String remove(String key) {
            try {
                store.remove(key);
                return "";
            } catch (Exception error) {
                return error.getMessage();
            }
        }

        /** Opens a downloaded episode in another player, through the FileProvider. */
        @JavascriptInterface public void open(String key) {
            runOnUiThread(() -> {
                try {
                    JSONObject row = store.get(key);
                    Uri uri = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".files",
                        store.file(row.getString("slug"), row.getInt("episode"), false));
                    startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/*")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                } catch (ActivityNotFoundException missing) {
                    Toast.makeText(MainActivity.this, "לא נמצא נגן אחר במכשיר", Toast.LENGTH_LONG).show();
                } catch (Exception error) {
                    Toast.makeText(MainActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }

        @JavascriptInterface public void lan(String action, String argument) {
            runOnUiThread(() -> {
                LanShareService lan = LanShareService.current;
                if (action.equals("start")) startForegroundService(new Intent(MainActivity.this, LanShareService.class));
                else if (action.equals("stop")) startService(new Intent(MainActivity.this, LanShareService.class).setAction("stop"));
                else if (lan != null) switch (action) {
                    case "choose" -> lan.choose(argument);
                    case "approve" -> lan.approve(argument);
                    case "manual" -> lan.manual(argument);
                    case "copy" -> lan.copy(argument);
                    case "pauseCopy" -> lan.pauseCopy();
                    case "retryCopy" -> lan.retryCopy();
                    case "usb" -> lan.usb();
                    case "forget" -> lan.forget();
                    default -> { }
                }
            });
        }

        @JavascriptInterface public void nearby(String action, String argument) {
            runOnUiThread(() -> {
                NearbyShareService nearby = NearbyShareService.current();
                if (action.equals("start")) startForegroundService(new Intent(MainActivity.this, NearbyShareService.class));
                else if (action.equals("stop")) startService(new Intent(MainActivity.this, NearbyShareService.class).setAction("stop"));
                else if (nearby != null) switch (action) {
                    case "connect" -> nearby.connect(argument);
                    case "approve" -> nearby.approve(argument);
                    case "copy" -> nearby.copy(argument);
                    case "pause" -> nearby.pauseCopy();
                    case "forget" -> nearby.forget();
                    default -> { }
                }
            });
        }

        @JavascriptInterface public void signIn(String email) {
            if (!email.trim().matches("[^@\\s]+@[^@\\s]+")) return;
            store.settings.edit().putString("account", email.trim()).apply();
            store.accounts.activate(email.trim());
            sync();
        }

        @JavascriptInterface public void signOut() {
            store.settings.edit().remove("account").apply();
            store.accounts.activate("guest");
            syncResult = "";
        }

        @JavascriptInterface public void importGuest() throws Exception {
            store.accounts.importGuest();
            sync();
        }

        @JavascriptInterface public void sync() { MainActivity.this.sync(); }
    }
}
