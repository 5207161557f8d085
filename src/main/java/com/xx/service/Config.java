package com.xx.service;

/**
 * APPID also names the disk cache folder, the log tag and the link scheme.
 */
public class Config {
    public static final String APPID = "xuchang";
    /**
     * The system property notify.host (host[:port]) points it at another server.
     */
    public static final String NOTIFY_URL = "http://" + System.getProperty("notify.host", "news.example") + "/api/public/get_news_list.php?appid=YOUR_APP_ID&appkey=YOUR_APP_KEY&type=1&start=0&count=1";
}
