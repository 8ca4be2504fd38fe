package com.meldefen.drama;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowLooper;
import standin.WebHosts;

import org.robolectric.RuntimeEnvironment;

/** Shared steps of the tests: a clean app state, a downloaded episode, view lookups. */
final class Fixtures {
    static final Path MEDIA = Path.of("stubs/web/media");

    /** Singletons outlive a test inside one sandbox while each test gets fresh data folders. */
    static void fresh() throws Exception {
        for (Class<?> type : new Class<?>[]{Store.class, Catalog.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        LanShareService.current = null;
        // FileProvider keeps each authority's roots, which name the last test's folders.
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    private static WebHosts web;

    /** The web stand-in, started once per sandbox, with its settings in force and no faults set. */
    static WebHosts web() throws Exception {
        if (web == null) {
            web = new WebHosts(MEDIA, Path.of("target/standin"), 0);
            web.settings().forEach(System::setProperty);
        }
        web.down.clear();
        web.megaQuota.set(Long.MAX_VALUE);
        web.requests.clear();
        web.update = null;
        return web;
    }

    /** Runs the main looper in small steps until the condition holds, for at most 20 s. */
    static void until(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; !condition.call(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /** The page's interface object, as the WebView holds it. */
    static MainActivity.Page page(MainActivity activity) {
        return (MainActivity.Page) org.robolectric.Shadows.shadowOf(find(activity.getWindow().getDecorView(), android.webkit.WebView.class))
            .getJavascriptInterface("app");
    }

    static Store store() { return Store.get(RuntimeEnvironment.getApplication()); }

    /** An episode saved for offline use the way a finished download leaves it. */
    static File downloaded(String slug, int episode, String media) throws Exception {
        return downloaded(store(), slug, episode, media);
    }

    static File downloaded(Store store, String slug, int episode, String media) throws Exception {
        store.enqueue(slug, Catalog.get(RuntimeEnvironment.getApplication()).episode(slug, episode));
        File file = store.file(slug, episode, false);
        Files.copy(MEDIA.resolve(media), file.toPath());
        store.progress(Store.key(slug, episode), file.length(), file.length(), 0);
        store.state(Store.key(slug, episode), "complete", "");
        return file;
    }

    /** Another device's library in this process: its own folders, database and settings. */
    static SharedLibrary library(String device, String slug, int episode, String media) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), device);
        dir.mkdirs();
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override public Context getApplicationContext() { return this; }
            @Override public File getFilesDir() { return dir; }
            @Override public File getExternalFilesDir(String type) { return new File(dir, type); }
            @Override public File getDatabasePath(String name) { return new File(dir, name); }
            @Override public SharedPreferences getSharedPreferences(String name, int mode) {
                return super.getSharedPreferences(device + "-" + name, mode);
            }
        };
        fresh();
        downloaded(Store.get(context), slug, episode, media);
        SharedLibrary library = new SharedLibrary(context);
        fresh();
        return library;
    }

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        if (root instanceof TextView text) out.add(text.getText().toString());
        if (root instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(texts(group.getChildAt(i)));
        return out;
    }

    private Fixtures() { }
}
