/*
 * Works on picked media for the JS side. It loads a cover bitmap through Glide and reports the
 * source's size, encodes a bitmap as Base64, hashes a file with MD5, and describes a picked Photo
 * as JSON. getCover and getMd5 turn every error into null, and getCover blocks on Glide, so it
 * must run off the main thread.
 */
package com.quanotra.uniplugin.dyusersdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.huantansheng.easyphotos.models.album.entity.Photo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class PHAssetHelper {

    /**
     * An image's pixels or a video's frame, scaled to width when width > 0, with the source's size; null
     * when the file can't be read.
     */
    public static AsyncQuery.Result getCover(Context ctx, String path, double width) {
        try {
            // submit().get() blocks until Glide has decoded the file and cannot be called on the
            // main thread.
            Bitmap bitmap = Glide.with(ctx).load(Uri.fromFile(new File(path))).submit().get();
            AsyncQuery.Result result = new AsyncQuery.Result();
            result.imageWidth = bitmap.getWidth();
            result.imageHeight = bitmap.getHeight();
            // Height keeps the aspect ratio and is at least 1 px. A 1920×1080 source at width 300
            // gives 300×168, since 300·1080/1920 = 168.75 is truncated.
            result.result = width > 0 ? Bitmap.createScaledBitmap(bitmap, (int) width,
                    (int) Math.max(1, width * bitmap.getHeight() / bitmap.getWidth()), true) : bitmap;
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Base64 of the bitmap as "jpg" or png, quality 0..1.
     */
    public static String image2Base64(Bitmap bitmap, String type, double quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only "jpg" or "jpeg", in any case, choose JPEG. Any other type, null included, gives
        // PNG, which ignores quality.
        Bitmap.CompressFormat format = "jpg".equalsIgnoreCase(type) || "jpeg".equalsIgnoreCase(type)
                ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        // quality 0.85 gives 85. Values outside 0..1 give a number outside 0..100, which compress
        // rejects.
        bitmap.compress(format, (int) (quality * 100), out);
        // NO_WRAP keeps the Base64 text on one line with no newline characters.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * The file's MD5 as lower-case hex; null when it can't be read.
     */
    public static String getMd5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            // Reads in 8 KB chunks, and read returns -1 at end of file, which stops the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                md5.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest()) {
                // Each byte becomes two lower-case hex digits, so the 16-byte digest always gives
                // 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Copies the picked Photo's fields under the same names so the JS side can show them or send
     * them on.
     */
    public static JSONObject getExtraInfo(Photo photo) {
        JSONObject info = new JSONObject();
        info.put("path", photo.path);
        info.put("name", photo.name);
        info.put("type", photo.type);
        info.put("size", photo.size);
        info.put("duration", photo.duration);
        return info;
    }
}
