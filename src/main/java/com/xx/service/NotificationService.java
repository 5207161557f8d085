/*
 * A started service that re-posts one notification every second from values held in static fields
 * of ServiceExtension. onCreate starts a single worker thread and reports "start" to the extension
 * context. The worker loops until onDestroy clears mSend, calling displayNotificationMessage each
 * second.
 */
package com.xx.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.net.URISyntaxException;

public class NotificationService extends Service {
    private NotificationManager notificationMgr;
    private int mCount = 0;
    private Thread mthr;
    private volatile Boolean mSend = true;

    private int icons;

    @Override
    public void onCreate()
    {
        super.onCreate();
        notificationMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        
        // A new worker starts only when none exists or the last one was told to stop, so repeated
        // creation does not stack loops.
        if(mthr == null || mSend == false) {
        	mSend = true;
        	mthr = new Thread(null, new ServiceWorker(), "BackgroundSercie");
        	mthr.start();
        }
        
        if(ServiceExtension.extensionContext!=null)
        {
        	ServiceExtension.extensionContext.dispatchStatusEventAsync("start", "1");
        }

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        mSend = false;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
    
    public void displayNotificationMessage(String appid, String newsid, String title, String message) throws URISyntaxException {
    	
        
		if(!"none".equals(message))
		{
			try {
				mCount++;
				
		        Notification notification = new Notification(R.drawable.icon_96, message, System.currentTimeMillis());
		        notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		        Intent appIntent = Intent.parseUri(appid + "://newsid=" + newsid,
		                Intent.URI_INTENT_SCHEME);
		        appIntent.addCategory(Intent.CATEGORY_BROWSABLE);
		        appIntent.setComponent(null);
		        // setFlags replaces every flag already on the intent rather than adding to it.
		        appIntent.setFlags(Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER);
		        
		        PendingIntent contentIntent = PendingIntent.getActivity(ServiceExtension.appContext, 0,
		                appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		        
		        notification.setLatestEventInfo(ServiceExtension.appContext, title, message, contentIntent);
		
		        notificationMgr.notify(1000, notification);
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("happysuqian notification error", e.toString());
			}
		}
    }

    class ServiceWorker implements Runnable {
        @Override
        public void run() {
            // mSend is volatile, so the false written by onDestroy on another thread ends this
            // loop after at most one more pass.
            while (mSend) {
                try {
                    Thread.sleep(1000);
                    Log.d(Config.APPID, "runnable" + mCount);
                    displayNotificationMessage(ServiceExtension.appID, ServiceExtension.newsID, ServiceExtension.title, ServiceExtension.Msg);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (URISyntaxException e) {
					e.printStackTrace();
				}
            }
        }
    }

}
