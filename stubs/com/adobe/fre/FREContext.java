// Stand-in for the Adobe AIR runtime's Java API (FlashRuntimeExtensions), which no registry serves.
// The host gives the context its Activity; each status event is printed and kept in statusEvents
// as "code/level", where the host and the tests read what reached the ActionScript side.
package com.adobe.fre;

import android.app.Activity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class FREContext {
    public final List<String> statusEvents = new CopyOnWriteArrayList<String>();
    private Activity activity;

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void dispatchStatusEventAsync(String code, String level) {
        System.out.println("StatusEvent " + code + " " + level);
        statusEvents.add(code + "/" + level);
    }
}
