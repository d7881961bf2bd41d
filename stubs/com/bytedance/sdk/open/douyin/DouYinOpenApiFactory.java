// Stand-in for the Douyin open SDK (not served by any registry): keeps the client key and creates the API.
package com.bytedance.sdk.open.douyin;

import android.app.Activity;

import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;

public class DouYinOpenApiFactory {
    private static String clientKey;

    public static void init(String key) {
        clientKey = key;
    }

    public static DouYinOpenApi create(Activity activity) {
        return new DouYinOpenApi(activity, clientKey);
    }
}
