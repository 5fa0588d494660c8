/*
 * Tests the push service under Robolectric by building data bundles and feeding them to
 * onMessageReceived, with the static foreground flag set first. When the app is in the background,
 * the test reads the posted notification from the shadow NotificationManager and fires its
 * PendingIntent to see which activity starts. When the app is in the foreground, the test parses
 * the message the UnityPlayer stub wrote to the log. Every test sets the flag itself because it is
 * static and could otherwise carry over from an earlier test.
 */
package com.prilefen.mfsdk_stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MFFirebaseMessagingServiceTest {
    /**
     * Robolectric creates the service and runs its onCreate, so onMessageReceived can be called
     * directly as a running service would be.
     */
    private final MFFirebaseMessagingService service = Robolectric.setupService(MFFirebaseMessagingService.class);
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * The arguments alternate key then value, so the count must be even; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private void push(String... pairs) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < pairs.length; i += 2)
            bundle.putString(pairs[i], pairs[i + 1]);
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    private Notification posted() {
        // This reads the notification posted with id 0 and no tag, so these tests expect the
        // service to use that id for every push.
        return shadowOf(manager).getNotification(0);
    }

    @Test
    public void backgroundPushPostsNotificationThatOpensAppWithItsPairs() throws Exception {
        MFFirebaseMessagingService.setAppInForeground(false);
        push("nt", "First", "nm", "one", "old", "x");
        // The second push has the same id, so it replaces the first; the size of 1 and the missing
        // "old" extra show that only the latest pairs are kept.
        push("nt", "Second", "nm", "two", "wzrk_cid", "news");
        assertEquals(1, shadowOf(manager).size());
        Notification n = posted();
        assertEquals("Second", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("two", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("news", n.getChannelId());
        assertEquals("notify_icon_small", app.getResources().getResourceEntryName(n.getSmallIcon().getResId()));
        assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags & Notification.FLAG_AUTO_CANCEL);
        // Firing the PendingIntent lets Robolectric record the activity it starts.
        n.contentIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Second", started.getStringExtra("nt"));
        assertEquals("two", started.getStringExtra("nm"));
        assertEquals("news", started.getStringExtra("wzrk_cid"));
        assertFalse(started.hasExtra("old"));
    }

    @Test
    public void foregroundPushGoesToUnityOnly() {
        MFFirebaseMessagingService.setAppInForeground(true);
        push("nt", "Hi", "nm", "Go");
        assertEquals(0, shadowOf(manager).size());
        // The log line has the form "gameObject method payload"; the payload's key=value pairs are
        // compared as a set because their order is not fixed.
        String[] sent = ShadowLog.getLogsForTag("UnityPlayer").get(0).msg.split(" ");
        assertEquals("MFSDK", sent[0]);
        assertEquals("OnPushNotification", sent[1]);
        assertEquals(new HashSet<>(Arrays.asList("nt=Hi", "nm=Go")), new HashSet<>(Arrays.asList(sent[2].split("&"))));
    }

    @Test
    public void backgroundAgainAfterForeground() {
        MFFirebaseMessagingService.setAppInForeground(true);
        MFFirebaseMessagingService.setAppInForeground(false);
        push("nt", "Hi", "nm", "Go");
        assertEquals("Hi", posted().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void notificationBlockOverridesDataAndMissingChannelIsDefault() {
        MFFirebaseMessagingService.setAppInForeground(false);
        // Keys beginning with gcm.n. form the message's notification payload, and its title and
        // body are expected to win over nt and nm.
        push("nt", "Hi", "nm", "Go", "gcm.n.e", "1", "gcm.n.title", "Title", "gcm.n.body", "Body");
        Notification n = posted();
        assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", n.extras.getString(Notification.EXTRA_TEXT));
        // There is no wzrk_cid, so the channel falls back to "default".
        assertEquals("default", n.getChannelId());
    }
}
