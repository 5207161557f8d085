/*
 * Tests the news push package against a local NewsServer that serves a temporary folder holding
 * feed.json and a copy of sample.png. The server re-reads the feed on each request, so tests
 * change what it answers by rewriting the file. The notify.host system property is pointed at the
 * same address before any test runs. The tests cover the polling service's notifications and
 * thread lifetime, DataAccess_news's slicing and null results, AsyncImageLoader's memory, file and
 * network paths, and its news marker files.
 */
package com.xx.service.newspush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.xx.service.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import news.NewsServer;

@RunWith(RobolectricTestRunner.class)
public class NewsPushTest {
    private static File feed;
    private static HttpServer server;
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        File folder = Files.createTempDirectory("news").toFile();
        // The path is relative to the working directory, so the tests must run from the project
        // root.
        Files.copy(Paths.get("stubs/news/sample.png"), new File(folder, "sample.png").toPath());
        feed = new File(folder, "feed.json");
        // Port 0 lets the system choose a free port, which is read back on the next lines.
        server = NewsServer.start(feed, 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("notify.host", "127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /**
     * writeFeed("7", "6") writes a two-item array whose first item is {"id":"7","title":"title
     * 7","desc":"desc 7","content":"content 7","type":"0"}; with no ids it writes [].
     */
    private static void writeFeed(String... ids) throws Exception {
        StringBuilder json = new StringBuilder("[");
        for (String id : ids) {
            // A length above 1 means an item already follows the opening bracket, so a comma is
            // needed.
            json.append(json.length() > 1 ? "," : "").append("{\"id\":\"").append(id).append("\",\"title\":\"title ")
                    .append(id).append("\",\"desc\":\"desc ").append(id).append("\",\"content\":\"content ")
                    .append(id).append("\",\"type\":\"0\"}");
        }
        Files.writeString(feed.toPath(), json.append("]"));
    }

    /** Notification 1000 as it stands after up to 12 seconds, the length of a pass and a little more. */
    private static Notification awaitNotification(NotificationManager manager) throws Exception {
        // 120 checks 100 ms apart give the twelve seconds.
        for (int i = 0; i < 120 && shadowOf(manager).getNotification(1000) == null; i++) {
            Thread.sleep(100);
        }
        return shadowOf(manager).getNotification(1000);
    }

    /**
     * Scans every thread in the JVM, keeping live MessageThread instances, so a thread left over
     * from another test would also count.
     */
    private static List<Thread> pollThreads() {
        List<Thread> threads = new ArrayList<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof NewsPushService.MessageThread && thread.isAlive()) {
                threads.add(thread);
            }
        }
        return threads;
    }

    @Test
    public void serviceNotifiesEachNewFirstItemOnce() throws Exception {
        writeFeed("7", "6");
        // Starting the service twice, with start ids 1 and 2, must still leave only one poll
        // thread.
        ServiceController<NewsPushService> controller = Robolectric.buildService(NewsPushService.class).create().startCommand(0, 1).startCommand(0, 2);
        NewsPushService service = controller.get();
        assertEquals("one poll thread however often it is started", 1, pollThreads().size());
        NotificationManager manager = service.getSystemService(NotificationManager.class);

        Notification notification = awaitNotification(manager);
        assertNotNull(notification);
        // The ticker is the app's notification string, while title and text come from the first
        // item's title and desc.
        assertEquals(service.getString(R.string.notification), notification.tickerText.toString());
        assertEquals("title 7", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("desc 7", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("xuchang://newsid=7", shadowOf(notification.contentIntent).getSavedIntent().getDataString());

        manager.cancelAll();
        Thread.sleep(10500);
        // After 10.5 s the first id is still 7, which was already notified, so nothing may appear
        // again.
        assertNull("an id already notified", shadowOf(manager).getNotification(1000));
        writeFeed();
        Thread.sleep(10000);
        // An empty feed must not produce a notification.
        assertNull("an empty feed", shadowOf(manager).getNotification(1000));
        // A new first id, 8, is notified even though 7 still follows it.
        writeFeed("8", "7");
        notification = awaitNotification(manager);
        assertEquals("title 8", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        controller.destroy();
        for (Thread thread : pollThreads()) {
            // Each thread gets up to two seconds to end after onDestroy before the check.
            thread.join(2000);
        }
        assertTrue("no poll thread outlives the service", pollThreads().isEmpty());
    }

    @Test
    public void newsListKeepsOrderAndIsNullOnFailure() throws Exception {
        DataAccess_news dao = new DataAccess_news();
        writeFeed("3", "2", "1");
        // With three items, start=1 and count=5 make the server return indices 1 to min(3, 6) - 1
        // = 2, which are items 2 and 1, in order.
        List<News> list = dao.getNewsList(base + NewsServer.FEED_PATH + "?start=1&count=5");
        assertEquals(2, list.size());
        assertEquals("2", list.get(0).getId());
        assertEquals("desc 1", list.get(1).getDesc());
        writeFeed();
        // An empty feed gives an empty list, not null.
        assertTrue(dao.getNewsList(base + NewsServer.FEED_PATH).isEmpty());
        // A 404 and a body that is not a JSON array both end in null.
        assertNull(dao.getNewsList(base + "/missing.json"));
        assertNull(dao.getNewsList(base + "/sample.png"));
    }

    @Test
    public void swingNewsIsTheOneItem() throws Exception {
        writeFeed("5");
        // start=0 and count=1 return only item 5, which getSwingNews picks as its one item.
        News news = new DataAccess_news().getSwingNews(base + NewsServer.FEED_PATH + "?start=0&count=1");
        assertEquals("5", news.getId());
        assertEquals("content 5", news.getContent());
        assertEquals("0", news.getType());
    }

    @Test
    public void imageIsDownloadedThenServedFromMemoryAndFileCache() throws Exception {
        AsyncImageLoader loader = new AsyncImageLoader();
        final List<Drawable> loaded = new ArrayList<Drawable>();
        AsyncImageLoader.ImageCallback callback = new AsyncImageLoader.ImageCallback() {
            @Override
            public void imageLoaded(Drawable imageDrawable, ImageView imageView, String imageUrl) {
                loaded.add(imageDrawable);
            }
        };
        String url = base + "/sample.png";
        // Before the first download, neither the disk cache nor the byte lookup finds anything.
        assertNull(loader.getDiskBitmap(url));
        assertNull(loader.getBitmapUrlToByte(url));

        // With nothing cached, loadDrawable returns null at once, and the test then waits for two
        // callback deliveries.
        assertNull(loader.loadDrawable(url, null, callback));
        for (int i = 0; i < 50 && loaded.size() < 2; i++) {
            Thread.sleep(100);
            // Idling the main looper runs callbacks that were posted to it.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, loaded.size());
        assertNotNull(loaded.get(0));
        // The cached copy is named after the last path segment under xuchang/cache in external
        // storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "xuchang/cache/sample.png").isFile());
        assertNotNull(loader.getDiskBitmap(url));
        assertNotNull(loader.getBitmapUrlToByte(url));
        assertNotNull("memory cache", loader.loadDrawable(url, null, callback));
        // A different host on port 1 with the same file name is still expected to load, from the
        // file cache.
        assertNotNull("file cache", loader.loadDrawable("http://127.0.0.1:1/other/sample.png", null, callback));

        // feed.json becomes [], so downloading it yields data that is not an image.
        writeFeed();
        // As on a device, data that is not an image decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        assertNull(loader.loadDrawable(base + "/feed.json", null, callback));
        for (int i = 0; i < 50 && loaded.size() < 4; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The failed download still produces two callbacks but leaves no file in the cache.
        assertEquals(4, loaded.size());
        assertFalse("an undecodable download leaves no cache file", new File(Environment.getExternalStorageDirectory(), "xuchang/cache/feed.json").exists());
    }

    @Test
    public void httpBitmapIsNullOnABadUrlOrAFailedRequest() {
        AsyncImageLoader loader = new AsyncImageLoader();
        assertNotNull(loader.getHttpBitmap(base + "/sample.png"));
        // A malformed URL and a 404 both give null rather than throwing.
        assertNull(loader.getHttpBitmap("not a url"));
        assertNull(loader.getHttpBitmap(base + "/absent.png"));
    }

    @Test
    public void newsMarkerIsCreatedOnceAndOnlyInsideTheCache() throws Exception {
        AsyncImageLoader loader = new AsyncImageLoader();
        // A marker can be created only once, and a name that climbs out of the cache with ../ is
        // refused.
        assertTrue(loader.CreateCacheNews("news_1"));
        assertFalse(loader.CreateCacheNews("news_1"));
        assertFalse(loader.CreateCacheNews("../x"));
    }
}
