// Stand-in for the Douyin app, another program: it takes a request from the open SDK stand-in, reads the
// shared files through the content URIs it was given, and answers by starting the request's callerLocalEntry
// with a success (a sign-in gets a fresh auth code and the scopes asked for), or with a cancel while
// `cancel` is set.
package douyinapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;

public class DouyinAppActivity extends Activity {
    public static boolean cancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Intent answer = new Intent().setClassName(request.getStringExtra("dy.package"), request.getStringExtra("dy.caller"));
        answer.putExtra("dy.type", request.getStringExtra("dy.type"));
        answer.putExtra("dy.state", request.getStringExtra("dy.state"));
        int errCode = 0;
        String errMsg = "";
        ArrayList<String> media = request.getStringArrayListExtra("dy.media");
        for (String uri : media == null ? new ArrayList<String>() : media) {
            try (InputStream in = getContentResolver().openInputStream(Uri.parse(uri))) {
                // Only one byte of each shared file is read, to check access; nothing is shown or
                // posted.
                in.read();
            } catch (Exception e) {
                errCode = -1;
                errMsg = "can't read " + uri;
            }
        }
        if (cancel) {
            errCode = -2;
            errMsg = "cancel";
        } else if (errCode == 0 && "auth".equals(request.getStringExtra("dy.type"))) {
            // Sign-in succeeds with no consent screen, granting the required scope plus the
            // pre-checked optional ones.
            answer.putExtra("dy.authCode", UUID.randomUUID().toString());
            String checked = request.getStringExtra("dy.optionalScope1");
            answer.putExtra("dy.grantedPermissions", request.getStringExtra("dy.scope")
                    + (TextUtils.isEmpty(checked) ? "" : "," + checked));
        }
        answer.putExtra("dy.errCode", errCode);
        answer.putExtra("dy.errMsg", errMsg);
        startActivity(answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }
}
