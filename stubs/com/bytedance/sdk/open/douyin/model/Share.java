// Stand-in for the Douyin open SDK (not served by any registry): the share request and answer.
package com.bytedance.sdk.open.douyin.model;

import android.os.Bundle;

import com.bytedance.sdk.open.aweme.base.MicroAppInfo;

import java.util.ArrayList;

public class Share {
    public static class Request extends BaseReq {
        public boolean video;
        /** Content URIs that Douyin may read. */
        public ArrayList<String> mMediaPaths;
        public ArrayList<String> mHashTagList;
        public MicroAppInfo mMicroAppInfo;
        public boolean shareToPublish;

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putBoolean("dy.video", video);
            bundle.putStringArrayList("dy.media", mMediaPaths);
            bundle.putStringArrayList("dy.hashtags", mHashTagList);
            bundle.putBoolean("dy.publish", shareToPublish);
            // Only the mini-app's appId is sent; its title, description and URL are dropped,
            // unlike the SDK.
            if (mMicroAppInfo != null) {
                bundle.putString("dy.microApp", mMicroAppInfo.appId);
            }
        }
    }

    public static class Response extends BaseResp {
    }
}
