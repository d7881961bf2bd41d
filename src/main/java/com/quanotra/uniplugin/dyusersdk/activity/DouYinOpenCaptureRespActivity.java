/*
 * Douyin launches this activity as the callerLocalEntry that DyHelper sets. It passes its
 * launching intent to the SDK, which delivers the parsed response to onResp, and then it closes
 * without showing anything.
 */
package com.quanotra.uniplugin.dyusersdk.activity;

import android.app.Activity;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.bytedance.sdk.open.douyin.model.Authorization;
import com.bytedance.sdk.open.douyin.model.BaseResp;
import com.bytedance.sdk.open.douyin.model.Share;
import com.bytedance.sdk.open.douyin.model.ShareToContact;
import com.quanotra.uniplugin.dyusersdk.VniDouyinModule;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * Takes Douyin's answer to every request and hands it to the callback stored under the request's key.
 */
public class DouYinOpenCaptureRespActivity extends Activity implements DouYinOpenApi.EventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DouYinOpenApiFactory.create(this).handleIntent(getIntent(), this);
        // finish comes right after handleIntent so the activity closes as soon as the result has
        // been passed on.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Each response class picks a callback key. Any response type not listed falls to
        // KEY_START_CREATE.
        String key = resp instanceof Authorization.Response ? VniDouyinModule.KEY_LOGIN
                : resp instanceof ShareToContact.Response ? VniDouyinModule.KEY_SHARE_USER
                : resp instanceof Share.Response ? VniDouyinModule.KEY_SHARE : VniDouyinModule.KEY_START_CREATE;
        JSONObject ret = new JSONObject();
        ret.put("finished", resp.isSuccess());
        ret.put("errCode", resp.errorCode);
        ret.put("errString", resp.errorMsg);
        ret.put("state", resp.state);
        // Authorization answers carry the auth code and the granted permissions. All other answers
        // carry the source stored for their key.
        if (resp instanceof Authorization.Response) {
            ret.put("authCode", ((Authorization.Response) resp).authCode);
            ret.put("grantedPermissions", ((Authorization.Response) resp).grantedPermissions);
        } else {
            ret.put("source", VniDouyinModule.getSource(key));
        }
        UniJSCallback call = VniDouyinModule.getCall(key);
        // When no callback is stored for the key, the result is dropped.
        if (null != call) {
            call.invoke(ret);
        }
    }
}
