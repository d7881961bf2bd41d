/*
 * Holds a loaded cover bitmap together with the source image's original width and height.
 */
package com.quanotra.uniplugin.dyusersdk.util;

import android.graphics.Bitmap;

public class AsyncQuery {

    public static class Result {
        public Bitmap result;
        public int imageWidth;
        public int imageHeight;
    }
}
