/*
 * A service that polls the news endpoint in Config every ten seconds on one background thread and
 * shows a notification for a news item it has not shown before. getServerMessage fills the list or
 * swingNews fields, and the thread then reads them, so the fetch has to come first.
 * AsyncImageLoader.CreateCacheNews acts as the "already notified" check through a marker file per
 * news id. Binding and starting set up the same notification template.
 */
package com.xx.service.newspush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.xx.service.Config;
import com.xx.service.R;

import java.net.URISyntaxException;
import java.util.List;

public class NewsPushService extends Service {

	/**
	 * A single fixed id, so each new news notification replaces the one before it.
	 */
	private int messageNotificationID = 1000;

	private Notification messageNotification = null;

	private NotificationManager messageNotificationManager = null;

	private List<News> list;
	
	private News swingNews;

	private int checkCount;

	private AsyncImageLoader ail = new AsyncImageLoader();

	private MessageThread mThread;

	public static final String CON_KEY = "com.xichunet.app.content";

	/**
	 * Returning null means clients cannot bind to an interface. Binding still starts polling as a
	 * side effect.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		messageNotification = new Notification();
		messageNotification.icon = R.drawable.icon_96;
		messageNotification.tickerText = getString(R.string.notification);
		messageNotification.defaults = Notification.DEFAULT_SOUND;
		messageNotification.flags = Notification.FLAG_AUTO_CANCEL;
		messageNotification.when = System.currentTimeMillis();

		messageNotificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);

		// One poll thread per service, however often it is bound or started.
		if (mThread == null) {
			mThread = new MessageThread();
			mThread.isRunning = true;
			mThread.start();
		}
		Log.v(Config.APPID, "on bind " + mThread.isRunning);
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		messageNotification = new Notification();
		messageNotification.icon = R.drawable.icon_96;
		messageNotification.tickerText = getString(R.string.notification);
		messageNotification.defaults = Notification.DEFAULT_SOUND;
		messageNotification.flags = Notification.FLAG_AUTO_CANCEL;
		messageNotification.when = System.currentTimeMillis();

		messageNotificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);

		// One poll thread per service, however often it is bound or started.
		if (mThread == null) {
			mThread = new MessageThread();
			mThread.isRunning = true;
			mThread.start();
		}
		Log.v(Config.APPID, "Start Command " + mThread.isRunning);
		// 0 is the value of START_STICKY_COMPATIBILITY.
		return 0;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mThread != null) {
			mThread.isRunning = false;
			// interrupt wakes the thread from its ten-second sleep. The loop's catch absorbs the
			// InterruptedException, and the cleared flag then ends the loop.
			mThread.interrupt();
		}
	}

	class MessageThread extends Thread {
		public volatile boolean isRunning = true;

		@Override
		public void run() {
			while (isRunning) {
				try {
					Thread.sleep(10000);
					Log.v(Config.APPID, "1 " + checkCount);
					checkCount++;
					// With APPID "xuchang" the else branch runs. There, a non-null but empty list
					// still yields "yes", and list.get(0) then throws. The catch below logs the
					// exception and polling continues.
					if (getServerMessage(0, 1).equals("yes")) {
						if(Config.APPID.equals("swing"))
				        {
			                // The marker "news_<id>" is created once, so an item seen on later
			                // polls is not notified again.
			                if(ail.CreateCacheNews("news_" + swingNews.getId()))
							{
								Log.v(Config.APPID, "2-0");
								
								messageNotification.setLatestEventInfo(NewsPushService.this, "摇宿迁", swingNews.getContent(), makeNewsIntent(swingNews.getId()));
										
								messageNotificationManager.notify(messageNotificationID, messageNotification);
							}
				        }
				        else
				        {
				        	if(ail.CreateCacheNews("news_" + list.get(0).getId()))
							{
								Log.v(Config.APPID, "2-1");
								
								messageNotification.setLatestEventInfo(NewsPushService.this, list.get(0).getTitle(), list.get(0).getDesc(), makeNewsIntent(list.get(0).getId()));
										
								messageNotificationManager.notify(messageNotificationID, messageNotification);
							}
				        }
						
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private PendingIntent makeNewsIntent(String newsid) throws URISyntaxException
	{		
        Intent appIntent = Intent.parseUri(Config.APPID +"://newsid=" + newsid,
                Intent.URI_INTENT_SCHEME);
        appIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        appIntent.setComponent(null);
        appIntent.setFlags(Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return contentIntent;
	}

	/**
	 * start and count are not used. Returns "yes" or "no" and stores the fetched data in fields
	 * for the poll loop.
	 */
	public String getServerMessage(int start, int count) {
		
		DataAccess_news dao = new DataAccess_news();
		
		 if(Config.APPID.equals("swing"))
		{
			swingNews = dao.getSwingNews(Config.NOTIFY_URL);
			
			// In the "swing" case, only an item of type "0" counts as news to push.
			if(swingNews.getType().equals("0"))
			{
				Log.v(Config.APPID, "push size 1");
				return "yes";
			}
			Log.v(Config.APPID, "push size 0");
			return "no";
		}
		
		list = dao.getNewsList(Config.NOTIFY_URL);
		if (list != null) {
			Log.v(Config.APPID, "push size:" + list.size());
			return "yes";
		}
		Log.v(Config.APPID, "push null ");

		return "no";
	}
}
