/*
 * Robolectric tests for account sync. A guest's watch history is recorded through AccountState;
 * then a MainActivity page signs in, imports the guest data, saves a title and syncs. Pages built
 * after Fixtures.fresh show what persisted. The first test drives the page's JavaScript interface
 * and reads its JSON state. The second works on AccountState directly to see how batch and
 * acknowledge treat a change made between them.
 */
package com.meldefen.drama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    private static final String EMAIL = "dana@example.com";

    @Before public void start() throws Exception {
        // Clearing the Store and Catalog singletons makes each device rebuild them; web() clears
        // faults and recorded requests on the shared host.
        Fixtures.fresh();
        Fixtures.web();
    }

    /**
     * Parses the page's state string on every call, so each assertion sees current values rather
     * than an earlier snapshot.
     */
    private static JSONObject state(MainActivity.Page app) throws Exception { return new JSONObject(app.state()); }

    /**
     * Building and setting up a new MainActivity acts as opening the app on a device; the page
     * object is taken from its WebView.
     */
    private static MainActivity.Page device() { return Fixtures.page(Robolectric.buildActivity(MainActivity.class).setup().get()); }

    @Test public void anAccountCarriesHistoryAndSavedTitlesToAnotherDevice() throws Exception {
        AccountState accounts = Fixtures.store().accounts;
        // Guest progress of 5 s into 60 s is recorded before any sign-in, so the page reports one
        // guest entry available to import.
        accounts.watch("guest", "hidden-garden:1", 5_000, 60_000, false);
        MainActivity.Page app = device();
        app.signIn(EMAIL);
        assertEquals(EMAIL, state(app).getJSONObject("account").getString("owner"));
        assertEquals(1, state(app).getJSONObject("account").getInt("guest"));
        app.importGuest();
        app.save("moon-letters");
        // Progress is written under the account rather than the guest, so it should travel only
        // with the account.
        accounts.watch(EMAIL, "moon-letters:1", 30_000, 60_000, false);
        app.sync();
        // Waits until no changes remain pending; restarting before then would test unsent data.
        Fixtures.until(() -> state(app).getJSONObject("account").getInt("pending") == 0);
        // Clearing the singletons acts as a process restart; the sign-in must survive it.
        Fixtures.fresh();
        MainActivity.Page restarted = device();
        assertEquals(EMAIL, state(restarted).getJSONObject("account").getString("owner"));
        restarted.signOut();
        JSONObject guest = state(restarted).getJSONObject("store");
        // After sign-out only the guest's own entry remains, and the account's title must not
        // appear in the guest store.
        assertTrue(guest.getJSONObject("history").has("hidden-garden:1"));
        assertFalse(guest.getJSONObject("history").has("moon-letters:1"));

        // Another device: no data of its own, the same address.
        Fixtures.store().settings.edit().clear().commit();
        // With settings cleared and singletons reset, the next page acts as a second device using
        // the same address.
        Fixtures.fresh();
        MainActivity.Page other = device();
        other.signIn(EMAIL);
        // Two entries arrive from the account: the imported guest title and the account's own
        // title.
        Fixtures.until(() -> state(other).getJSONObject("store").getJSONObject("history").length() == 2);
        JSONObject received = state(other).getJSONObject("store");
        assertEquals(30_000, received.getJSONObject("history").getJSONObject("moon-letters:1").getLong("position"));
        assertEquals(5_000, received.getJSONObject("history").getJSONObject("hidden-garden:1").getLong("position"));
        assertTrue(received.getJSONObject("saved").getJSONObject("moon-letters").getBoolean("saved"));
    }

    @Test public void aChangeMadeWhileSendingStaysPending() throws Exception {
        AccountState accounts = Fixtures.store().accounts;
        accounts.activate(EMAIL);
        accounts.watch(EMAIL, "salt-harbor:2", 1_000, 60_000, false);
        // The batch captures the pending change at position 1 000; the next watch moves the same
        // key to 2 000 before the acknowledgement.
        JSONObject sent = accounts.batch(EMAIL);
        accounts.watch(EMAIL, "salt-harbor:2", 2_000, 60_000, false);
        // Acknowledging the older batch must not clear the newer change, so one item stays
        // pending.
        accounts.acknowledge(EMAIL, sent);
        assertEquals(1, accounts.pendingCount());
    }
}
