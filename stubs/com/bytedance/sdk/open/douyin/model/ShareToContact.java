// Stand-in for the Douyin open SDK (not served by any registry): the share-to-contact request and answer.
package com.bytedance.sdk.open.douyin.model;

import android.os.Bundle;

import java.util.ArrayList;

public class ShareToContact {
    public static class Request extends BaseReq {
        public boolean video;
        /** Content URIs that Douyin may read. */
        public ArrayList<String> mMediaPaths;
        public String linkTitle;
        public String linkDescription;
        public String linkUrl;
        public String linkThumb;

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putBoolean("dy.video", video);
            bundle.putStringArrayList("dy.media", mMediaPaths);
            bundle.putString("dy.linkTitle", linkTitle);
            bundle.putString("dy.linkDescription", linkDescription);
            bundle.putString("dy.linkUrl", linkUrl);
            bundle.putString("dy.linkThumb", linkThumb);
        }
    }

    public static class Response extends BaseResp {
    }
}
