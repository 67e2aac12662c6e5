/*
 * Covers the start of the app. Online, SplashScreen opens Search once after a delay; offline, it
 * opens Search at once; and it first clears any pending forced logout. Time is moved forward by
 * hand with ShadowLooper.idleMainLooper. So the online test can show that nothing starts at 2900
 * ms, Search starts at 3000 ms, and nothing more starts 5 s later. The logout test fills tokens,
 * ids, a stored user and a favourite row, sets the flag, starts the splash and expects every one
 * of them reset.
 */
package com.galmetra.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;

import com.galmetra.TestServer;
import com.galmetra.handler.Database;
import com.galmetra.models.FullUser;
import com.galmetra.util.Utility;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/** The start path: MyApplication, then SplashScreen, which applies a pending logout and opens Search once. */
@RunWith(RobolectricTestRunner.class)
public class CoreStartTest {
    @BeforeClass
    public static void server() {
        TestServer.base();
    }

    @Test
    public void onlineSplashOpensSearchAfterItsDelayOnce() {
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        // 2900 ms is just short of the delay: nothing is started yet, and 100 ms more makes 3000
        // ms, where Search must start.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(Search.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        // A further 5 s must start nothing, so the delayed start fires once only.
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void offlineSplashOpensSearchAtOnce() {
        Application app = RuntimeEnvironment.getApplication();
        // A null active network is how the test puts the device offline; Search must then start
        // during setup with no clock advance.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        assertEquals(Search.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void pendingLogoutClearsTheSession() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The application fetches a guest token at start, so the test waits for it first;
        // otherwise it could land after the user values set below.
        assertTrue("guest token at first start", TestServer.await(() -> Utility.getXAccessToken(app).length() > 0));
        Utility.setXAccessToken(app, "user-token");
        Utility.setRefreshToken(app, "user-refresh");
        Utility.setUserId(app, "7");
        Utility.setUserEmail(app, "a@b.fi");
        Database database = new Database(app).open();
        database.saveUser(new FullUser(new JSONObject("{\"id\":\"7\",\"uuid\":\"u-7\",\"phone\":\"1\"}")));
        // Nothing in the app writes favtab; put a row there through Database's own (shared) helper.
        Field helper = Database.class.getDeclaredField("databaseHelper");
        // databaseHelper is a private static field, so it is read with get(null); writing through
        // that same helper lets getFavoriteIds see the row.
        helper.setAccessible(true);
        ((SQLiteOpenHelper) helper.get(null)).getWritableDatabase().execSQL("INSERT INTO favtab (car_id) VALUES ('1002')");
        assertEquals(1, database.getFavoriteIds().length);
        Utility.setForceLogout(app, true);

        // Setup alone must apply the pending logout; no clock advance is needed before the checks.
        Robolectric.buildActivity(SplashScreen.class).setup();

        // Every session value must be back at its reset form: empty tokens and email, user id "0",
        // no login token, no favourites, no stored user 7, and the flag itself cleared.
        assertEquals("", Utility.getXAccessToken(app));
        assertEquals("", Utility.getRefreshToken(app));
        assertEquals("0", Utility.getUserId(app));
        assertEquals("", Utility.getUserEmail(app));
        assertEquals("", Utility.getLoginToken(app));
        assertEquals(0, database.getFavoriteIds().length);
        assertNull(database.getUser("7").id);
        assertFalse(Utility.isForceLogout(app));
    }
}
