/*
 * Lets the photo picker get its bitmaps through Glide, using one shared instance.
 */
package com.quanotra.uniplugin.dyusersdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.huantansheng.easyphotos.engine.ImageEngine;

/**
 * The image engine that the picker loads its thumbnails with.
 */
public class GlideEngine implements ImageEngine {

    private static final GlideEngine instance = new GlideEngine();

    public static GlideEngine getInstance() {
        return instance;
    }

    @Override
    public Bitmap getCacheBitmap(Context context, Uri uri, int width, int height) throws Exception {
        // Blocks until Glide has decoded the image, so it cannot run on the main thread. It then
        // stretches the result to exactly width × height, without keeping the aspect ratio.
        return Bitmap.createScaledBitmap(Glide.with(context).load(uri).submit().get(), width, height, true);
    }
}
