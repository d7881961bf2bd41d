/*
 * Builds Douyin open-SDK requests for authorization, for sharing to the feed or publish page, and
 * for sharing to a contact. Each request goes to a fresh DouYinOpenApi made from the calling
 * activity. Every request passes through fill, which sets the caller's state, copies the option's
 * extraInfoData into extras and names the response activity, so each answer arrives there and not
 * back at the caller. Local files become FileProvider content URIs with read access granted to the
 * Douyin package before the request is sent. AppHelper.initClient registers the app id with the
 * same factory.
 */
package com.quanotra.uniplugin.dyusersdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;
import com.bytedance.sdk.open.aweme.base.MicroAppInfo;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.bytedance.sdk.open.douyin.model.Authorization;
import com.bytedance.sdk.open.douyin.model.BaseReq;
import com.bytedance.sdk.open.douyin.model.OpenRecord;
import com.bytedance.sdk.open.douyin.model.Share;
import com.bytedance.sdk.open.douyin.model.ShareToContact;
import com.huantansheng.easyphotos.models.album.entity.Photo;
import com.quanotra.uniplugin.dyusersdk.activity.AppHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DyHelper {

    /**
     * Chooses share2user's payload: a media path for video or image, or the link object for link.
     */
    public enum ShareType {
        video, image, link
    }

    /**
     * Only the video value is tested; the image value sends a share with video set to false.
     */
    public enum MediaType {
        DouyinOpenSDKShareMediaTypeVideo, DouyinOpenSDKShareMediaTypeImage
    }

    /**
     * Every request's answer comes back through this activity.
     */
    private static final String CALLER_LOCAL_ENTRY = "com.quanotra.uniplugin.dyusersdk.activity.DouYinOpenCaptureRespActivity";

    public static boolean hasInstall(Activity activity) {
        return DouYinOpenApiFactory.create(activity).isAppInstalled();
    }

    public static boolean hasShare(Activity activity) {
        return DouYinOpenApiFactory.create(activity).isAppSupportShare();
    }

    /**
     * The required scope is passed unchanged. unChecked and checked become comma-joined optional
     * scopes, so [a, b] gives "a,b" and an empty list gives an empty string. String.join throws on
     * a null list, so both lists must be given.
     */
    public static void login(Activity activity, JSONObject option, String scope, String state, List<String> unChecked, List<String> checked) {
        Authorization.Request request = new Authorization.Request();
        request.scope = scope;
        request.optionalScope0 = String.join(",", unChecked);
        request.optionalScope1 = String.join(",", checked);
        fill(request, option, state);
        DouYinOpenApiFactory.create(activity).authorize(request);
    }

    /**
     * Shares the picked photos' paths, or else the given file paths.
     */
    public static void share(Activity activity, MediaType type, JSONObject option, ArrayList<String> hashTags, String state,
                             MicroAppInfo mcApp, ArrayList<Photo> photos, List<String> fileIds) {
        // photos wins: when it is non-null, fileIds is ignored even if the photo list is empty.
        // With both null the request carries no media.
        List<String> paths = new ArrayList<>();
        if (null != photos) {
            for (Photo p : photos) {
                paths.add(p.path);
            }
        } else if (null != fileIds) {
            paths.addAll(fileIds);
        }
        Share.Request request = new Share.Request();
        request.video = type == MediaType.DouyinOpenSDKShareMediaTypeVideo;
        request.mMediaPaths = contentUris(activity, paths);
        request.mHashTagList = hashTags;
        request.mMicroAppInfo = mcApp;
        // Reads the option's shareToPublish flag, which is false when absent or empty.
        request.shareToPublish = AppHelper.isPublishPage(option);
        fill(request, option, state);
        DouYinOpenApiFactory.create(activity).share(request);
    }

    /**
     * Shares the image or video at path to a Douyin contact, or the link object for ShareType.link.
     */
    public static void share2user(Activity activity, JSONObject option, ShareType type, String state, String path, JSONObject link) {
        ShareToContact.Request request = new ShareToContact.Request();
        // For link, a null link object leaves every link field unset, and the path argument is
        // never used.
        if (type == ShareType.link) {
            if (null != link) {
                request.linkTitle = link.getString("title");
                request.linkDescription = link.getString("description");
                request.linkUrl = link.getString("url");
                request.linkThumb = link.getString("thumb");
            }
        } else {
            request.video = type == ShareType.video;
            List<String> paths = new ArrayList<>();
            // The single path is wrapped in a list so it goes through the same URI conversion as
            // share.
            paths.add(path);
            request.mMediaPaths = contentUris(activity, paths);
        }
        fill(request, option, state);
        DouYinOpenApiFactory.create(activity).shareToContacts(request);
    }

    /**
     * Every value under extraInfoData is stored as a string, so {"n":1} puts "1" under n. A
     * missing key gives an empty Bundle, but option itself must not be null.
     */
    public static Bundle getExtraInfoData(JSONObject option) {
        Bundle extras = new Bundle();
        JSONObject data = option.getJSONObject("extraInfoData");
        if (null != data) {
            for (String key : data.keySet()) {
                extras.putString(key, data.getString(key));
            }
        }
        return extras;
    }

    /**
     * The record page starts with the option's hashtags.
     */
    public static void addCreateOptions(OpenRecord.Request request, JSONObject option) {
        // Missing or non-string hashtags store an empty list under hashtag rather than no entry.
        // This does not go through fill.
        request.extras.putStringArrayList("hashtag", AppHelper.getHashTags(option, "hashtag"));
    }

    /**
     * Each request builder calls this after setting its own fields. It replaces extras with a
     * fresh Bundle every time.
     */
    private static void fill(BaseReq request, JSONObject option, String state) {
        request.mState = state;
        request.extras = getExtraInfoData(option);
        request.callerLocalEntry = CALLER_LOCAL_ENTRY;
    }

    /**
     * Files reach Douyin as this app's FileProvider URIs, readable by Douyin's package.
     */
    private static ArrayList<String> contentUris(Activity activity, List<String> paths) {
        ArrayList<String> uris = new ArrayList<>();
        for (String path : paths) {
            // getUriForFile throws when the file lies outside the authority's configured paths,
            // such as the folder HttpHelper fills.
            Uri uri = FileProvider.getUriForFile(activity, VniDouyinModule.getAuthority(), new File(path));
            // Without this grant the Douyin package has no read access to the content URI.
            activity.grantUriPermission(DouYinOpenApi.DOUYIN_PACKAGE, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uris.add(uri.toString());
        }
        return uris;
    }
}
