// Stand-in for the EasyPhotos picker library (not served by any registry): createAlbum gives a builder whose
// start opens PickerActivity for a result from the host activity.
package com.huantansheng.easyphotos;

import android.app.Activity;
import android.content.Intent;

import com.huantansheng.easyphotos.callback.SelectCallback;
import com.huantansheng.easyphotos.engine.ImageEngine;
import com.huantansheng.easyphotos.ui.PickerActivity;

public class EasyPhotos {
    public static final String RESULT_PHOTOS = "keyOfEasyPhotosResult";
    public static final int REQUEST_CODE = 0x1001;

    /** The engine and callback of the picker now open. */
    public static ImageEngine imageEngine;
    public static SelectCallback selectCallback;

    /**
     * isShowCamera and useWidth are ignored; EasyPhotos offers a camera entry when isShowCamera is
     * true.
     */
    public static AlbumBuilder createAlbum(Activity activity, boolean isShowCamera, boolean useWidth, ImageEngine engine) {
        imageEngine = engine;
        return new AlbumBuilder(activity);
    }

    public static class AlbumBuilder {
        private final Activity activity;
        private final Intent intent;

        AlbumBuilder(Activity activity) {
            this.activity = activity;
            this.intent = new Intent(activity, PickerActivity.class);
        }

        public AlbumBuilder onlyVideo() {
            intent.putExtra("onlyVideo", true);
            return this;
        }

        /**
         * setVideo(true) shows only videos here; in EasyPhotos it adds videos beside images.
         */
        public AlbumBuilder setVideo(boolean video) {
            intent.putExtra("onlyVideo", video);
            return this;
        }

        public AlbumBuilder setFileProviderAuthority(String authority) {
            intent.putExtra("authority", authority);
            return this;
        }

        public AlbumBuilder setCount(int count) {
            intent.putExtra("count", count);
            return this;
        }

        public void start(SelectCallback callback) {
            selectCallback = callback;
            activity.startActivityForResult(intent, REQUEST_CODE);
        }
    }
}
