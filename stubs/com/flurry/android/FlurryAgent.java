// Stand-in for the Flurry analytics service, which can't be had here: it only logs its set-up.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {

    public static class Builder {
        private boolean logEnabled;

        public Builder withLogEnabled(boolean enabled) {
            logEnabled = enabled;
            return this;
        }

        /**
         * Ignores apiKey, which real Flurry needs to start analytics.
         */
        public void build(Context context, String apiKey) {
            Log.i("FlurryAgent", "started for " + context.getPackageName() + ", log " + logEnabled);
        }
    }
}
