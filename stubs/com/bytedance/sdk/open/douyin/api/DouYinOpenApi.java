// Stand-in for the Douyin open SDK (not served by any registry). Installed and supported mean that the
// Douyin app's package is installed; a request starts Douyin's activity with the request in its intent,
// and Douyin answers by starting the request's callerLocalEntry, whose intent handleIntent reads.
package com.bytedance.sdk.open.douyin.api;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.bytedance.sdk.open.douyin.model.Authorization;
import com.bytedance.sdk.open.douyin.model.BaseReq;
import com.bytedance.sdk.open.douyin.model.BaseResp;
import com.bytedance.sdk.open.douyin.model.OpenRecord;
import com.bytedance.sdk.open.douyin.model.Share;
import com.bytedance.sdk.open.douyin.model.ShareToContact;

public class DouYinOpenApi {
    public static final String DOUYIN_PACKAGE = "com.ss.android.ugc.aweme";
    public static final String DOUYIN_ENTRY = "douyinapp.DouyinAppActivity";

    public interface EventHandler {
        void onResp(BaseResp resp);
    }

    private final Activity activity;
    private final String clientKey;

    public DouYinOpenApi(Activity activity, String clientKey) {
        this.activity = activity;
        this.clientKey = clientKey;
    }

    public boolean isAppInstalled() {
        try {
            activity.getPackageManager().getPackageInfo(DOUYIN_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Each of these support checks only asks whether the Douyin package is installed, whereas the
     * real SDK also checks that the installed Douyin version supports the feature.
     */
    public boolean isAppSupportShareToContacts() { return isAppInstalled(); }
    public boolean isAppSupportMixShare() { return isAppInstalled(); }
    public boolean isAppSupportShare() { return isAppInstalled(); }
    public boolean isSupportSwitchAccount() { return isAppInstalled(); }
    public boolean isShareSupportFileProvider() { return isAppInstalled(); }
    public boolean isSupportOpenRecordPage() { return isAppInstalled(); }
    public boolean isAppSupportAuthorization() { return isAppInstalled(); }
    public boolean isAppSupportShareToPublish() { return isAppInstalled(); }

    public boolean authorize(Authorization.Request request) { return send("auth", request); }
    public boolean share(Share.Request request) { return send("share", request); }
    public boolean shareToContacts(ShareToContact.Request request) { return send("contact", request); }
    public boolean openRecordPage(OpenRecord.Request request) { return send("record", request); }

    private boolean send(String type, BaseReq request) {
        if (!isAppInstalled()) {
            return false;
        }
        Bundle bundle = new Bundle();
        request.toBundle(bundle);
        bundle.putString("dy.type", type);
        bundle.putString("dy.clientKey", clientKey);
        bundle.putString("dy.package", activity.getPackageName());
        activity.startActivity(new Intent().setClassName(DOUYIN_PACKAGE, DOUYIN_ENTRY).putExtras(bundle));
        return true;
    }

    /** Reads Douyin's answer from the intent that started the caller's entry; false when it holds none. */
    public boolean handleIntent(Intent intent, EventHandler handler) {
        String type = intent.getStringExtra("dy.type");
        BaseResp resp;
        if ("auth".equals(type)) {
            Authorization.Response auth = new Authorization.Response();
            auth.authCode = intent.getStringExtra("dy.authCode");
            auth.grantedPermissions = intent.getStringExtra("dy.grantedPermissions");
            resp = auth;
        } else if ("share".equals(type)) {
            resp = new Share.Response();
        } else if ("contact".equals(type)) {
            resp = new ShareToContact.Response();
        } else if ("record".equals(type)) {
            resp = new OpenRecord.Response();
        } else {
            return false;
        }
        resp.errorCode = intent.getIntExtra("dy.errCode", BaseResp.ERROR_UNKNOWN);
        resp.errorMsg = intent.getStringExtra("dy.errMsg");
        resp.state = intent.getStringExtra("dy.state");
        handler.onResp(resp);
        return true;
    }
}
