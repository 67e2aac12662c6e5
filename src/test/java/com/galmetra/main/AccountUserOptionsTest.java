/*
 * Checks the UserOptions screen: signing out through its login and logout row, and the top bar
 * buttons with the unread badge. Started activities are read from Robolectric's record, one intent
 * per call, so each click is checked before the next one. The logout test builds SplashScreen from
 * the recorded intent to check that the stored token and user id are cleared there.
 */
package com.galmetra.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.galmetra.AccountSession;
import com.galmetra.TestServer;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Logout from "more options", and the top bar on that screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountUserOptionsTest {
    @BeforeClass
    public static void server() {
        // Before the first application of the run, so that Url's addresses are the stand-in's.
        TestServer.base();
    }

    @Before
    public void freshProcess() {
        AccountSession.freshProcess();
    }

    /**
     * Consumes the next recorded started intent and returns its target class name, or null when
     * the last click started nothing.
     */
    private static String next(UserOptions options) {
        Intent intent = shadowOf(options).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void logoutRestartsAtSplashScreenWhichClearsTheSession() throws Exception {
        AccountSession.signIn(AccountSession.seedUser(0));
        UserOptions options = Robolectric.buildActivity(UserOptions.class).setup().get();
        TextView loginRow = options.findViewById(R.id.rowLoginLogout);
        // Signed in, the row reads as logout rather than login.
        assertEquals(options.getString(R.string.opt_logout), loginRow.getText().toString());

        loginRow.performClick();
        // Logout must start SplashScreen and finish the options screen.
        Intent splash = shadowOf(options).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), splash.getComponent().getClassName());
        assertTrue(options.isFinishing());
        // The session is checked only after SplashScreen is created from that intent, and it must
        // leave an empty token and the user id "0".
        Robolectric.buildActivity(SplashScreen.class, splash).create();
        assertEquals("", Utility.getLoginToken(options));
        assertEquals("0", Utility.getUserId(options));
    }

    @Test
    public void topBarMovesBetweenSectionsAndShowsTheUnreadBadgeWhenSignedIn() throws Exception {
        // Set before any screen is built; while nobody is signed in the badge stays hidden despite
        // the count.
        Utility.unreadCount = 3;
        UserOptions options = Robolectric.buildActivity(UserOptions.class).setup().get();
        TextView badge = options.findViewById(R.id.tvmnubadge);
        assertEquals(View.GONE, badge.getVisibility());

        options.findViewById(R.id.search).performClick();
        assertEquals(Search.class.getName(), next(options));
        options.findViewById(R.id.savedsearch).performClick();
        assertEquals(Savedsearch.class.getName(), next(options));
        options.findViewById(R.id.favourite).performClick();
        assertEquals(Favourites.class.getName(), next(options));
        // The more-options button starts UserOptions on its first click and nothing on the second,
        // and the test checks both in that order.
        options.findViewById(R.id.moreopt).performClick();
        assertEquals(UserOptions.class.getName(), next(options));
        options.findViewById(R.id.moreopt).performClick();
        assertNull(next(options));

        AccountSession.signIn(AccountSession.seedUser(0));
        // A screen built after sign-in shows the badge with the count 3, and the favourites button
        // now opens FavMainActivity instead of Favourites.
        UserOptions signedIn = Robolectric.buildActivity(UserOptions.class).setup().get();
        badge = signedIn.findViewById(R.id.tvmnubadge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", badge.getText().toString());
        signedIn.findViewById(R.id.favourite).performClick();
        assertEquals(FavMainActivity.class.getName(), next(signedIn));
    }
}
