/*
 * Keeps each account's watch progress and saved-title flags in one JSON object stored under the
 * "accountProfiles" preference, with "guest" as the owner until activate picks another email.
 * Every profile holds "history" and "saved" maps plus "dirtyHistory" and "dirtySaved" maps that
 * record which keys changed locally and the stamp they had then. Local edits raise a per-key
 * "updated" stamp and mark the key dirty; batch builds an upload from the dirty keys, acknowledge
 * clears the marks whose stamps still match what was sent, and merge takes in remote entries that
 * are not older. Every change writes the whole object back through persist.
 */
package com.meldefen.drama;

import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccountState {
    private final SharedPreferences prefs;
    /**
     * Maps account email to its profile; owner is the email that history, saved, saveTitle,
     * pendingCount and importGuest work on.
     */
    private JSONObject profiles;
    private String owner = "guest";

    public AccountState(SharedPreferences prefs) {
        this.prefs = prefs;
        try {
            // Stored text that cannot be parsed falls back to an empty map instead of failing
            // construction.
            profiles = new JSONObject(prefs.getString("accountProfiles", "{}"));
        } catch (Exception ex) {
            profiles = new JSONObject();
        }
        // Runs only while no guest profile is stored, so it happens once: persist below stores the
        // guest profile and later constructions skip this block.
        if (!profiles.has("guest")) {
            // Move legacy "watch:" preference entries into the guest profile's history.
            JSONObject guest = profile("guest");
            JSONObject history = guest.optJSONObject("history");
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                if (entry.getKey().startsWith("watch:")) {
                    try {
                        // A key such as "watch:X" becomes history key "X" by dropping the
                        // six-character prefix; values that are not JSON object text are skipped.
                        // These entries are not added to dirtyHistory, so batch does not send
                        // them.
                        history.put(entry.getKey().substring(6), new JSONObject(entry.getValue().toString()));
                    } catch (Exception ex) {
                    }
                }
            }
            persist();
        }
    }

    /**
     * Creates and registers an empty profile on first use, so callers can rely on all four maps
     * being present; the new profile is only stored by a later persist.
     */
    private JSONObject profile(String email) {
        JSONObject found = profiles.optJSONObject(email);
        if (found == null) {
            try {
                found = new JSONObject()
                        .put("history", new JSONObject())
                        .put("saved", new JSONObject())
                        .put("dirtyHistory", new JSONObject())
                        .put("dirtySaved", new JSONObject());
                profiles.put(email, found);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }
        return found;
    }

    private void persist() {
        // commit writes synchronously and reports failure; on false the exception is thrown but
        // the in-memory changes stay in place.
        if (!prefs.edit().putString("accountProfiles", profiles.toString()).commit()) {
            throw new IllegalStateException("לא ניתן לשמור היסטוריה במכשיר");
        }
    }

    /**
     * Copies by serializing and parsing again, so callers get a separate object and cannot change
     * the stored maps.
     */
    private static JSONObject cloneJson(JSONObject source) {
        try {
            return new JSONObject(source.toString());
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    public synchronized String owner() {
        return owner;
    }

    /**
     * Only the profile is stored, not owner, so a new AccountState starts as guest again.
     */
    public synchronized void activate(String email) {
        owner = email;
        profile(email);
        persist();
    }

    public synchronized JSONObject history() {
        return cloneJson(profile(owner).optJSONObject("history"));
    }

    public synchronized JSONObject saved() {
        return cloneJson(profile(owner).optJSONObject("saved"));
    }

    /**
     * Reads any account, not only the owner; a missing entry gives an empty object.
     */
    public synchronized JSONObject watch(String email, String key) {
        JSONObject value = profile(email).optJSONObject("history").optJSONObject(key);
        return value == null ? new JSONObject() : cloneJson(value);
    }

    public synchronized void watch(String email, String key, long position, long duration, boolean completed) {
        // Drops calls with a negative position, a duration of zero or less, or a duration over
        // 86,400,000 ms (24 hours); a position past the duration is clamped to it.
        if (position < 0 || duration <= 0 || duration > 86_400_000L) return;
        try {
            JSONObject account = profile(email);
            JSONObject old = account.getJSONObject("history").optJSONObject(key);
            // Keeps each key's stamp strictly rising: with an old stamp of 5000 and a clock
            // reading 4000 the new stamp is 5001, so acknowledge can tell successive edits apart.
            long updated = Math.max(System.currentTimeMillis(), old == null ? 0 : old.optLong("updated") + 1);
            account.getJSONObject("history").put(key, new JSONObject()
                    .put("position", Math.min(position, duration))
                    .put("duration", duration)
                    .put("completed", completed)
                    .put("updated", updated));
            account.getJSONObject("dirtyHistory").put(key, updated);
            persist();
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public synchronized void saveTitle(String slug) {
        try {
            JSONObject account = profile(owner);
            JSONObject library = account.getJSONObject("saved");
            JSONObject old = library.optJSONObject(slug);
            long updated = Math.max(System.currentTimeMillis(), old == null ? 0 : old.optLong("updated") + 1);
            library.put(slug, new JSONObject()
                    .put("saved", old == null || !old.optBoolean("saved"))
                    .put("updated", updated));
            account.getJSONObject("dirtySaved").put(slug, updated);
            persist();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    public synchronized int pendingCount() {
        JSONObject account = profile(owner);
        return account.optJSONObject("dirtyHistory").length()
                + account.optJSONObject("dirtySaved").length();
    }

    /**
     * Counts every guest entry, dirty or not.
     */
    public synchronized int guestCount() {
        JSONObject guest = profile("guest");
        return guest.optJSONObject("history").length() + guest.optJSONObject("saved").length();
    }

    public synchronized JSONObject batch(String email) throws Exception {
        JSONObject account = profile(email);
        JSONArray history = new JSONArray();
        JSONArray saved = new JSONArray();
        Iterator<String> historyKeys = account.getJSONObject("dirtyHistory").keys();
        // At most 100 items in total, history first and saved filling what is left: 80 dirty
        // history keys and 50 dirty saved keys give 80 and 20. Dirty keys beyond the cap stay
        // marked for a later batch.
        while (historyKeys.hasNext() && history.length() < 100) {
            String key = historyKeys.next();
            // getJSONObject throws if a dirty key has no history entry.
            JSONObject value = account.getJSONObject("history").getJSONObject(key);
            // History keys have the form "slug:episode"; a key with no colon after its first
            // character is skipped, is not counted and stays dirty. A non-numeric episode part
            // makes parseInt throw.
            int separator = key.lastIndexOf(':');
            if (separator <= 0) {
                continue;
            }
            // Milliseconds become seconds here: a position of 90500 is sent as 90.5.
            history.put(new JSONObject()
                    .put("dramaSlug", key.substring(0, separator))
                    .put("episodeId", Integer.parseInt(key.substring(separator + 1)))
                    .put("time", value.optLong("position") / 1000.0)
                    .put("duration", value.optLong("duration") / 1000.0)
                    .put("completed", value.optBoolean("completed"))
                    .put("updated", value.optLong("updated")));
        }
        Iterator<String> savedKeys = account.getJSONObject("dirtySaved").keys();
        while (savedKeys.hasNext() && history.length() + saved.length() < 100) {
            String slug = savedKeys.next();
            JSONObject value = account.getJSONObject("saved").getJSONObject(slug);
            saved.put(new JSONObject()
                    .put("dramaSlug", slug)
                    .put("saved", value.optBoolean("saved"))
                    .put("updated", value.optLong("updated")));
        }
        return new JSONObject().put("history", history).put("saved", saved);
    }

    /**
     * Builds keys the same way batch does and clears a dirty mark only when the local stamp still
     * equals the sent one, so an edit made after batch keeps a higher stamp and stays dirty for
     * the next upload.
     */
    public synchronized void acknowledge(String email, JSONObject sent) throws Exception {
        JSONObject account = profile(email);
        for (String group : new String[]{"history", "saved"}) {
            JSONArray values = sent.getJSONArray(group);
            String dirtyName = group.equals("history") ? "dirtyHistory" : "dirtySaved";
            for (int i = 0; i < values.length(); i++) {
                JSONObject item = values.getJSONObject(i);
                String key = item.getString("dramaSlug") + (group.equals("history") ? ":" + item.getInt("episodeId") : "");
                JSONObject current = account.getJSONObject(group).optJSONObject(key);
                if (current != null && current.optLong("updated") == item.getLong("updated")) {
                    account.getJSONObject(dirtyName).remove(key);
                }
            }
        }
        persist();
    }

    public synchronized void merge(String email, JSONObject remote) throws Exception {
        JSONObject account = profile(email);
        for (String group : new String[]{"history", "saved"}) {
            JSONArray values = remote.getJSONArray(group);
            for (int i = 0; i < values.length(); i++) {
                JSONObject item = values.getJSONObject(i);
                String key = item.getString("dramaSlug") + (group.equals("history") ? ":" + item.getInt("episodeId") : "");
                JSONObject current = account.getJSONObject(group).optJSONObject(key);
                // A remote entry wins when there is no local entry or its stamp is equal to or
                // newer than the local one.
                if (current != null && item.getLong("updated") < current.optLong("updated")) {
                    continue;
                }
                JSONObject value = new JSONObject().put("updated", item.getLong("updated"));
                if (group.equals("history")) {
                    // Seconds go back to milliseconds with rounding: 90.5 becomes 90500.
                    value.put("position", Math.round(item.getDouble("time") * 1000))
                            .put("duration", Math.round(item.getDouble("duration") * 1000))
                            .put("completed", item.getBoolean("completed"));
                } else {
                    value.put("saved", item.getBoolean("saved"));
                }
                account.getJSONObject(group).put(key, value);
            }
        }
        persist();
    }

    /**
     * Copies guest entries that the owner lacks or holds with an older stamp, marking each dirty
     * with the guest stamp; the guest profile is left as it was.
     */
    public synchronized void importGuest() throws Exception {
        if (owner.equals("guest")) {
            return;
        }
        JSONObject guest = profile("guest");
        JSONObject account = profile(owner);
        for (String group : new String[]{"history", "saved"}) {
            Iterator<String> keys = guest.getJSONObject(group).keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject value = guest.getJSONObject(group).getJSONObject(key);
                JSONObject current = account.getJSONObject(group).optJSONObject(key);
                if (current == null || value.optLong("updated") > current.optLong("updated")) {
                    account.getJSONObject(group).put(key, cloneJson(value));
                    account.getJSONObject(group.equals("history") ? "dirtyHistory" : "dirtySaved").put(key, value.optLong("updated"));
                }
            }
        }
        persist();
    }
}
