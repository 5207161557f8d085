/*
 * Drives the extension inside Robolectric. load builds an Activity, creates the context and hands
 * it the Activity, and must run before call. call runs a function and then drains the
 * application's queues of started and stopped service intents, so that each service is created
 * once, started again on later starts and destroyed on a stop. The services map is shared across
 * calls and emptied by destroyServices.
 */
package com.xx.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the AIR runtime's part and no more: loads ServiceExtension, creates its context, calls its
 * functions by name, and does Android's part for each service that a call starts or stops.
 * mvn -q test -Dtest=AirHostExample -Dcalls="startService,myapp,42,Title,Hello;stopService" -Dwait=3
 * waits that many seconds after each call and prints each notification posted meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
public class AirHostExample {
    /**
     * Created services keyed by class name; an entry stays until its service is stopped or
     * destroyServices runs.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
    /**
     * Robolectric records the startService and stopService intents here instead of running the
     * services, which is why call replays them.
     */
    private ShadowApplication application;
    /**
     * Set by load; call dereferences it, so calling before load throws NullPointerException.
     */
    private FREContext context;

    /** Initializes the extension and creates its context, which gets the app's Activity. */
    public FREContext load() {
        // setup() takes the Activity through its create, start and resume callbacks.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        application = shadowOf(activity.getApplication());
        ServiceExtension extension = new ServiceExtension();
        extension.initialize();
        // createContext ignores the type and also stores the context in
        // ServiceExtension.extensionContext.
        context = extension.createContext("");
        // The context holds no Activity until this is set, and every function reads it through
        // getActivity.
        context.setActivity(activity);
        return context;
    }

    /** Calls the function with the given arguments, then creates and starts, or destroys, the services it named. */
    @SuppressWarnings("unchecked")
    public void call(String function, String... args) throws Exception {
        FREObject[] objects = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            objects[i] = FREObject.newObject(args[i]);
        }
        // An unknown function name gets null from the map and fails here with
        // NullPointerException.
        context.getFunctions().get(function).call(context, objects);
        // Starts are replayed before stops, and each loop drains its queue until it returns null.
        for (Intent started; (started = application.getNextStartedService()) != null; ) {
            String name = started.getComponent().getClassName();
            if (!services.containsKey(name)) {
                // The unchecked cast is needed because Class.forName yields Class<?>; create()
                // runs onCreate only the first time a class is started.
                services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), started).create());
            }
            // Every start delivers flags 0 and start id 1, so a repeated startService looks the
            // same to the service each time.
            services.get(name).startCommand(0, 1);
        }
        for (Intent stopped; (stopped = application.getNextStoppedService()) != null; ) {
            // A stop for a service this host never created finds no entry and is ignored.
            ServiceController<? extends Service> service = services.remove(stopped.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
    }

    /**
     * Gives every service still running its onDestroy, so tests can end without leaving them
     * running.
     */
    public void destroyServices() {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
    }

    @Test
    public void run() throws Exception {
        NotificationManager manager = load().getActivity().getSystemService(NotificationManager.class);
        // The wait property is in seconds; the default of 3 gives 3000 ms of polling after each
        // call.
        long wait = Long.parseLong(System.getProperty("wait", "3")) * 1000;
        Notification last = null;
        String lastLine = null;
        for (String call : System.getProperty("calls", "").split(";")) {
            String[] parts = call.trim().split(",");
            System.out.println("call " + Arrays.toString(parts));
            // For example, "startService,myapp,42,Title,Hello" becomes the function startService
            // with the four arguments myapp, 42, Title and Hello.
            call(parts[0], Arrays.copyOfRange(parts, 1, parts.length));
            // Polls every 100 ms until the wait elapses; the sleep sits in the update clause so
            // that continue still pauses.
            for (long end = System.currentTimeMillis() + wait; System.currentTimeMillis() < end; Thread.sleep(100)) {
                Notification notification = shadowOf(manager).getNotification(1000);
                if (notification == null) {
                    continue;
                }
                String line = "notification 1000: ticker=" + notification.tickerText
                        + " title=" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " text=" + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                        + " tap=" + shadowOf(notification.contentIntent).getSavedIntent().getDataString();
                // A line is printed when a different Notification object appears or the same one
                // reads differently, so a repost prints again while an unchanged notification is
                // not repeated.
                if (notification != last || !line.equals(lastLine)) {
                    System.out.println(line);
                }
                // last and lastLine carry over between calls, so a notification still showing from
                // the previous call is not printed twice.
                last = notification;
                lastLine = line;
            }
        }
        destroyServices();
    }
}
