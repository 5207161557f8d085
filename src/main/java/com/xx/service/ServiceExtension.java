package com.xx.service;

import android.content.Context;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * The extension's initializer, which the AIR runtime loads; NotificationService reads the message
 * that the context's startService function stores here.
 */
public class ServiceExtension implements FREExtension {
    public static FREContext extensionContext;
    public static Context appContext;
    public static String appID;
    public static String newsID;
    public static String title;
    public static String Msg;

    @Override
    public void initialize() {
    }

    @Override
    public FREContext createContext(String contextType) {
        extensionContext = new ServiceExtensionContext();
        return extensionContext;
    }

    @Override
    public void dispose() {
        extensionContext = null;
    }
}
