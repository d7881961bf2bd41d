/*
 * Answers two questions about whether the app has left the user's view: whether its main process
 * is in the foreground, and whether the screen is locked or off.
 */
package com.welvoza.xuehuli.tool;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

import java.util.List;

public class AntiHijackingUtil {

    /** True while the app's process is still in the foreground. */
    public static boolean checkActivity(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningAppProcesses can return null. That case and a missing entry both count as not
        // foreground.
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                // Only the process named exactly like the package is checked, so secondary
                // processes are ignored.
                if (context.getPackageName().equals(info.processName)) {
                    // Only IMPORTANCE_FOREGROUND counts; other levels such as IMPORTANCE_VISIBLE
                    // give false.
                    return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    /** True while the screen is locked or off. */
    public static boolean isReflectScreen(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isInteractive is false while the screen is off, so either condition alone gives true.
        return km.isKeyguardLocked() || !pm.isInteractive();
    }
}
