// Stand-in for the uni-app runtime (not served by any registry): the page instance that a module belongs to.
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    /** The page's activity. */
    public Context getContext() {
        return context;
    }
}
