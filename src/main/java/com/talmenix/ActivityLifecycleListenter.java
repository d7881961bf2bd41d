/*
 * Reacts to activity lifecycle events. On creation, it builds a SignCheck from the activity and a
 * fixed fingerprint string; if check() fails, a dialog is shown whose button ends the process. On
 * stop, a background thread asks AntiHijackingUtil two questions and shows a long toast naming the
 * app when both answers are false. The other callbacks do nothing.
 */
package com.talmenix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.welvoza.xuehuli.tool.AntiHijackingUtil;

import io.dcloud.R;

public class ActivityLifecycleListenter implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        //签名校验,不符时提示并退出
        SignCheck signCheck =new SignCheck(activity,"24:E9:EF:6C:E1:A9:D1:E8:BA:B1:62:C6:C4:05:31:84:93:65:FC:E5");
        // This runs for every created activity, so a failed check shows the dialog again in each
        // new one. Nothing stops the app until System.exit(0) runs in the button handler.
        if (!signCheck.check()){
            new AlertDialog.Builder(activity)
                    .setTitle("签名错误")
                    .setMessage("证书有误,请到鸭题库官网下载最新app")
                    .setPositiveButton("我知道了", (dialog, which) -> System.exit(0))
                    .show();

    }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The checks run on a new thread so onActivityStopped returns without waiting for them.
        // They use the application context rather than the stopped activity.
        new Thread(() -> {
            boolean isBackRunning = AntiHijackingUtil.checkActivity(activity.getApplicationContext());
            boolean isReflectScreen = AntiHijackingUtil.isReflectScreen(activity.getApplicationContext());
            // The toast appears only when both calls return false.
            if (!isBackRunning && !isReflectScreen)
            {
                // Toast needs a Looper on the calling thread, since this runs off the main thread;
                // loop() then processes that thread's messages so the toast can show, and quits once
                // the long toast (3.5 s) has had time to hide, ending the thread.
                Looper.prepare();
                Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.app_name) + "-已切换至后台运行!", Toast.LENGTH_LONG).show();
                new Handler(Looper.myLooper()).postDelayed(() -> Looper.myLooper().quitSafely(), 5000);
                Looper.loop();
            }

        }).start();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
