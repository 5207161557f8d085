/*
 * Maps the three ActionScript function names to handlers. startService copies four string
 * arguments and the Activity into ServiceExtension's static fields and then starts
 * NotificationService. stopService stops that service, and startNewsPush starts NewsPushService.
 */
package com.xx.service;

import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.xx.service.newspush.NewsPushService;

import java.util.HashMap;
import java.util.Map;

/**
 * The functions that the app's ActionScript calls by name.
 */
public class ServiceExtensionContext extends FREContext {

    @Override
    public Map<String, FREFunction> getFunctions() {
        // A new map with new handler objects is built on every call, so callers that call
        // getFunctions repeatedly each get their own map.
        Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
        functions.put("startService", new FREFunction() {
            @Override
            public FREObject call(FREContext context, FREObject[] args) {
                try {
                    // Arguments are read by position: app id, news id, title, message, so a call
                    // such as startService("myapp", "42", "Title", "Hello") fills them in that
                    // order.
                    ServiceExtension.appID = args[0].getAsString();
                    ServiceExtension.newsID = args[1].getAsString();
                    ServiceExtension.title = args[2].getAsString();
                    ServiceExtension.Msg = args[3].getAsString();
                    ServiceExtension.appContext = context.getActivity();
                    // The fields are assigned before the Intent is sent, so the started service
                    // finds the new values already in place.
                    context.getActivity().startService(new Intent(context.getActivity(), NotificationService.class));
                } catch (Exception e) {
                    // Any failure is printed and swallowed. With fewer than four arguments, for
                    // example, the fields before the missing index keep their new values and no
                    // service is started.
                    e.printStackTrace();
                }
                return null;
            }
        });
        functions.put("stopService", new FREFunction() {
            @Override
            public FREObject call(FREContext context, FREObject[] args) {
                // Arguments are ignored, and with no try block any exception here reaches the
                // caller.
                context.getActivity().stopService(new Intent(context.getActivity(), NotificationService.class));
                return null;
            }
        });
        functions.put("startNewsPush", new FREFunction() {
            @Override
            public FREObject call(FREContext context, FREObject[] args) {
                context.getActivity().startService(new Intent(context.getActivity(), NewsPushService.class));
                return null;
            }
        });
        return functions;
    }

    @Override
    public void dispose() {
    }
}
