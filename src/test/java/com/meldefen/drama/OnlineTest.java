package com.meldefen.drama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.WebHosts;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
    private WebHosts web;

    @Before public void start() throws Exception {
        Fixtures.fresh();
        web = Fixtures.web();
    }

    private PlayerActivity watch(String slug, int episode) {
        return Robolectric.buildActivity(PlayerActivity.class, new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
            .putExtra("slug", slug).putExtra("episode", episode).putExtra("online", true)).setup().get();
    }

    /** Watches online until the history says the episode was seen to its end. */
    private void watchToTheEnd(String slug, int episode) throws Exception {
        watch(slug, episode);
        String key = Store.key(slug, episode);
        // Completion alone isn't enough: the duration must be 1000 and the saved position must
        // equal it, so the position kept is the end.
        Fixtures.until(() -> Fixtures.store().watch(key).optBoolean("completed"));
        JSONObject seen = Fixtures.store().watch(key);
        assertEquals(1000, seen.getLong("duration"));
        assertEquals(seen.getLong("duration"), seen.getLong("position"));
    }

    /**
     * Matches a prefix of the recorded "host path" string, e.g. "cdn.example /media/" matches any
     * file under that path on that host.
     */
    private boolean requested(String start) { return web.requests.stream().anyMatch(request -> request.startsWith(start)); }

    @Test public void playsADirectEpisodeToItsEndAndKeepsThePosition() throws Exception {
        watchToTheEnd("hidden-garden", 1);
        // The request list is the failure message, so a miss shows what was fetched instead.
        assertTrue(web.requests.toString(), requested("cdn.example /media/garden-1.wav"));
    }

    @Test public void playsAnOkEpisodeThroughItsEmbedPage() throws Exception {
        watchToTheEnd("hidden-garden", 2);
        // Both the embed page and the video on the CDN host it leads to must be fetched.
        assertTrue(web.requests.toString(), requested("ok.ru /videoembed/5120470332") && requested("vd.okcdn.ru /video/5120470332"));
    }

    @Test public void aRefusedSourceFallsToTheMegaFileLink() throws Exception {
        // With cdn.example refused, playing to the end proves the MEGA file link was used; both
        // requests must appear.
        web.down.add("cdn.example");
        watchToTheEnd("moon-letters", 1);
        assertTrue(web.requests.toString(), requested("cdn.example /media/moon-1.wav") && requested("gfs.userstorage.mega.co.nz /dl/Mn4Rt7Ws/0-"));
    }

    @Test public void streamsAndDecryptsAMegaFolderMember() throws Exception {
        watchToTheEnd("salt-harbor", 2);
        assertTrue(web.requests.toString(), requested("gfs.userstorage.mega.co.nz /dl/Fq7KzB2a.Hb8Qp2Lc/"));
    }

    @Test public void withNoPlayableSourceTheSourcePlayersAreOffered() throws Exception {
        PlayerActivity activity = watch("salt-harbor", 1);
        // Waits for the chooser dialog and picks its first item.
        Fixtures.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent chosen = shadowOf(activity).getNextStartedActivity();
        assertEquals(SourcePlayerActivity.class.getName(), chosen.getComponent().getClassName());
        SourcePlayerActivity source = Robolectric.buildActivity(SourcePlayerActivity.class, chosen).setup().get();
        WebView page = Fixtures.find(source.getWindow().getDecorView(), WebView.class);
        // The chosen source player loads the Dailymotion embed URL in its WebView.
        assertEquals("https://www.dailymotion.com/embed/video/x8salt1", shadowOf(page).getLastLoadedUrl());
    }
}
