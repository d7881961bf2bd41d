/*
 * Reads plugin call options from a fastjson object and turns them into the values the Douyin
 * helpers need: strings with defaults, numbers, booleans, string lists, share and media types, and
 * mini-app info. Every scalar reader goes through getValue, so an absent key and an empty string
 * are treated alike. initClient registers the app id with the SDK factory before any request is
 * built. Errors go back to the JS side in the same shape the response activity sends.
 */
package com.quanotra.uniplugin.dyusersdk.activity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bytedance.sdk.open.aweme.base.MicroAppInfo;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.quanotra.uniplugin.dyusersdk.DyHelper;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.List;

public class AppHelper {

    /**
     * Readies the Douyin client with the option's "appid". Without one the callback gets a 400 error
     * and false is returned.
     */
    public static boolean initClient(JSONObject option, UniJSCallback callback) {
        String appid = getValue(option, "appid", "");
        if (appid.length() == 0) {
            if (null != callback) {
                callback.invoke(makeError(400, "请传入appid参数"));
            }
            return false;
        }
        DouYinOpenApiFactory.init(appid);
        return true;
    }

    /**
     * The default is given when the key is absent or empty.
     */
    public static String getValue(JSONObject option, String key, String def) {
        String value = option == null ? null : option.getString(key);
        return null == value || value.length() == 0 ? def : value;
    }

    /**
     * Parses as a double and truncates toward zero, so "3.9" gives 3 and "-2.5" gives -2.
     * Non-numeric text throws NumberFormatException.
     */
    public static int getIntValue(JSONObject option, String key, int def) {
        String value = getValue(option, key, "");
        return value.length() == 0 ? def : (int) Double.parseDouble(value);
    }

    public static double getDoubleValue(JSONObject option, String key, double def) {
        String value = getValue(option, key, "");
        return value.length() == 0 ? def : Double.parseDouble(value);
    }

    /**
     * Only "true", in any letter case, gives true. Other non-empty text such as "1" or "yes" gives
     * false, not the default.
     */
    public static boolean getBoolean(JSONObject option, String key, boolean def) {
        String value = getValue(option, key, "");
        return value.length() == 0 ? def : Boolean.parseBoolean(value);
    }

    /**
     * Non-string items are dropped, so ["a", 1, "b"] gives [a, b]. A missing key gives an empty
     * list, but option must not be null.
     */
    public static List<String> getList(JSONObject option, String key) {
        List<String> list = new ArrayList<>();
        JSONArray array = option.getJSONArray(key);
        if (null != array) {
            for (Object item : array) {
                if (item instanceof String) {
                    list.add((String) item);
                }
            }
        }
        return list;
    }

    /**
     * Copies into an ArrayList because Bundle.putStringArrayList and the share request take that
     * concrete type.
     */
    public static ArrayList<String> getHashTags(JSONObject option, String key) {
        return new ArrayList<>(getList(option, key));
    }

    /**
     * "image" and "link" by name; anything else is video.
     */
    public static DyHelper.ShareType getShareType(JSONObject option, String key) {
        String value = getValue(option, key, "");
        return "image".equals(value) ? DyHelper.ShareType.image
                : "link".equals(value) ? DyHelper.ShareType.link : DyHelper.ShareType.video;
    }

    /**
     * "image" by name, or the enum's own name; anything else is video.
     */
    public static DyHelper.MediaType getMediaType(JSONObject option, String key) {
        String value = getValue(option, key, "");
        return "image".equals(value) || DyHelper.MediaType.DouyinOpenSDKShareMediaTypeImage.name().equals(value)
                ? DyHelper.MediaType.DouyinOpenSDKShareMediaTypeImage : DyHelper.MediaType.DouyinOpenSDKShareMediaTypeVideo;
    }

    /**
     * The mini-app from the option's object under key, or null without one.
     */
    public static MicroAppInfo getMcApp(JSONObject option, String key) {
        JSONObject mp = option.getJSONObject(key);
        if (null == mp) {
            return null;
        }
        MicroAppInfo info = new MicroAppInfo();
        // Maps the JS-side names onto the SDK fields, identifier to appId and startPageURL to
        // appUrl. Missing fields stay null.
        info.appId = mp.getString("identifier");
        info.appTitle = mp.getString("title");
        info.description = mp.getString("description");
        info.appUrl = mp.getString("startPageURL");
        return info;
    }

    public static boolean isImage(String name) {
        // The whole lower-cased name must match, so "A.JPG" is an image and "a.jpg.txt" is not. A
        // null name throws.
        return name.toLowerCase().matches(".*\\.(jpg|jpeg|png|gif|webp|bmp)");
    }

    /**
     * True when the share goes to Douyin's publish page.
     */
    public static boolean isPublishPage(JSONObject option) {
        return getBoolean(option, "shareToPublish", false);
    }

    /**
     * finished is always false here. The keys match the ones the response activity fills, so
     * callers read success and failure the same way.
     */
    public static JSONObject makeError(int code, String msg) {
        JSONObject api = new JSONObject();
        api.put("finished", false);
        api.put("errCode", code);
        api.put("errString", msg);
        return api;
    }
}
