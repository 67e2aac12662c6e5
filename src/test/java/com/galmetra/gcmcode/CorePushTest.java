/*
 * Builds data messages by hand, passes them to the messaging service, and reads back what
 * Robolectric's notification manager recorded. This checks which screen each navigate value opens
 * and which extras go with it. The class hook sets the server's base-address property before this
 * class builds any Url. setUp then builds Url with the application and sets up the service for
 * each test. tapTarget cancels all notifications before each message, so every call sees only the
 * notification it caused. The token test waits for an access token, registers a token, makes the
 * access token stale to force a retry, and then sends an empty token.
 */
package com.galmetra.gcmcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.galmetra.TestServer;
import com.galmetra.main.FavMainActivity;
import com.galmetra.main.OwnAdActivity;
import com.galmetra.main.Savedsearch;
import com.galmetra.main.Search;
import com.galmetra.models.BeanSaveSearchList;
import com.galmetra.util.AsyncRegIdToServer;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** Push messages become notifications that open the screen their navigate value names; push tokens register the device. */
@RunWith(RobolectricTestRunner.class)
public class CorePushTest {
    private Application app;
    /**
     * Set up through Robolectric's service controller, so onMessageReceived and onNewToken run
     * with the test application as context.
     */
    private MyFirebaseMessagingService service;

    @BeforeClass
    public static void server() {
        TestServer.base();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Built before the service, so the Url.appName and Url.conversationUrl that the checks
        // below read are set for this test.
        new Url(app, "production");
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    /** Receives a data message and gives back the intent its notification opens on a tap. */
    private Intent tapTarget(String... keyValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm");
        // Reads the varargs two at a time as key, value, so callers must pass an even count;
        // ("navigate", "news") adds one pair.
        for (int i = 0; i < keyValues.length; i += 2) {
            message.addData(keyValues[i], keyValues[i + 1]);
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cleared first so that the size check below counts only this message's notification, not
        // those from earlier calls in the same test.
        notifications.cancelAll();
        service.onMessageReceived(message.build());
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        assertEquals(1, all.size());
        assertEquals(Url.appName, shadowOf(all.get(0)).getContentTitle().toString());
        // The saved intent is what a tap would launch; Robolectric records it without starting
        // anything.
        return shadowOf(all.get(0).contentIntent).getSavedIntent();
    }

    @Test
    public void navigateValuePicksTheScreenATapOpens() {
        // For favorite, adId is passed on as fullAdId.
        Intent favorite = tapTarget("navigate", "favorite", "adId", "1002");
        assertEquals(FavMainActivity.class.getName(), favorite.getComponent().getClassName());
        assertEquals("1002", favorite.getStringExtra("fullAdId"));

        // For searchagent, id and agentName arrive packed into one serialized BeanSaveSearchList
        // under notifAgent.
        Intent agent = tapTarget("navigate", "searchagent", "id", "9001", "agentName", "Buster");
        assertEquals(Savedsearch.class.getName(), agent.getComponent().getClassName());
        BeanSaveSearchList bean = (BeanSaveSearchList) agent.getSerializableExtra("notifAgent");
        assertEquals("9001", bean.id);
        assertEquals("Buster", bean.name);

        Intent question = tapTarget("navigate", "question", "adId", "1003");
        assertEquals(OwnAdActivity.class.getName(), question.getComponent().getClassName());
        assertEquals("1003", question.getStringExtra("fullAdId"));
        // A question push also sends a broadcast with the ad id under adID; get(0) relies on it
        // being this test's first broadcast.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.garvolix.galmetra.question", broadcast.getAction());
        assertEquals("1003", broadcast.getStringExtra("adID"));

        // inboxweb opens a view of conversationUrl with the id appended, so id 55 gives
        // conversationUrl + "55".
        Intent inbox = tapTarget("navigate", "inboxweb", "id", "55");
        assertEquals(Intent.ACTION_VIEW, inbox.getAction());
        assertEquals(Url.conversationUrl + "55", inbox.getDataString());

        Intent other = tapTarget("navigate", "news");
        // A value not matched above, such as news, falls back to the search screen.
        assertEquals(Search.class.getName(), other.getComponent().getClassName());
    }

    @Test
    public void newPushTokenIsStoredAndTheDeviceRegistered() throws Exception {
        // The access token arrives in the background after start-up, so registration waits up to
        // 10 s for it.
        assertTrue(TestServer.await(() -> Utility.getXAccessToken(app).length() > 0));
        service.onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", Utility.getRegistrationId(app));
        assertTrue(new AsyncRegIdToServer().execute("fcm-token-1").get(10, TimeUnit.SECONDS));

        // A stale access token makes the server refuse the first attempt, so a true result here
        // shows the retry path ran.
        Utility.setXAccessToken(app, "stale");
        assertTrue("a refused token is refreshed and the registration retried",
                new AsyncRegIdToServer().execute("fcm-token-1").get(10, TimeUnit.SECONDS));
        // An empty token gives false.
        assertFalse(new AsyncRegIdToServer().execute("").get(10, TimeUnit.SECONDS));
    }
}
