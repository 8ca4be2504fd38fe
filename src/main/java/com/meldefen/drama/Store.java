/*
 * Keeps the offline-download queue in a one-table SQLite database and maps each episode to a file
 * path under a movies folder, shared through one process-wide instance from get. Rows are keyed by
 * slug and episode number and move through states such as queued, downloading, resolving,
 * verifying, paused, error and complete; next hands out the oldest queued row, and a downloader
 * reports back through state and progress. An in-memory set of keys marks episodes being copied
 * from a nearby device, and while a key is in it enqueue and remove refuse it and requeueing is
 * ignored. snapshot checks finished files against their recorded size and bundles the rows with
 * watch history, saved items and settings.
 */
package com.meldefen.drama;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Store extends SQLiteOpenHelper {
    /**
     * Created lazily under the class lock in get and reused for the life of the process.
     */
    private static Store instance;
    /**
     * The app-specific external movies folder, or a "Movies" folder under internal files when
     * external storage is unavailable.
     */
    public final File root;
    public final SharedPreferences settings;
    public final AccountState accounts;
    private final Context context;
    /**
     * Keys of episodes reserved for a copy from a nearby device; held only in memory and guarded
     * by the instance lock.
     */
    private final Set<String> peerCopies = new HashSet<>();

    public static synchronized Store get(Context c) {
        // The application context is passed so the singleton never holds an activity.
        if (instance == null) instance = new Store(c.getApplicationContext());
        return instance;
    }

    private Store(Context c) {
        // The version is 1 and onUpgrade does nothing, so a schema change needs both a version
        // bump and upgrade code.
        super(c, "meldefen-offline.db", null, 1);
        context = c.getApplicationContext();
        File external = c.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        root = external == null ? new File(c.getFilesDir(), "Movies") : external;
        root.mkdirs();
        settings = c.getSharedPreferences("meldefen", Context.MODE_PRIVATE);
        accounts = new AccountState(settings);
        // No worker survives a previous process, so rows left mid-transfer are reset to paused
        // before any caller gets the instance; queued rows stay queued.
        getWritableDatabase().execSQL("UPDATE downloads SET state='paused' WHERE state IN ('downloading','resolving','verifying')");
    }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE downloads (key TEXT PRIMARY KEY, slug TEXT NOT NULL, episode INTEGER NOT NULL, title TEXT NOT NULL, state TEXT NOT NULL, bytes INTEGER NOT NULL DEFAULT 0, total INTEGER NOT NULL DEFAULT 0, source INTEGER NOT NULL, error TEXT NOT NULL DEFAULT '', updated INTEGER NOT NULL)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
    /**
     * For example, slug "my-show" and episode 3 give "my-show:3"; rows, peer-copy reservations and
     * preference names all use this format.
     */
    public static String key(String slug, int episode) { return slug + ":" + episode; }

    /**
     * INTEGER columns become longs; every other type, NULL included, goes through getString.
     */
    private static JSONObject row(Cursor c) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i=0; i<c.getColumnCount(); i++)
            o.put(c.getColumnName(i), c.getType(i) == Cursor.FIELD_TYPE_INTEGER ? c.getLong(i) : c.getString(i));
        return o;
    }

    /**
     * Returns null when no row has the key; any failure is rethrown as IllegalStateException.
     */
    public synchronized JSONObject get(String key) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM downloads WHERE key=?", new String[]{key})) {
            return c.moveToFirst() ? row(c) : null;
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    public synchronized JSONArray all() {
        JSONArray out = new JSONArray();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM downloads ORDER BY updated DESC", null)) {
            while (c.moveToNext()) out.put(row(c));
            return out;
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * Queue order is oldest updated stamp first, and state refreshes that stamp, so a requeued row
     * goes to the back.
     */
    public synchronized JSONObject next() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM downloads WHERE state='queued' ORDER BY updated ASC LIMIT 1", null)) {
            return c.moveToFirst() ? row(c) : null;
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * The episode JSON needs an integer "id" and a "title". Returns without queueing when
     * Catalog.sourceIndex gives a negative index, and throws IOException while a peer copy holds
     * the key.
     */
    public synchronized void enqueue(String slug, JSONObject episode) throws Exception {
        int episodeNumber = episode.getInt("id");
        int sourceIndex = Catalog.sourceIndex(episode);
        if (sourceIndex < 0) return;
        String downloadKey = key(slug, episodeNumber);
        if (peerCopies.contains(downloadKey)) throw new IOException("הפרק מועתק כרגע ממכשיר קרוב");
        JSONObject current = get(downloadKey);
        if (current != null) {
            String state = current.getString("state");
            // A complete or in-flight row is left as is; a paused, error or any other row is
            // requeued with its error cleared, keeping its byte counts and source.
            if (state.equals("complete") || state.equals("downloading") || state.equals("verifying") || state.equals("resolving")) return;
            else { state(downloadKey, "queued", ""); return; }
        }
        ContentValues v = new ContentValues();
        v.put("key", downloadKey);
        v.put("slug", slug);
        v.put("episode", episodeNumber);
        v.put("title", episode.getString("title"));
        v.put("state", "queued");
        v.put("source", sourceIndex);
        v.put("updated", System.currentTimeMillis());
        // bytes, total and error take their column defaults 0, 0 and ''; the key cannot already
        // exist because get checked it under the same lock.
        getWritableDatabase().insertOrThrow("downloads", null, v);
    }

    public synchronized void state(String key, String state, String error) {
        // A request to requeue a peer-copied key is dropped silently; other states still apply.
        // Updating an absent key changes nothing.
        if (state.equals("queued") && peerCopies.contains(key)) return;
        ContentValues v = new ContentValues();
        v.put("state", state); v.put("error", error); v.put("updated", System.currentTimeMillis());
        getWritableDatabase().update("downloads", v, "key=?", new String[]{key});
    }

    /**
     * updated is not touched, so progress reports do not reorder the queue or the list.
     */
    public synchronized void progress(String key, long bytes, long total, int source) {
        ContentValues v = new ContentValues();
        v.put("bytes", bytes); v.put("total", total); v.put("source", source);
        getWritableDatabase().update("downloads", v, "key=?", new String[]{key});
    }

    /**
     * Leaves updated unchanged, so paused rows keep their previous order.
     */
    public synchronized void pauseAll(String reason) {
        ContentValues v = new ContentValues();
        v.put("state", "paused"); v.put("error", reason);
        getWritableDatabase().update("downloads", v, "state IN ('queued','downloading','resolving','verifying')", null);
    }

    public synchronized void resumeAll() {
        JSONArray rows = all();
        // Rows are walked newest first and each gets a fresh stamp through state, so rows last
        // updated at 200 and 100 are requeued in that order and the one at 200 is handed out first
        // by next; rows stamped in the same millisecond have no defined order.
        for (int i=0; i<rows.length(); i++) { JSONObject raw = rows.optJSONObject(i); if (raw != null && Set.of("paused","error").contains(raw.optString("state"))) state(raw.optString("key"), "queued", ""); }
    }

    /**
     * A missing row counts as inactive.
     */
    public boolean active(String key) { JSONObject raw = get(key); return raw != null && Set.of("queued","downloading","resolving","verifying").contains(raw.optString("state")); }

    /**
     * Example: slug "my-show", episode 3 gives root/my-show/Season 01/my-show S01E03.mp4, with
     * ".part" appended for a partial. Only letters, digits and hyphens are accepted in the slug,
     * episodes start at 1, the season folder is created as a side effect, and the canonical path
     * must lie inside root.
     */
    public File file(String slug, int episode, boolean partial) throws IOException {
        if (!slug.matches("[a-zA-Z0-9-]+") || episode < 1) throw new IOException("Invalid library path");
        File folder = new File(root, slug + "/Season 01");
        folder.mkdirs();
        File output = new File(folder, slug + String.format(Locale.ROOT, " S01E%02d.mp4", episode) + (partial ? ".part" : ""));
        if (!output.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) throw new IOException("Invalid file path");
        return output;
    }

    public synchronized File partialFile(String slug, int episode, int sourceIndex) throws IOException {
        File output = file(slug, episode, true);
        String legacy = "legacySource:" + key(slug, episode);
        // An existing ".part" file with no recorded source is tied once to the source of its row,
        // or to the requested source when no row exists; commit writes synchronously and a failed
        // write throws.
        if (output.exists() && !settings.contains(legacy)) {
            JSONObject raw = get(key(slug, episode));
            if (!settings.edit().putInt(legacy, raw == null ? sourceIndex : raw.optInt("source")).commit()) throw new IOException("לא ניתן לשמור את מקור ההורדה");
        }
        int legacySource = settings.getInt(legacy, -1);
        // With no ".part" file and no recorded source the value is -1, so every source gets a
        // suffixed name. Example: ".part" recorded for source 1, request for source 2 gives
        // "my-show S01E03.mp4.part.source-2", so each source has its own partial file.
        return legacySource == sourceIndex ? output : new File(output.getParentFile(), output.getName() + ".source-" + sourceIndex);
    }

    public synchronized void reservePeerCopy(String slug, int episode) throws Exception {
        String downloadKey = key(slug, episode);
        JSONObject current = get(downloadKey);
        // Paused and error rows may still be reserved; only pending or in-flight rows block.
        if (peerCopies.contains(downloadKey) || (current != null && Set.of("queued", "downloading", "resolving", "verifying").contains(current.optString("state")))) throw new IOException("הפרק כבר נמצא בהורדה. השהו אותה תחילה.");
        if (file(slug, episode, false).exists()) throw new IOException("הפרק כבר קיים במכשיר");
        peerCopies.add(downloadKey);
    }

    /**
     * Removing a key that is not reserved does nothing.
     */
    public synchronized void releasePeerCopy(String key) { peerCopies.remove(key); }

    public synchronized void finishPeerCopy(String slug, int episode, File partial, long expectedBytes) throws Exception {
        String key = key(slug, episode);
        File target = file(slug, episode, false);
        JSONObject episodeJson = Catalog.get(context).episode(slug, episode);
        // Requires the reservation, no final file yet, a partial exactly expectedBytes long, and
        // the partial in the target's folder so the rename stays in one directory. The reservation
        // stays in place; releasePeerCopy clears it.
        if (!peerCopies.contains(key) || target.exists() || partial.length() != expectedBytes || !partial.getCanonicalFile().getParentFile().equals(target.getCanonicalFile().getParentFile())) throw new IOException("לא ניתן לשמור את העותק");
        if (!partial.renameTo(target)) throw new IOException("לא ניתן לשמור את העותק");
        ContentValues v = new ContentValues();
        v.put("key", key);
        v.put("slug", slug);
        v.put("episode", episode);
        v.put("title", episodeJson.getString("title"));
        v.put("state", "complete");
        v.put("bytes", expectedBytes);
        v.put("total", expectedBytes);
        // A negative source index is stored as 0.
        v.put("source", Math.max(0, Catalog.sourceIndex(episodeJson)));
        v.put("error", "");
        v.put("updated", System.currentTimeMillis());
        try {
            // insertWithOnConflict replaces any existing row and returns -1 on failure; on failure
            // the file is renamed back to the partial so disk and library agree, and if that
            // rename fails a different IOException carries the original cause.
            if (getWritableDatabase().insertWithOnConflict("downloads", null, v, SQLiteDatabase.CONFLICT_REPLACE) < 0) throw new IOException("לא ניתן לעדכן את הספרייה");
        } catch (Exception error) {
            if (!target.renameTo(partial)) throw new IOException("העותק נשמר אך לא נרשם בספרייה", error);
            throw error;
        }
    }

    public synchronized void remove(String key) throws Exception {
        // Deletion is refused while a copy is reserved or the row is in flight; a missing row is a
        // no-op.
        if (peerCopies.contains(key)) throw new IOException("יש להשהות את ההעתקה תחילה");
        JSONObject raw = get(key); if (raw == null) return;
        String state = raw.getString("state");
        if (Set.of("downloading","resolving","verifying").contains(state)) throw new IOException("יש להשהות את ההורדה לפני המחיקה");
        // Partial and final files go first; the first failed delete stops the method and leaves
        // the row in place.
        for (boolean partial : new boolean[]{true,false}) { File output = file(raw.getString("slug"), raw.getInt("episode"), partial); if (output.exists() && !output.delete()) throw new IOException("לא ניתן למחוק את הקובץ"); }
        File partial = file(raw.getString("slug"), raw.getInt("episode"), true);
        // Pattern.quote keeps the dots and spaces literal, so only names like "my-show
        // S01E03.mp4.part.source-2" match.
        File[] sourceFiles = partial.getParentFile().listFiles((directory, name) -> name.matches(Pattern.quote(partial.getName()) + "\\.source-\\d+"));
        if (sourceFiles != null) for (File extra : sourceFiles) if (!extra.delete()) throw new IOException("לא ניתן למחוק את הקובץ");
        getWritableDatabase().delete("downloads", "key=?", new String[]{key});
    }

    /**
     * Watch progress is stored per current owner through AccountState.
     */
    public void watch(String key, long position, long duration, boolean completed) { accounts.watch(accounts.owner(), key, position, duration, completed); }
    public JSONObject watch(String key) { return accounts.watch(accounts.owner(), key); }

    /**
     * Not synchronized itself; each call it makes takes the lock separately.
     */
    public JSONObject snapshot() throws Exception {
        JSONArray downloads = all();
        for (int i=0; i<downloads.length(); i++) {
            JSONObject item = downloads.getJSONObject(i);
            if (!item.optString("state").equals("complete")) continue;
            File output = file(item.getString("slug"), item.getInt("episode"), false);
            // A missing file or one whose length differs from the recorded total turns the row to
            // error both in the database and in the returned JSON, so the caller sees the new
            // state without a second read.
            if (!output.exists() || output.length() != item.optLong("total")) {
                state(item.getString("key"), "error", "הקובץ המקומי חסר או השתנה. הורידו את הפרק שוב.");
                item.put("state", "error").put("error", "הקובץ המקומי חסר או השתנה. הורידו את הפרק שוב.");
            }
        }
        // free is the usable bytes on root's volume; wifiOnly and autonext default to true and
        // exportStatus to an empty string when never set.
        return new JSONObject().put("downloads", downloads).put("history", accounts.history())
            .put("saved", accounts.saved()).put("free", root.getUsableSpace())
            .put("wifiOnly", settings.getBoolean("wifiOnly", true))
            .put("autonext", settings.getBoolean("autonext", true))
            .put("exportStatus", settings.getString("exportStatus", ""));
    }
}
