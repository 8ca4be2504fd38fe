package com.meldefen.drama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity.Page app;

    @Before public void start() throws Exception {
        Fixtures.fresh();
        controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("tab", "nearby")).setup();
        app = Fixtures.page(controller.get());
    }

    @Test public void loadsThePageAndOpensTheNamedTab() throws Exception {
        WebView web = Fixtures.find(controller.get().getWindow().getDecorView(), WebView.class);
        assertEquals("file:///android_asset/www/index.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(controller.get().getAssets().open("www/index.html"));
        JSONObject state = new JSONObject(app.state());
        assertEquals("nearby", state.getString("tab"));
        assertEquals("", new JSONObject(app.state()).getString("tab"));
        assertEquals(3, state.getJSONArray("catalog").length());
        controller.newIntent(new Intent().putExtra("tab", "downloads"));
        assertEquals("downloads", new JSONObject(app.state()).getString("tab"));
    }

    @Test public void playStartsThePlayerWithTheExtras() {
        app.play("moon-letters", 2, "lan");
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("moon-letters", started.getStringExtra("slug"));
        assertEquals(2, started.getIntExtra("episode", 0));
        assertTrue(started.getBooleanExtra("lan", false));
        assertFalse(started.getBooleanExtra("online", true));
    }

    @Test public void saveTogglesTheSavedTitle() throws Exception {
        app.save("salt-harbor");
        assertTrue(new JSONObject(app.state()).getJSONObject("store").getJSONObject("saved").getJSONObject("salt-harbor").getBoolean("saved"));
        app.save("salt-harbor");
        assertFalse(new JSONObject(app.state()).getJSONObject("store").getJSONObject("saved").getJSONObject("salt-harbor").getBoolean("saved"));
    }

    @Test public void aDownloadOpensInAnotherPlayerAndARunningOneIsNotRemoved() throws Exception {
        Fixtures.downloaded("moon-letters", 1, "moon-1.wav");
        app.open("moon-letters:1");
        Intent viewer = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("com.meldefen.drama.files", viewer.getData().getAuthority());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Fixtures.store().state("moon-letters:1", "downloading", "");
        assertEquals("יש להשהות את ההורדה לפני המחיקה", app.remove("moon-letters:1"));
        app.pauseAll();
        assertEquals("", app.remove("moon-letters:1"));
        assertEquals(0, Fixtures.store().all().length());
    }

    @Test public void theFolderPickersResultStartsTheExport() {
        app.export("hidden-garden");
        ShadowActivity shadow = shadowOf(controller.get());
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        Uri folder = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMovies");
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(folder));
        Intent export = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ExportService.class.getName(), export.getComponent().getClassName());
        assertEquals("hidden-garden", export.getStringExtra("slug"));
        assertEquals(folder.toString(), export.getStringExtra("uri"));
    }
}
