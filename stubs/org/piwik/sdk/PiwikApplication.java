// Stand-in for the Piwik SDK's PiwikApplication: an Application that makes its tracker from its own
// tracker URL and site id.
package org.piwik.sdk;

import android.app.Application;

public abstract class PiwikApplication extends Application {
    private Tracker tracker;

    public abstract String getTrackerUrl();

    public abstract Integer getSiteId();

    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = new Tracker(this, getTrackerUrl(), getSiteId());
        }
        return tracker;
    }
}
