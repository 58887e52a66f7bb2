// Stand-in for Flurry analytics (not served by the registries here): no analytics is collected,
// the agent only logs that it was started.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

    public static class Builder {
        private boolean logEnabled;

        public Builder withLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        public void build(Context context, String apiKey) {
            if (logEnabled) {
                Log.i("FlurryAgent", "started for " + context.getPackageName());
            }
        }
    }
}
