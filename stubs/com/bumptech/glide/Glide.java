// Stand-in for Glide (its androidx dependencies are not served, so it can't run whole here): with(context)
// .load(uri).submit() decodes the file at uri into a Bitmap on a background thread: an image's pixels, or a
// video's frame.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.InputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public class Glide {
    private final Context context;

    private Glide(Context context) {
        this.context = context;
    }

    public static Glide with(Context context) {
        return new Glide(context);
    }

    /**
     * Every call decodes afresh into a Bitmap; real Glide's load gives a Drawable request builder
     * unless asBitmap() is called, and it caches what it loads.
     */
    public Request load(Uri uri) {
        return new Request(uri);
    }

    public class Request {
        private final Uri uri;

        Request(Uri uri) {
            this.uri = uri;
        }

        public Future<Bitmap> submit() {
            return CompletableFuture.supplyAsync(this::decode);
        }

        private Bitmap decode() {
            Bitmap bitmap;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                throw new IllegalStateException("can't read " + uri, e);
            }
            if (bitmap == null) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(context, uri);
                    bitmap = retriever.getFrameAtTime();
                } catch (Exception e) {
                    bitmap = null;
                }
            }
            if (bitmap == null) {
                throw new IllegalStateException("can't decode " + uri);
            }
            return bitmap;
        }
    }
}
