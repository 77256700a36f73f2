/*
 * Drives the push message service directly, with no activity running, and reads back what
 * Robolectric's notification manager shadow holds. The message keys title, alert, screen and type
 * become the notification's title, its text and the extras of its tap intent. The last three tests
 * hand a tap intent carrying screen=video to a running activity, a signed-out launch and a cold
 * start, and each expects the video library.
 */
package ca.fenrovex.coach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ca.fenrovex.coach.util.NotificationService;

import com.google.firebase.messaging.RemoteMessage;
import com.salesforce.marketingcloud.MarketingCloudContact;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * Each call builds a new service through Robolectric's service setup and returns every
     * notification posted so far in the test, not only the newest.
     */
    private static List<Notification> deliver(Bundle data) {
        Robolectric.setupService(NotificationService.class).onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    private static Bundle message(String title, String screen) {
        Bundle data = new Bundle();
        data.putString("title", title);
        data.putString("alert", "New lesson");
        data.putString("screen", screen);
        data.putString("type", "lesson");
        return data;
    }

    @Test
    public void messageReplacesNotificationThatReopensAppOnItsScreen() {
        deliver(message("First", "home"));
        List<Notification> shown = deliver(message("Second", "video"));
        // Two messages leave one notification, so a later message replaces the earlier one instead
        // of adding a second.
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("salesforce", notification.getChannelId());
        assertEquals("Second", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New lesson", notification.extras.getString(Notification.EXTRA_TEXT));
        // The saved intent of the pending intent is what a tap would start; it must target
        // MainActivity and carry screen and type from the message data.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("video", tap.getStringExtra("screen"));
        assertEquals("lesson", tap.getStringExtra("type"));
    }

    @Test
    public void messageWithoutDataStillPostsNotification() {
        // An empty bundle must still post a notification, just without title or text.
        Notification notification = deliver(new Bundle()).get(0);
        assertNull(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertNull(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void newTokenGoesToMarketingCloud() {
        Robolectric.setupService(NotificationService.class).onNewToken("token-1");
        assertEquals("token-1", MarketingCloudContact.get(RuntimeEnvironment.getApplication()).getPushToken());
    }

    @Test
    public void tapWhileRunningOpensVideoLibrary() {
        MainActivity activity = Harness.launchSignedIn(Harness.newEmail());
        Intent tap = new Intent(activity, MainActivity.class).putExtra("screen", "video");
        // Delivered through onNewIntent, as Android does for an activity that already exists,
        // instead of starting a new one.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, tap);
        Harness.waitForScreen(activity, VideoListFragment.class);
        assertEquals(VideoListFragment.MODE_VIDEOS_TAB, ((VideoListFragment) Harness.shown(activity)).getMode());
    }

    @Test
    public void tapWhileSignedOutOpensVideoLibraryAfterEmailLogIn() {
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("screen", "video");
        // The tap intent is kept through the e-mail log-in, which then opens the video library
        // instead of the dashboard.
        MainActivity activity = Harness.logIn(Harness.newEmail(), tap);
        Harness.waitForScreen(activity, VideoListFragment.class);
    }

    @Test
    public void tapAtColdStartOpensVideoLibraryAfterSplash() {
        // Signs in first, so the second activity starts cold with a signed-in session and the tap
        // intent.
        Harness.launchSignedIn(Harness.newEmail());
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("screen", "video");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // 2600 ms of looper time lets the splash pass, as Harness.launch does.
        Harness.idle(2600);
        Harness.waitForScreen(activity, VideoListFragment.class);
        // The video tab opens as the root screen, with nothing on the back stack below it.
        assertTrue(activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
    }
}
