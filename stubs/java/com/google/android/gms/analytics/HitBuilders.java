// Stand-in for the hit builders of Google Analytics, which no registry serves. A hit is a map of
// measurement-protocol parameters.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    /**
     * A user event: category, action and label.
     */
    public static class EventBuilder {
        private final Map<String, String> myHit = new HashMap<String, String>();

        public EventBuilder() {
            myHit.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            myHit.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            myHit.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            myHit.put("&el", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(myHit);
        }
    }

    /**
     * A screen view of the tracker's current screen.
     */
    public static class AppViewBuilder {

        public AppViewBuilder() {
        }

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
