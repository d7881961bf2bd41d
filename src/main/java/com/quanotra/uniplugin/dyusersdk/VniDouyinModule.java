/*
 * Exposes uni-app JS methods that drive Douyin login, sharing, the capture page, album picking and
 * some file utilities. Each entry point stores its JS callback and option object in static maps
 * under a KEY_* constant and sets the static current_run_type. A later picker result, from a
 * SelectCallback or from onActivityResult, goes through onPhotoGot, which reads current_run_type
 * to decide whether to share, share to a user, or return picked paths or details. Because the maps
 * and run type are static, a newer call replaces an older call's callback under the same key and
 * changes how a picker result that is still pending gets handled.
 */
package com.quanotra.uniplugin.dyusersdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bytedance.sdk.open.aweme.base.MicroAppInfo;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.bytedance.sdk.open.douyin.model.OpenRecord;
import com.huantansheng.easyphotos.EasyPhotos;
import com.huantansheng.easyphotos.callback.SelectCallback;
import com.huantansheng.easyphotos.models.album.entity.Photo;
import com.quanotra.uniplugin.dyusersdk.activity.AppHelper;
import com.quanotra.uniplugin.dyusersdk.util.AsyncQuery;
import com.quanotra.uniplugin.dyusersdk.util.HttpHelper;
import com.quanotra.uniplugin.dyusersdk.util.PHAssetHelper;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class VniDouyinModule extends UniModule {

    /**
     * Set from mUniSDKInstance at the start of most JS methods and read by getContext and
     * getAuthority. It stays null until one of those methods has run.
     */
    private static Context context;

    /**
     * Chooses the branch that onPhotoGot takes. onPhotoGotCancel replies only for Share.
     */
    public enum RunType {
        Share, Share2User, PickMedia, PickMediaGetDetail
    }

    /**
     * Keys into the callbacks and sources maps. They are public so the same keys can be passed to
     * getCall and getSource.
     */
    public static final String KEY_SHARE_USER = "keyshareuser";
    public static final String KEY_SHARE = "keyshare";
    public static final String KEY_START_CREATE = "keystartcreate";
    public static final String KEY_LOGIN = "ssoLogin";
    public static final String KEY_PICK_MEDIA = "KEY_PICK_MEDIA";
    public static final String KEY_PICK_MEDIA_GET_DETAIL = "KEY_PICK_MEDIA_GET_DETAIL";
    public static final String KEY_VIDEO_THUMB = "KEY_VIDEO_THUMB";

    /**
     * Option keys that ssoLogin skips when it turns the remaining keys into scopes, so these four
     * never become a checked or unchecked scope.
     */
    public static final List<String> WHITE_LIST = Arrays.asList("extraInfoData", "appid", "scope", "state");

    /**
     * Defaults to Share. The share, pick and detail methods set it. ssoLogin and startCreate leave
     * it unchanged, so it keeps whatever the previous call set.
     */
    public static RunType current_run_type = RunType.Share;

    /**
     * Returns null when nothing was stored under key. It also returns null when a null callback
     * was stored.
     */
    public static UniJSCallback getCall(String key) {
        if (callbacks.containsKey(key)) {
            return callbacks.get(key);
        } else {
            return null;
        }
    }

    /**
     * Map lookup, so an unknown key yields null.
     */
    public static JSONObject getSource(String key) {
        return sources.get(key);
    }

    /**
     * One entry per key, where the last write wins. No code here removes entries, so an old
     * callback stays reachable until it is overwritten.
     */
    private static Map<String, UniJSCallback> callbacks = new HashMap<String, UniJSCallback>();
    private static Map<String, JSONObject> sources = new HashMap<>();

    @UniJSMethod(uiThread = true)
    public void debugOn(JSONObject option, UniJSCallback callback) {
        // Sets the static flag that printLogger and printObjectLogger check. The callback is
        // invoked without a null check.
        VniDouyinModule.APP_DEBUG_ON = true;
        callback.invoke("debug模式已开启");
    }


    /**
     * Static, so once debugOn sets it, logging stays on for every instance. Nothing resets it.
     */
    public static boolean APP_DEBUG_ON = false;

    /**
     * Writes only when APP_DEBUG_ON is set. The message goes to logcat under the fixed tag
     * APP-DEBUGGER and is also written to standard output.
     */
    public static void printLogger(String tag, String message) {
        if (APP_DEBUG_ON) {
            Log.d("APP-DEBUGGER", message);
            System.out.printf("APP-DEBUGGER %s%n", message);
        }
    }

    /**
     * Serializes with fastjson only when debug is on, so disabled logging costs no serialization.
     * A failure during serialization is printed and not rethrown.
     */
    public static void printObjectLogger(String tag, Object object) {
        try {
            if (APP_DEBUG_ON) {
                printLogger(tag, JSONObject.toJSONString(object));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @UniJSMethod(uiThread = true)
    public void ssoLogin(JSONObject option, UniJSCallback callback) {

        context = mUniSDKInstance.getContext();
        // Stops here when AppHelper.initClient returns false. The install check runs only after
        // that.
        if (!AppHelper.initClient(option, callback)) {
            return;
        }
        if (!DyHelper.hasInstall(getActivity())) {
            callback.invoke(appNotInstall());
            return;
        }

        String state = AppHelper.getValue(option, "state", "");
        String scope = AppHelper.getValue(option, "scope", "user_info");

        Set<String> keySet = option.keySet();
        List<String> unChecked = new ArrayList<>();
        List<String> checked = new ArrayList<>();

        // There are two ways to pass scopes. With checked_scope or unchecked_scope present, each
        // is split on commas, so checked_scope "a,b" gives checked [a, b]. Otherwise every key
        // outside WHITE_LIST is sorted by its value.
        if (option.containsKey("checked_scope") || option.containsKey("unchecked_scope")) {
            String checked_scope = option.getString("checked_scope");
            if (null != checked_scope && checked_scope.length() > 0) {
                checked = Arrays.asList(checked_scope.split(","));
            }
            String unchecked_scope = option.getString("unchecked_scope");
            if (null != unchecked_scope && unchecked_scope.length() > 0) {
                unChecked = Arrays.asList(unchecked_scope.split(","));
            }
        } else {
            // Example: {appid:..., mobile:"true", friend:"0"} gives checked [mobile] and unchecked
            // [friend]. The values "true" and "checked" match in any case, and every other value,
            // including a missing one, counts as unchecked.
            for (String key : keySet) {
                if (!WHITE_LIST.contains(key)) {
                    String value = option.getString(key);
                    if ("true".equalsIgnoreCase(value) || "checked".equalsIgnoreCase(value)) {
                        checked.add(key);
                    } else {
                        unChecked.add(key);
                    }
                }
            }
        }

        // The callback and options are stored before login starts, so whatever handles the login
        // response can find them under KEY_LOGIN.
        callbacks.put(KEY_LOGIN, callback);
        sources.put(KEY_LOGIN, option);

        DyHelper.login(getActivity(), option, scope, state, unChecked, checked);

    }

    /**
     * Runs off the UI thread because Glide's submit().get() blocks until each file has loaded. A
     * path that fails to load is skipped, and the callback still reports finished true.
     */
    @UniJSMethod(uiThread = false)
    public void getVideoThumb(JSONObject option, UniJSCallback callback) {

        context = mUniSDKInstance.getContext();

        List<String> paths = AppHelper.getList(option, "paths");
        for (String path : paths) {
            try {
                File f = new File(path);
                Glide.with(getActivity()).load(Uri.fromFile(f)).submit().get();
            } catch (Exception e) {

            }
        }

        // Stored under KEY_VIDEO_THUMB, and the callback is also invoked directly below.
        callbacks.put(KEY_VIDEO_THUMB, callback);
        sources.put(KEY_VIDEO_THUMB, option);
        if (null != callback) {
            JSONObject ret = new JSONObject();
            ret.put("finished", true);
            callback.invoke(ret);
        }

    }

    @UniJSMethod(uiThread = true)
    public void hasPhotoPerm(JSONObject option, UniJSCallback callback) {


        context = mUniSDKInstance.getContext();
        // Checks the write and read storage permissions separately and reports each one. Nothing
        // is requested here.
        boolean writePhoto = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean readPhoto = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        JSONObject ret = new JSONObject();
        ret.put("finished", true);
        ret.put("read_photo", readPhoto);
        ret.put("write_photo", writePhoto);

        if (null != callback) {
            callback.invoke(ret);
        }

    }


    //判断API能力
    @UniJSMethod(uiThread = true)
    public void checkAbility(JSONObject option, UniJSCallback callback) {

        try {

            DouYinOpenApi douYinOpenApi = DouYinOpenApiFactory.create(getActivity());

            // A missing or empty ability gives a 400 error before any lookup.
            String name = option.getString("ability");
            if (null == name || "".equals(name)) {
                callback.invoke(errText("请输入ability参数", 400));
                return;
            }

            JSONObject ret = new JSONObject();
            ret.put("finished", true);


            // Names backed by the SDK ask the API built above. Other listed names report a fixed
            // false. An unknown name leaves result unset while finished stays true.
            switch (name) {
                case "supportShareToContacts":
                    ret.put("result", douYinOpenApi.isAppSupportShareToContacts());
                    break;
                case "supportMixMode":
                    ret.put("result", douYinOpenApi.isAppSupportMixShare());
                    break;
                case "supportShare":
                    ret.put("result", douYinOpenApi.isAppSupportShare());
                    break;
                case "supportSwitchAccount":
                    ret.put("result", douYinOpenApi.isSupportSwitchAccount());
                    break;
                case "shareSupportFileProvider":
                    ret.put("result", douYinOpenApi.isShareSupportFileProvider());
                    break;
                case "supportDouyinPublishStoryWithBackground":
                    ret.put("result", false);
                    break;
                case "supportDouyinLitePublishStoryWithBackground":
                    ret.put("result", false);
                    break;
                case "supportDouyinLite":
                    ret.put("result", false);
                    break;
                case "supportShareLunaMusicWithSticker":
                    ret.put("result", false);
                case "supportShareLunaMusic":
                    ret.put("result", false);
                case "supportMLBBAddGroup":
                    ret.put("result", false);
                    break;
                case "supportShareImageAlbumWithMusic":
                    ret.put("result", false);
                    break;
                case "supportImageAlbumMode":
                    ret.put("result", false);
                    break;
                case "supportDouyinHTS":
                    ret.put("result", false);
                    break;
                case "supportOpenRecordPage":
                    ret.put("result", douYinOpenApi.isSupportOpenRecordPage());
                    break;
                case "supportAuthorization":
                    ret.put("result", douYinOpenApi.isAppSupportAuthorization());
                    break;
                case "supportShareToPublish":
                    ret.put("result", douYinOpenApi.isAppSupportShareToPublish());
                    break;
                case "supportGameInvitation":
                    ret.put("result", false);
                    break;
                default:
                    break;
            }

            callback.invoke(ret);

        } catch (Exception e) {
            callback.invoke(errText("调用函数失败：" + e.getMessage(), 400));
            return;
        }

    }

    /**
     * 打开设置页面
     */
    @UniJSMethod(uiThread = true)
    public void openAppSetting(JSONObject option, UniJSCallback callback) {
        context = mUniSDKInstance.getContext();

        Activity currentActivity = getActivity();

        // Opens the system details page for this app's package. No callback is invoked.
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", currentActivity.getPackageName(), null);
        intent.setData(uri);
        currentActivity.startActivity(intent);
    }


    @UniJSMethod(uiThread = true)
    public void shareToUser(JSONObject option, UniJSCallback callback) {

        context = mUniSDKInstance.getContext();

        if (!AppHelper.initClient(option, callback)) {
            return;
        }
        if (!DyHelper.hasInstall(getActivity())) {
            callback.invoke(appNotInstall());
            return;
        }


        // This type applies only when no mediaUrl is given. The download branch decides between
        // image and video from the file name.
        final DyHelper.ShareType shareType = AppHelper.getShareType(option, "type");
        // Stored before any picker or download starts, so onPhotoGot's Share2User branch can read
        // this source and its link.
        callbacks.put(KEY_SHARE_USER, callback);
        sources.put(KEY_SHARE_USER, option);
        current_run_type = RunType.Share2User;


        String mediaUrl = AppHelper.getValue(option, "mediaUrl", "");
        final String mediaName = AppHelper.getValue(option, "mediaName", "");
        boolean downMedia = mediaUrl.length() > 0;
        if (downMedia) {
            // The file name comes from mediaName, or else from HttpHelper.fileName(mediaUrl). When
            // both are empty the call ends with error 500 before any download.
            String newName = mediaName;
            if (newName.length() == 0) {
                newName = HttpHelper.fileName(mediaUrl);
            }
            if (newName.length() == 0) {
                if (null != callback) {
                    callback.invoke(AppHelper.makeError(500, "请通过mediaName指定下载文件名"));
                }
                return;
            }
            final String finalMediaName = newName;
            HttpHelper.download(getActivity(), mediaUrl, newName, new HttpHelper.DownEvent() {
                @Override
                public void onDone(String fileUrl, String filePath) {
                    // The option object is the same one stored under KEY_SHARE_USER, so the saved
                    // path is visible to later readers of that source.
                    option.put("final_save_at", filePath);
                    boolean isImage = AppHelper.isImage(finalMediaName);
                    String state = AppHelper.getValue(option, "state", "");
                    // Decided from the name's type via AppHelper.isImage, shadowing the shareType
                    // read from the options.
                    DyHelper.ShareType shareType = isImage ? DyHelper.ShareType.image : DyHelper.ShareType.video;
                    DyHelper.share2user(getActivity(), option, shareType, state, filePath, null);
                }

                @Override
                public void onError(String fileUrl, String errMsg) {
                    if (null != callback) {
                        callback.invoke(AppHelper.makeError(400, errMsg));
                    }
                }
            });
        } else {
            if (shareType == DyHelper.ShareType.video) {
                // maxshare defaults to 1. onPhotoGot's Share2User branch uses only the first
                // picked path.
                int maxCount = AppHelper.getIntValue(option, "maxshare", 1);
                EasyPhotos.createAlbum(getActivity(), false, false, GlideEngine.getInstance())
                        .onlyVideo()
                        .setFileProviderAuthority(getAuthority())
                        .setCount(maxCount)
                        .start(new SelectCallback() {
                            @Override
                            public void onResult(ArrayList<Photo> photos, boolean isOriginal) {
                                onPhotoGot(photos, isOriginal);
                            }

                            @Override
                            public void onCancel() {
                                // onPhotoGotCancel replies only for RunType.Share, and this method
                                // has just set Share2User.
                                onPhotoGotCancel(400, "用户取消");
                            }
                        });
            } else if (shareType == DyHelper.ShareType.image) {
                int maxCount = AppHelper.getIntValue(option, "maxshare", 1);
                EasyPhotos.createAlbum(getActivity(), false, false, GlideEngine.getInstance())
                        .setVideo(false)
                        .setFileProviderAuthority(getAuthority())
                        .setCount(maxCount)
                        .start(new SelectCallback() {
                            @Override
                            public void onResult(ArrayList<Photo> photos, boolean isOriginal) {
                                onPhotoGot(photos, isOriginal);
                            }

                            @Override
                            public void onCancel() {
                                onPhotoGotCancel(400, "用户取消");
                            }
                        });
            } else if (shareType == DyHelper.ShareType.link) {
                // A link share needs no media, so an empty list gives an empty path. onPhotoGot
                // then passes the link object from the stored options.
                onPhotoGot(new ArrayList<>(), false);
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void startCreate(JSONObject option, UniJSCallback callback) {

        context = mUniSDKInstance.getContext();

        if (!AppHelper.initClient(option, callback)) {
            return;
        }
        if (!DyHelper.hasInstall(getActivity())) {
            callback.invoke(appNotInstall());
            return;
        }

        callbacks.put(KEY_START_CREATE, callback);
        sources.put(KEY_START_CREATE, option);

        // Builds the capture request from the options. callerLocalEntry names the activity that
        // receives the SDK's response.
        DouYinOpenApi douYinOpenApi = DouYinOpenApiFactory.create(getActivity());
        OpenRecord.Request request = new OpenRecord.Request();
        request.extras = DyHelper.getExtraInfoData(option);
        DyHelper.addCreateOptions(request, option);
        request.callerLocalEntry = "com.quanotra.uniplugin.dyusersdk.activity.DouYinOpenCaptureRespActivity";
        request.mState = AppHelper.getValue(option, "state", "");
        // The capture page opens only when the API exists and reports support for it.
        if (null != douYinOpenApi && douYinOpenApi.isSupportOpenRecordPage()) {
            douYinOpenApi.openRecordPage(request);
        }
        printObjectLogger("打开拍摄器", request);
    }


    /**
     * 通过媒体ID分享到抖音
     */
    @UniJSMethod(uiThread = true)
    public void shareMediaViaPaths(JSONObject option, UniJSCallback callback) {

        context = mUniSDKInstance.getContext();

        if (!AppHelper.initClient(option, callback)) {
            return;
        }
        if (!DyHelper.hasInstall(getActivity())) {
            callback.invoke(appNotInstall());
            return;
        }


        // Stored before validation because onPhotoGotCancel reads the callback under KEY_SHARE and
        // needs current_run_type set to Share to reply with the 401 errors below.
        callbacks.put(KEY_SHARE, callback);
        sources.put(KEY_SHARE, option);
        current_run_type = RunType.Share;
        JSONArray mediaIds = option.getJSONArray("mediaIds");
        if (null == mediaIds || mediaIds.size() == 0) {
            onPhotoGotCancel(401, "分享的内容不能为空");
            return;
        }
        final DyHelper.MediaType shareType = AppHelper.getMediaType(option, "sharetype");


        if (!DyHelper.hasShare(getActivity())) {
            onPhotoGotCancel(401, "暂时不支持分享");
            return;
        }

        String state = AppHelper.getValue(option, "state", "");
        ArrayList<String> hashTag = AppHelper.getHashTags(option, "hashtag");
        MicroAppInfo mcApp = AppHelper.getMcApp(option, "mpInfo");
        List<String> copyIds = new ArrayList<>();
        // Non-string entries are dropped, so ["a", 5, "b"] gives [a, b]. The ids go straight to
        // DyHelper.share with no picker.
        for (Object item : mediaIds) {
            if (item instanceof String) {
                copyIds.add((String) item);
            }
        }
        DyHelper.share(getActivity(), shareType, option, hashTag, state, mcApp, null, copyIds);


    }

    /**
     * 在UNI文件下载路径获取内容进行调用
     */
    @UniJSMethod(uiThread = true)
    public void shareMediaViaUniDownloadPaths(JSONObject option, UniJSCallback callback) {

        context = mUniSDKInstance.getContext();

        if (!AppHelper.initClient(option, callback)) {
            return;
        }
        if (!DyHelper.hasInstall(getActivity())) {
            callback.invoke(appNotInstall());
            return;
        }


        // Stored before validation so onPhotoGotCancel can deliver the 401 errors below.
        callbacks.put(KEY_SHARE, callback);
        sources.put(KEY_SHARE, option);
        current_run_type = RunType.Share;
        JSONArray mediaPaths = option.getJSONArray("mediaPaths");
        if (null == mediaPaths || mediaPaths.size() == 0) {
            onPhotoGotCancel(401, "分享的内容不能为空");
            return;
        }
        final DyHelper.MediaType shareType = AppHelper.getMediaType(option, "sharetype");


        if (!DyHelper.hasShare(getActivity())) {
            onPhotoGotCancel(401, "暂时不支持分享");
            return;
        }

        String state = AppHelper.getValue(option, "state", "");
        ArrayList<String> hashTag = AppHelper.getHashTags(option, "hashtag");
        MicroAppInfo mcApp = AppHelper.getMcApp(option, "mpInfo");
        List<String> copyIds = new ArrayList<>();
        // Each path is copied through HttpHelper.copy. Entries whose copy returns null are
        // skipped, so one bad path does not stop the rest.
        for (Object item : mediaPaths) {
            if (item instanceof String) {
                String copyTo = HttpHelper.copy(getActivity(), (String) item);
                if (null != copyTo) {
                    copyIds.add(copyTo);
                }

            }
        }

        if (copyIds.size() == 0) {
            onPhotoGotCancel(401, "分享的内容不能为空或者复制到共享目录失败");
            return;
        }

        // The copied locations are kept as fileids in the stored options, the same key that
        // deleteMediaByFileIds reads.
        option.put("fileids", copyIds);
        sources.put(KEY_SHARE, option);

        DyHelper.share(getActivity(), shareType, option, hashTag, state, mcApp, null, copyIds);


    }


    @UniJSMethod(uiThread = true)
    public void deleteMediaByFileIds(JSONObject option, UniJSCallback callback) {

        try {
            JSONArray fileids = option.getJSONArray("fileids");
            // finished reports HttpHelper.deleteFile's result. An exception is reported as error
            // 500.
            boolean deleted = HttpHelper.deleteFile(getActivity(), fileids);

            if (null != callback) {
                JSONObject ret = new JSONObject();
                ret.put("finished", deleted);
                callback.invoke(ret);
            }

        } catch (Exception e) {
            if (null != callback) {
                callback.invoke(AppHelper.makeError(500, e.getMessage()));
            }
        }
    }


    /**
     * 弹出挑选相册的界面，返回结果提取路径即可
     */
    @UniJSMethod(uiThread = true)
    public void pickMedia(JSONObject option, UniJSCallback callback) {
        context = mUniSDKInstance.getContext();


        DyHelper.MediaType type = AppHelper.getMediaType(option, "type");
        // max defaults to 5.
        int maxCount = AppHelper.getIntValue(option, "max", 5);
        AppHelper.getIntValue(option, "min", 1);

        // The picked paths are returned by onPhotoGot's PickMedia branch, which onActivityResult
        // reaches. A type other than video or image opens no picker.
        current_run_type = RunType.PickMedia;
        callbacks.put(KEY_PICK_MEDIA, callback);

        if (type == DyHelper.MediaType.DouyinOpenSDKShareMediaTypeVideo) {
            EasyPhotos.createAlbum(getActivity(), false, false, GlideEngine.getInstance())
                    .onlyVideo()
                    .setFileProviderAuthority(getAuthority())
                    .setCount(maxCount)
                    .start(new SelectCallback() {
                        @Override
                        public void onResult(ArrayList<Photo> photos, boolean isOriginal) {

                        }

                        @Override
                        public void onCancel() {
                            // The cancel goes to onPhotoGotCancel, which replies only while
                            // current_run_type is Share.
                            onPhotoGotCancel(400, "用户取消");
                        }
                    });
        }

        if (type == DyHelper.MediaType.DouyinOpenSDKShareMediaTypeImage) {
            EasyPhotos.createAlbum(getActivity(), false, false, GlideEngine.getInstance())
                    .setVideo(false)
                    .setFileProviderAuthority(getAuthority())
                    .setCount(maxCount)
                    .start(new SelectCallback() {
                        @Override
                        public void onResult(ArrayList<Photo> photos, boolean isOriginal) {

                        }

                        @Override
                        public void onCancel() {
                            onPhotoGotCancel(400, "用户取消");
                        }
                    });
        }


    }


    /**
     * 分享网络链接的视频
     */
    @UniJSMethod(uiThread = true)
    public void shareVideoUrl(JSONObject option, UniJSCallback callback) {
        context = mUniSDKInstance.getContext();

        if (!AppHelper.initClient(option, callback)) {
            return;
        }
        if (!DyHelper.hasInstall(getActivity())) {
            callback.invoke(appNotInstall());
            return;
        }

        String url = AppHelper.getValue(option, "url", "");
        if (url.length() == 0) {
            if (null != callback) {
                callback.invoke(AppHelper.makeError(500, "视频地址不能为空"));
            }
            return;
        }

        callbacks.put(KEY_SHARE, callback);
        sources.put(KEY_SHARE, option);
        current_run_type = RunType.Share;

        // filename is removed before it is read, so the name always falls back to
        // HttpHelper.fileName(url).
        option.remove("filename");
        final String filename = AppHelper.getValue(option, "filename", HttpHelper.fileName(url));
        final ArrayList<String> hashtag = AppHelper.getHashTags(option, "hashtag");
        final String state = AppHelper.getValue(option, "state", "");
        final MicroAppInfo appInfo = AppHelper.getMcApp(option, "mpInfo");

        HttpHelper.download(getActivity(), url, filename, new HttpHelper.DownEvent() {
            @Override
            public void onDone(String fileUrl, String filePath) {
                // The saved path is recorded in the options and stored again under KEY_SHARE
                // before sharing.
                option.put("final_save_at", filePath);
                sources.put(KEY_SHARE, option);

                List<String> copyIds = new ArrayList<>();
                copyIds.add(filePath);
                DyHelper.MediaType dyShareType = DyHelper.MediaType.DouyinOpenSDKShareMediaTypeVideo;
                // The suffix check is case-sensitive. "clip.png" shares as an image, while
                // "clip.PNG" or any other extension shares as a video.
                if (filePath.endsWith(".jpg") || filePath.endsWith(".png") || filePath.endsWith(".jpeg") || filePath.endsWith(".gif")) {
                    dyShareType = DyHelper.MediaType.DouyinOpenSDKShareMediaTypeImage;

                }

                DyHelper.share(getActivity(), dyShareType, option, hashtag, state, appInfo, null, copyIds);
            }

            @Override
            public void onError(String fileUrl, String errMsg) {
                if (null != callback) {
                    callback.invoke(AppHelper.makeError(400, errMsg));
                }
            }
        });

    }

    /**
     * 获取SDK的版本
     */
    @UniJSMethod(uiThread = true)
    public void sdkVersion(JSONObject option, UniJSCallback callback) {
        context = mUniSDKInstance.getContext();

        // Fixed value, returned as version with finished true.
        String currentVersion = "0.2.0.3";
        if (null != callback) {
            JSONObject ret = new JSONObject();
            ret.put("finished", true);
            ret.put("version", currentVersion);
            callback.invoke(ret);
        }
    }

    /**
     * 获取制定图片的封面
     */
    @UniJSMethod(uiThread = true)
    public void getCover(JSONObject option, UniJSCallback callback) {

        context = mUniSDKInstance.getContext();

        // Does nothing without a callback. path is required. type defaults to png, quality to 1.0,
        // and width to -1, which is passed to PHAssetHelper.getCover unchanged.
        if (null != callback) {
            String path = AppHelper.getValue(option, "path", "");
            if (path.length() == 0) {
                callback.invoke(AppHelper.makeError(400, "请传入path参数"));
                return;
            }
            String imageType = AppHelper.getValue(option, "type", "png");
            double quality = AppHelper.getDoubleValue(option, "quality", 1.0);
            double width = AppHelper.getDoubleValue(option, "width", -1);

            AsyncQuery.Result finalResult = PHAssetHelper.getCover(getActivity(), path, width);
            // A null result from PHAssetHelper.getCover becomes error 400.
            if (null == finalResult) {
                callback.invoke(AppHelper.makeError(400, "无法获取封面"));
                return;
            }
            Bitmap bitmap = finalResult.result;
            String base64 = PHAssetHelper.image2Base64(bitmap, imageType, quality);


            JSONObject ret = new JSONObject();
            ret.put("image_base64", base64);
            ret.put("finished", true);

            if (null != callback) {
                callback.invoke(ret);
            }


        }
    }

    /**
     * 获取文件的Md5
     */
    @UniJSMethod(uiThread = true)
    public void getMd5(JSONObject option, UniJSCallback callback) {
        context = mUniSDKInstance.getContext();
        // path is required. The digest from PHAssetHelper.getMd5 is returned as is under md5.
        String path = AppHelper.getValue(option, "path", "");
        if (path.length() == 0) {
            callback.invoke(AppHelper.makeError(400, "请传入path参数"));
            return;
        }
        String md5 = PHAssetHelper.getMd5(path);
        JSONObject ret = new JSONObject();
        ret.put("md5", md5);
        ret.put("finished", true);
        callback.invoke(ret);
    }

    /**
     * 获取视频的真实地址和设备原始地址
     */
    @UniJSMethod(uiThread = true)
    public void getMediaInfoAndPath(JSONObject option, UniJSCallback callback) {
        context = mUniSDKInstance.getContext();

        // Without a callback there is nothing to reply to, so no picker opens.
        if (null == callback) {
            return;
        }
        DyHelper.MediaType type = AppHelper.getMediaType(option, "type");
        int maxCount = AppHelper.getIntValue(option, "max", 5);
        current_run_type = RunType.PickMediaGetDetail;
        callbacks.put(KEY_PICK_MEDIA_GET_DETAIL, callback);
        // The options are stored so that onPhotoGot can read withmd5, withcover and withcoverwidth
        // when the selection arrives.
        sources.put(KEY_PICK_MEDIA_GET_DETAIL, option);

        if (type == DyHelper.MediaType.DouyinOpenSDKShareMediaTypeVideo) {
            EasyPhotos.createAlbum(getActivity(), false, false, GlideEngine.getInstance())
                    .onlyVideo()
                    .setFileProviderAuthority(getAuthority())
                    .setCount(maxCount)
                    .start(new SelectCallback() {
                        @Override
                        public void onResult(ArrayList<Photo> photos, boolean isOriginal) {

                        }

                        @Override
                        public void onCancel() {
                            onPhotoGotCancel(400, "用户取消");
                        }
                    });
        }

        if (type == DyHelper.MediaType.DouyinOpenSDKShareMediaTypeImage) {
            EasyPhotos.createAlbum(getActivity(), false, false, GlideEngine.getInstance())
                    .setVideo(false)
                    .setFileProviderAuthority(getAuthority())
                    .setCount(maxCount)
                    .start(new SelectCallback() {
                        @Override
                        public void onResult(ArrayList<Photo> photos, boolean isOriginal) {

                        }

                        @Override
                        public void onCancel() {
                            onPhotoGotCancel(400, "用户取消");
                        }
                    });
        }
    }


    @UniJSMethod(uiThread = true)
    public void downloadMedia(JSONObject option, UniJSCallback callback) {
        context = mUniSDKInstance.getContext();

        // The urls array must be non-empty. Otherwise error 500 is returned.
        JSONArray urldata = option.getJSONArray("urls");

        if (null == urldata || urldata.size() == 0) {
            if (null != callback) {
                callback.invoke(AppHelper.makeError(500, "视频地址不能为空"));
            }
            return;
        }

        // Keyed by URL, so a URL listed twice leaves one map entry while still adding two to done.
        final Map<String, String> success = new HashMap<>();
        final Map<String, String> fail = new HashMap<>();
        // Results are collected per URL, and the callback fires once every URL has reported,
        // counted by done, so a URL listed twice still counts twice.
        final AtomicInteger done = new AtomicInteger();
        HttpHelper.download(getActivity(), urldata, new HttpHelper.DownEvent() {
            @Override
            public void onDone(String url, String err) {
                // As with DownEvent elsewhere, the second argument of onDone is the saved file
                // path, so success maps each URL to its path.
                success.put(url, err);
                // Example: with 3 URLs, two successes and one failure in any order, only the third
                // increment reaches 3, so the callback fires once.
                if (done.incrementAndGet() == urldata.size()) {
                    JSONObject finalRes = new JSONObject();
                    finalRes.put("source", option);
                    finalRes.put("finished", true);
                    finalRes.put("success_files", success);
                    finalRes.put("fail_files", fail);
                    callback.invoke(finalRes);
                }
            }

            @Override
            public void onError(String url, String err) {
                fail.put(url, err);
                if (done.incrementAndGet() == urldata.size()) {
                    JSONObject finalRes = new JSONObject();
                    finalRes.put("source", option);
                    finalRes.put("finished", true);
                    finalRes.put("success_files", success);
                    finalRes.put("fail_files", fail);
                    callback.invoke(finalRes);
                }
            }
        });
    }

    /**
     * Same reply shape as errText, with code 401 and a fixed message.
     */
    private JSONObject appNotInstall() {
        JSONObject api = new JSONObject();
        api.put("finished", false);
        api.put("errCode", 401);
        api.put("errString", "未安装抖音App");
        return api;
    }


    /**
     * Common error reply: finished false, plus errCode and errString.
     */
    private JSONObject errText(String msg, int code) {
        JSONObject api = new JSONObject();
        api.put("finished", false);
        api.put("errCode", code);
        api.put("errString", msg);
        return api;
    }

    @UniJSMethod(uiThread = true)
    public void shareMedia(JSONObject option, UniJSCallback callback) {

        context = mUniSDKInstance.getContext();

        if (!AppHelper.initClient(option, callback)) {
            return;
        }
        if (!DyHelper.hasInstall(getActivity())) {
            callback.invoke(appNotInstall());
            return;
        }


        DyHelper.MediaType shareType = AppHelper.getMediaType(option, "type");
        // maxshare defaults to 12. A video on the publish page, as AppHelper.isPublishPage
        // decides, is forced to 1.
        int maxShare = AppHelper.getIntValue(option, "maxshare", 12);
        if (AppHelper.isPublishPage(option) && shareType == DyHelper.MediaType.DouyinOpenSDKShareMediaTypeVideo) {
            maxShare = 1;
        }
        // Stored before the hasShare check so onPhotoGotCancel can deliver its 401 under
        // KEY_SHARE.
        callbacks.put(KEY_SHARE, callback);
        sources.put(KEY_SHARE, option);
        current_run_type = RunType.Share;


        if (!DyHelper.hasShare(getActivity())) {
            onPhotoGotCancel(401, "暂时不支持分享");
            return;
        }


        if (shareType == DyHelper.MediaType.DouyinOpenSDKShareMediaTypeVideo) {
            EasyPhotos.createAlbum(getActivity(), false, false, GlideEngine.getInstance())
                    .onlyVideo()
                    .setFileProviderAuthority(getAuthority())
                    .setCount(maxShare)
                    .start(new SelectCallback() {
                        @Override
                        public void onResult(ArrayList<Photo> photos, boolean isOriginal) {
                            onPhotoGot(photos, isOriginal);
                        }

                        @Override
                        public void onCancel() {
                            onPhotoGotCancel(400, "用户取消");
                        }
                    });
        }

        if (shareType == DyHelper.MediaType.DouyinOpenSDKShareMediaTypeImage) {
            EasyPhotos.createAlbum(getActivity(), false, false, GlideEngine.getInstance())
                    .setVideo(false)
                    .setFileProviderAuthority(getAuthority())
                    .setCount(maxShare)
                    .start(new SelectCallback() {
                        @Override
                        public void onResult(ArrayList<Photo> photos, boolean isOriginal) {
                            onPhotoGot(photos, isOriginal);
                        }

                        @Override
                        public void onCancel() {
                            onPhotoGotCancel(400, "用户取消");
                        }
                    });
        }


    }

    private void onPhotoGot(final ArrayList<Photo> photos, boolean isOriginal) {
        // Share rebuilds the share arguments from the options stored under KEY_SHARE and reads the
        // media type from "type". It passes the picked photos with no ids.
        if (current_run_type == RunType.Share) {
            JSONObject source = sources.get(KEY_SHARE);
            String state = AppHelper.getValue(source, "state", "");
            ArrayList<String> hashtag = AppHelper.getHashTags(source, "hashtag");
            DyHelper.MediaType shareType = AppHelper.getMediaType(source, "type");
            MicroAppInfo mcApp = AppHelper.getMcApp(source, "mpInfo");
            DyHelper.share(getActivity(), shareType, source, hashtag, state, mcApp, photos, null);
        } else if (current_run_type == RunType.Share2User) {
            // Share2User shares only the first picked path, or an empty path when nothing was
            // picked. link may be absent from the source.
            JSONObject source = sources.get(KEY_SHARE_USER);
            DyHelper.ShareType shareType = AppHelper.getShareType(source, "type");
            JSONObject link = source.getJSONObject("link");
            String path = photos != null && !photos.isEmpty() ? photos.get(0).path : "";
            String state = AppHelper.getValue(source, "state", "");
            DyHelper.share2user(getActivity(), source, shareType, state, path, link);
        } else if (current_run_type == RunType.PickMedia) {
            //挑选媒体文件
            List<String> paths = new ArrayList<>();
            // A null or empty selection still replies, with an empty selected list.
            if (null != photos && !photos.isEmpty()) {
                for (Photo p : photos) {
                    paths.add(p.path);
                }
            }
            JSONObject ret = new JSONObject();
            ret.put("selected", paths);
            ret.put("finished", true);

            UniJSCallback call = VniDouyinModule.getCall(KEY_PICK_MEDIA);
            if (null != call) {
                call.invoke(ret);
            }

        } else if (current_run_type == RunType.PickMediaGetDetail) {
            //获取媒体详情
            List<JSONObject> videos = new ArrayList<>();
            // Each photo gets PHAssetHelper.getExtraInfo plus optional extras. withcover adds its
            // size and a jpg cover at quality 0.8 scaled to withcoverwidth (default 600). Without
            // it, only the size is read, at width -1.
            if (null != photos && !photos.isEmpty()) {

                JSONObject source = VniDouyinModule.getSource(KEY_PICK_MEDIA_GET_DETAIL);
                boolean withMd5 = AppHelper.getBoolean(source, "withmd5", false);
                boolean withCover = AppHelper.getBoolean(source, "withcover", false);
                double coverWidth = AppHelper.getDoubleValue(source, "withcoverwidth", 600);


                for (Photo p : photos) {
                    JSONObject fileInfo = PHAssetHelper.getExtraInfo(p);
                    String fp = fileInfo.getString("path");
                    if (withMd5) {
                        String md5 = PHAssetHelper.getMd5(fp);
                        fileInfo.put("md5", md5);
                    }
                    if (withCover) {
                        AsyncQuery.Result finalResult = PHAssetHelper.getCover(getActivity(), fp, coverWidth);
                        if (null != finalResult) {
                            fileInfo.put("height", finalResult.imageHeight);
                            fileInfo.put("width", finalResult.imageWidth);
                            String cover = PHAssetHelper.image2Base64(finalResult.result, "jpg", 0.8);
                            fileInfo.put("cover", cover);
                        } else {
                            // When no cover could be made the cover key is set to null. height and
                            // width are not added in that case.
                            fileInfo.put("cover", null);
                        }

                    } else {
                        AsyncQuery.Result finalResult = PHAssetHelper.getCover(getActivity(), fp, -1);
                        if (null != finalResult) {
                            fileInfo.put("height", finalResult.imageHeight);
                            fileInfo.put("width", finalResult.imageWidth);
                        }
                    }

                    videos.add(fileInfo);
                }
            }
            JSONObject ret = new JSONObject();
            ret.put("selected", videos);
            ret.put("finished", true);

            UniJSCallback call = VniDouyinModule.getCall(KEY_PICK_MEDIA_GET_DETAIL);
            if (null != call) {
                call.invoke(ret);
            }

        }
    }

    private void onPhotoGotCancel(int err, String msg) {
        // Only Share gets a reply, made with AppHelper.makeError plus the stored source. For other
        // run types a cancel produces no callback here.
        if (current_run_type == RunType.Share) {
            UniJSCallback call = VniDouyinModule.getCall(KEY_SHARE);
            JSONObject api = AppHelper.makeError(err, msg);
            api.put("source", VniDouyinModule.getSource(KEY_SHARE));
            call.invoke(api);
        }
    }


    private Activity getActivity() {
        // Casts the instance context, so every method that calls this assumes the module runs
        // inside an Activity.
        return (Activity) this.mUniSDKInstance.getContext();
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Builds the FileProvider authority from the package name, for example
     * "com.example.app.dyusersdk.fileprovider". It falls back to the "com.quanotra" prefix when no
     * context has been recorded yet. It must match the authority of a declared provider.
     */
    public static String getAuthority() {
        Context activity = getContext();
        String packageName = activity != null ? activity.getPackageName() : "com.quanotra";
        return packageName + ".dyusersdk.fileprovider";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, reading the picker's EasyPhotos.RESULT_PHOTOS extra. super is
        // always called.
        if (resultCode == Activity.RESULT_OK) {
            ArrayList<Photo> photos = data.getParcelableArrayListExtra(EasyPhotos.RESULT_PHOTOS);
            // isOriginal is passed as false because this route has no such flag.
            onPhotoGot(photos, false);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @UniJSMethod(uiThread = true)
    public void hasDouyin(JSONObject option, UniJSCallback callback) {

        context = mUniSDKInstance.getContext();

        // Stops when initClient fails. Otherwise the reply reports whether the app is installed,
        // and the callback is invoked only when present.
        if (!AppHelper.initClient(option, callback)) {
            return;
        }

        if (null != callback) {
            JSONObject ret = new JSONObject();
            ret.put("finished", true);
            ret.put("installed", DyHelper.hasInstall(getActivity()));
            callback.invoke(ret);
        }

    }


}
