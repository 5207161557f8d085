/*
 * Runs the extension through AirHostExample and checks the registered function names, the static
 * context, the queued NewsPushService intent and the status events that reach the ActionScript
 * side. It also checks notification 1000's ticker, title, text, icon, auto-cancel flag and its tap
 * URI, which is built from the app id and news id. Each test gets a freshly loaded context in
 * setUp and has every service the host created destroyed in tearDown.
 */
package com.xx.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.xx.service.newspush.NewsPushService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ServiceExtensionTest {
    /**
     * JUnit 4 makes a new instance for each test method, so each test has its own host and
     * services map.
     */
    private final AirHostExample host = new AirHostExample();
    private FREContext context;
    private NotificationManager manager;

    @Before
    public void setUp() {
        context = host.load();
        manager = context.getActivity().getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() {
        host.destroyServices();
    }

    /** The notification posted with this title (any title when null) within three seconds, else null. */
    private Notification posted(String title) throws InterruptedException {
        // 30 checks 100 ms apart give about three seconds.
        for (int i = 0; i < 30; i++) {
            Notification notification = shadowOf(manager).getNotification(1000);
            // A null title accepts any notification with id 1000.
            if (notification != null && (title == null
                    || title.equals(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString()))) {
                return notification;
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void startServicePostsTheMessageEverySecond() throws Exception {
        assertTrue(context.getFunctions().keySet().containsAll(Arrays.asList("startService", "stopService", "startNewsPush")));
        assertSame(context, ServiceExtension.extensionContext);
        // This is called directly rather than through host.call, so NewsPushService is only queued
        // and never created. Reading the intent below removes it from the queue, which keeps the
        // later host.call from starting it.
        context.getFunctions().get("startNewsPush").call(context, new FREObject[0]);
        assertEquals(NewsPushService.class.getName(), shadowOf(context.getActivity().getApplication()).getNextStartedService().getComponent().getClassName());

        host.call("startService", "myapp", "42", "Title", "Hello");
        // By the time call returns, exactly one status event, code start at level 1, has reached
        // the ActionScript side.
        assertEquals(Arrays.asList("start/1"), context.statusEvents);
        Notification notification = posted("Title");
        assertNotNull(notification);
        assertEquals("Hello", notification.tickerText.toString());
        assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.icon_96, notification.icon);
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals("myapp://newsid=42", shadowOf(notification.contentIntent).getSavedIntent().getDataString());

        manager.cancelAll();
        // The notification comes back within three seconds after being cancelled, which shows the
        // service keeps posting.
        assertNotNull(posted("Title"));
        host.call("startService", "other", "7", "Second", "Bye");
        notification = posted("Second");
        assertEquals("other://newsid=7", shadowOf(notification.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void noneSuppressesPosting() throws Exception {
        host.call("startService", "myapp", "42", "Title", "none");
        // A message of none means nothing is posted within three seconds.
        assertNull(posted(null));
    }

    @Test
    public void stopServiceEndsTheWorker() throws Exception {
        host.call("startService", "myapp", "42", "Title", "Hello");
        assertNotNull(posted(null));
        host.call("stopService");
        // Waits 1.2 s before cancelling so that a post already under way cannot be mistaken for
        // continued posting.
        Thread.sleep(1200);
        manager.cancelAll();
        assertNull(posted(null));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The worker thread is looked up by the name BackgroundSercie exactly as written.
            assertNotEquals("BackgroundSercie", thread.getName());
        }
    }
}
