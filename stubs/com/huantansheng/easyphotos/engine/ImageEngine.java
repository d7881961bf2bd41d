// Stand-in for the EasyPhotos picker library (not served by any registry): loads the picker's thumbnails.
package com.huantansheng.easyphotos.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public interface ImageEngine {
    /**
     * Only getCacheBitmap is declared; EasyPhotos' engine also declares photo and GIF loaders.
     */
    Bitmap getCacheBitmap(Context context, Uri uri, int width, int height) throws Exception;
}
