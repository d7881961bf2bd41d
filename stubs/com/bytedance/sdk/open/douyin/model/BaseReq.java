// Stand-in for the Douyin open SDK (not served by any registry): what every request carries.
package com.bytedance.sdk.open.douyin.model;

import android.os.Bundle;

public class BaseReq {
    public String mState;
    public String callerLocalEntry;
    public Bundle extras;

    public void toBundle(Bundle bundle) {
        bundle.putString("dy.state", mState);
        bundle.putString("dy.caller", callerLocalEntry);
        bundle.putBundle("dy.extras", extras);
    }
}
