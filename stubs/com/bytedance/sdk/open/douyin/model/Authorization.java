// Stand-in for the Douyin open SDK (not served by any registry): the sign-in request and answer.
package com.bytedance.sdk.open.douyin.model;

import android.os.Bundle;

public class Authorization {
    public static class Request extends BaseReq {
        public String scope;
        /** Optional scopes that start unchecked, and those that start checked; comma-separated. */
        public String optionalScope0;
        public String optionalScope1;

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("dy.scope", scope);
            bundle.putString("dy.optionalScope0", optionalScope0);
            bundle.putString("dy.optionalScope1", optionalScope1);
        }
    }

    public static class Response extends BaseResp {
        public String authCode;
        public String grantedPermissions;
    }
}
