/*
 * Puts media into the dyusersdk subfolder of the app's external files folder, either by
 * downloading URLs on background threads or by copying local files, and deletes files from it
 * afterwards. Downloads report through DownEvent on the main thread, one event per URL, with the
 * saved path that DyHelper later turns into a content URI.
 */
package com.quanotra.uniplugin.dyusersdk.util;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class HttpHelper {

    public interface DownEvent {
        void onDone(String url, String savedPath);

        void onError(String url, String message);
    }

    /**
     * The URL's last path segment without its query; "" when there is none.
     */
    public static String fileName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        return null == name ? "" : name;
    }

    /**
     * The folder that the app shares files from; the FileProvider's paths cover it.
     */
    private static File shareDir(Context ctx) {
        File dir = new File(ctx.getExternalFilesDir(null), "dyusersdk");
        // mkdirs' result is ignored; it is false both on failure and when the folder already
        // exists.
        dir.mkdirs();
        return dir;
    }

    /**
     * Downloads on a background thread into the shared folder; the event is called on the main thread.
     */
    public static void download(Context ctx, String url, String name, DownEvent event) {
        Handler main = new Handler(Looper.getMainLooper());
        // The target is resolved before the thread starts, and an existing file with the same name
        // is replaced.
        File target = new File(shareDir(ctx), name);
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                // Any final status other than 200 fails, and onError gets the message "HTTP n".
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IllegalStateException("HTTP " + conn.getResponseCode());
                }
                try (InputStream in = conn.getInputStream()) {
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                main.post(() -> event.onDone(url, target.getPath()));
            } catch (Exception e) {
                main.post(() -> event.onError(url, e.getMessage()));
            }
        }).start();
    }

    /**
     * Downloads each URL, naming each file by fileName.
     */
    public static void download(Context ctx, JSONArray urls, DownEvent event) {
        for (Object url : urls) {
            // Each URL gets its own thread, so events arrive in completion order, not array order.
            // Two URLs with the same last segment write the same file.
            download(ctx, String.valueOf(url), fileName(String.valueOf(url)), event);
        }
    }

    /**
     * Copies a file (a path, or a file:// URL) into the shared folder; the new path, or null when it fails.
     */
    public static String copy(Context ctx, String path) {
        try {
            File src = new File(path.startsWith("file://") ? Uri.parse(path).getPath() : path);
            // The copy keeps the source's file name and replaces any file of that name already in
            // the folder.
            File target = new File(shareDir(ctx), src.getName());
            Files.copy(src.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return target.getPath();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Deletes those files; true when all are gone.
     */
    public static boolean deleteFile(Context ctx, JSONArray paths) {
        boolean deleted = true;
        for (Object path : paths) {
            // Each entry is treated as a plain path. A file that is already missing counts as
            // deleted, so deleting twice still returns true.
            File f = new File(String.valueOf(path));
            f.delete();
            // &= keeps the loop going after a failure, so every file is tried and one survivor
            // makes the result false.
            deleted &= !f.exists();
        }
        return deleted;
    }
}
