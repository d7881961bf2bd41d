// Stand-in for the uni-app runtime (not served by any registry): the page's callback for a module call.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /**
     * Lacks uni-app's invokeAndKeepAlive, which lets a callback fire more than once.
     */
    void invoke(Object data);
}
