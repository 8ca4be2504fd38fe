/*
 * Loads the bundled drama catalog once from the app's assets as a JSON array, reading at most 6
 * MiB, and indexes each entry by its slug. get() builds the single shared instance lazily, and
 * drama() and episode() look up entries, throwing IOException for unknown slugs or ids. The static
 * helpers pick the first source of an episode whose provider or URL marks it as downloadable.
 */
package com.meldefen.drama;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Catalog {
    private static Catalog instance;
    public final JSONArray dramas;
    /**
     * If two entries share a slug, the later one replaces the earlier one in this index.
     */
    private final Map<String, JSONObject> bySlug = new HashMap<>();

    private Catalog(Context context) throws Exception {
        try (InputStream input = context.getAssets().open("www/catalog.json")) {
            dramas = new JSONArray(new String(
                MediaResolver.bounded(input, 6 * 1024 * 1024),
                StandardCharsets.UTF_8));
        }
        for (int index = 0; index < dramas.length(); index++) {
            JSONObject drama = dramas.getJSONObject(index);
            bySlug.put(drama.getString("slug"), drama);
        }
    }

    public static synchronized Catalog get(Context context) {
        if (instance == null) {
            try {
                // The application context is used so the shared instance does not keep a reference
                // to the caller's context.
                instance = new Catalog(context.getApplicationContext());
            } catch (Exception error) {
                // A failed load leaves instance null, so the next call tries again.
                throw new IllegalStateException("Catalog unavailable", error);
            }
        }
        return instance;
    }

    public JSONObject drama(String slug) throws Exception {
        JSONObject drama = bySlug.get(slug);
        if (drama == null) throw new IOException("Unknown drama");
        return drama;
    }

    public JSONObject episode(String slug, int episodeId) throws Exception {
        JSONArray episodes = drama(slug).getJSONArray("episodes");
        for (int index = 0; index < episodes.length(); index++) {
            // Linear scan that returns the first episode whose id matches.
            if (episodes.getJSONObject(index).getInt("id") == episodeId) {
                return episodes.getJSONObject(index);
            }
        }
        throw new IOException("Unknown episode");
    }

    public static boolean downloadable(JSONObject source) {
        String provider = source.optString("provider");
        return provider.equals("mega")
            || provider.equals("direct")
            || provider.equals("ok")
            || source.optString("url").matches("https://(?:disk\\.yandex\\.(?:com|ru)|yadi\\.sk)/.+");
    }

    public static int sourceIndex(JSONObject episode) throws Exception {
        JSONArray sources = episode.getJSONArray("sources");
        for (int index = 0; index < sources.length(); index++) {
            if (downloadable(sources.getJSONObject(index))) return index;
        }
        // Returns -1 when no source qualifies, including when the sources array is empty.
        return -1;
    }
}
