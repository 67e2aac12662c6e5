/*
 * Exercises the login dialog opened from the "more options" screen. Before each test,
 * AccountSession.freshProcess runs, UserOptions is built, its login/logout row is clicked and the
 * main looper idled, so the LoginFragment tagged "dialog" is attached. submit fills the id and
 * password fields and presses the email login button. The expected server error text is obtained
 * by making the same password grant directly through AccountSession, and each wait goes through
 * AccountSession.waitUntil. The tests cover blank and wrong input, an unreachable token address, a
 * successful login with device registration, and the hidden switch to the test server.
 */
package com.garnoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.galmetra.AccountSession;
import com.galmetra.TestServer;
import com.galmetra.handler.Database;
import com.galmetra.main.SplashScreen;
import com.galmetra.main.UserOptions;
import com.galmetra.util.RestClient;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The login of the welcome/login dialogs, from the "more options" screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {
    @BeforeClass
    public static void server() {
        // Before the first application of the run, so that Url's addresses are the stand-in's.
        TestServer.base();
    }

    private UserOptions options;
    private LoginFragment login;

    /**
     * freshProcess comes before the activity is built, and idling is required because a committed
     * fragment transaction runs later on the main looper; without it findFragmentByTag returns
     * null.
     */
    @Before
    public void openLogin() {
        AccountSession.freshProcess();
        options = Robolectric.buildActivity(UserOptions.class).setup().get();
        options.findViewById(R.id.rowLoginLogout).performClick();
        ShadowLooper.idleMainLooper();
        login = (LoginFragment) options.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    /**
     * The fields belong to the fragment's dialog, not to the activity, so they are found through
     * login.getDialog().
     */
    private void submit(String id, String password) {
        Dialog dialog = login.getDialog();
        ((EditText) dialog.findViewById(R.id.edtEmail)).setText(id);
        ((EditText) dialog.findViewById(R.id.edtPassword)).setText(password);
        dialog.findViewById(R.id.btn_logemail).performClick();
    }

    private CharSequence error(int layoutId) {
        return ((TextInputLayout) login.getDialog().findViewById(layoutId)).getError();
    }

    @Test
    public void blankFieldsAndAWrongPasswordShowTheirErrors() throws Exception {
        JSONObject seed = AccountSession.seedUser(0);
        submit("", "");
        // An empty id is reported on the id field first; only with an id present does the
        // blank-password error appear, on the password field.
        assertEquals(options.getString(R.string.error_loginIdblank), error(R.id.tilsignlog));
        submit(seed.getString("username"), "");
        assertEquals(options.getString(R.string.error_pswblank), error(R.id.tilsignpwd));

        submit(seed.getString("username"), "not-" + seed.getString("password"));
        // The expected text is whatever the server answers for these credentials, so the test does
        // not depend on its wording.
        String serverError = AccountSession.passwordGrant(seed.getString("username"), "not-" + seed.getString("password"))
                .getString("error_description");
        AccountSession.waitUntil(() -> AccountSession.shows(ShadowDialog.getLatestDialog(), serverError));
        assertEquals("", Utility.getLoginToken(options));
    }

    @Test
    public void anUnreachableServerShowsTheTimeoutMessage() throws Exception {
        JSONObject seed = AccountSession.seedUser(0);
        // Binding port 0 takes a free port, and closing the socket leaves that port with no
        // listener, so the login's connection there fails.
        int closedPort;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Url.tokenUrl is static and is restored in finally even if the wait fails.
        String tokenUrl = Url.tokenUrl;
        Url.tokenUrl = "http://127.0.0.1:" + closedPort + "/oauth/token";
        try {
            submit(seed.getString("username"), seed.getString("password"));
            AccountSession.waitUntil(() -> AccountSession.shows(ShadowDialog.getLatestDialog(), options.getString(R.string.contimeout)));
        } finally {
            Url.tokenUrl = tokenUrl;
        }
        assertEquals("", Utility.getLoginToken(options));
    }

    @Test
    public void loginStoresTheSessionRegistersTheDeviceAndRefreshesTheScreen() throws Exception {
        JSONObject seed = AccountSession.seedUser(0);
        // The registration id is set before login so that the device registration that follows
        // sends it; rowOwnAds is hidden while logged out.
        Utility.setRegistrationId(options, "account-test-device");
        assertEquals(View.GONE, options.findViewById(R.id.rowOwnAds).getVisibility());

        submit(seed.getString("username"), seed.getString("password"));
        // Waits for both the stored login token and the dialog's removal, so the screen checks
        // below run after the refresh.
        AccountSession.waitUntil(() -> Utility.getLoginToken(options).length() > 0 && !login.isAdded());
        assertEquals(seed.getString("uuid"), Utility.getUuid(options));
        assertTrue(Utility.getRefreshToken(options).length() > 0);
        assertEquals(seed.getString("email"), new Database(options).open().getUser(Utility.getUserId(options)).email);
        assertEquals(View.VISIBLE, options.findViewById(R.id.rowOwnAds).getVisibility());

        // The server knows the device once the app's registration has run: a second one updates it.
        AccountSession.drainTasks();
        JSONObject device = new JSONObject().put("mobileDeviceToken", "account-test-device").put("mobilePlatform", "Android")
                .put("mobileAppName", "GalmetraAndroid").put("site", "Galmetra");
        // A status of "updated" rather than a new registration is what proves the app had already
        // sent this device.
        assertEquals("updated", new RestClient(Url.deviceRegisterUrl).postJson(Url.deviceRegisterUrl, device).getString("status"));
    }

    @Test
    public void theHiddenTestSwitchRestartsAtSplashScreenWithTheTestServer() throws Exception {
        // Without the setting, the switch's name is an ordinary sign-in that the server refuses.
        submit("test", "switch-word");
        // Same approach as the wrong-password case: the server's own refusal text is the one
        // expected in the dialog.
        String serverError = AccountSession.passwordGrant("test", "switch-word").getString("error_description");
        AccountSession.waitUntil(() -> AccountSession.shows(ShadowDialog.getLatestDialog(), serverError));
        // A refused sign-in leaves the app on the live server.
        assertTrue(Utility.isFromLiveServer(options));

        // The property is set only around the second submit and cleared in finally, so no other
        // test sees it.
        System.setProperty(LoginFragment.SERVER_SWITCH_SETTING, "switch-word");
        try {
            submit("test", "switch-word");
        } finally {
            System.clearProperty(LoginFragment.SERVER_SWITCH_SETTING);
        }
        // The switch restarts at SplashScreen, moves the environment to "test" and leaves no login
        // token behind.
        Intent next = shadowOf(options).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), next.getComponent().getClassName());
        assertFalse(Utility.isFromLiveServer(options));
        assertEquals("test", Utility.getApiEnvironment(options));
        assertEquals("", Utility.getLoginToken(options));
    }

    /** The test server's start sets the process's default locale; the next test's process starts without it. */
    @org.junit.After
    public void defaultLocale() {
        java.util.Locale.setDefault(java.util.Locale.US);
    }
}
