/*
 * Built once per test. The constructor clears FileProvider's root cache and makes the Douyin
 * package installed. run parses one text line into either a host command or a module call. call
 * finds the method by reflection, creates or reuses the module, invokes it, and then settles.
 * settle repeatedly idles the main looper, opens every activity the page started for a result, and
 * passes the results of finishing activities back to the page. Tests read answers and started
 * afterwards, and the pick and back commands act on the newest opened activity.
 */
package com.welvoza.xuehuli;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;

import douyinapp.DouyinAppActivity;
import io.dcloud.feature.uniapp.UniPageActivity;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Does the uni-app runtime's part under Robolectric: the app starts with its page activity, each module is created
 * once with that activity as its instance's context, and calls run one at a time. After each call the main looper
 * and the background work finish, the activities that the app started are started, and their results go back to
 * the page's modules.
 */
public class UniHost {
    /**
     * setup takes the page activity through create, start and resume before any call runs.
     */
    public final ActivityController<UniPageActivity> pageController = Robolectric.buildActivity(UniPageActivity.class).setup();
    public final UniPageActivity page = pageController.get();
    /** What the callbacks were given, in order. */
    public final List<Object> answers = new ArrayList<>();
    /** Every intent that started an activity. */
    public final List<Intent> started = new ArrayList<>();
    /**
     * One object per class for the host's lifetime, so state a module keeps carries over between
     * calls.
     */
    private final Map<Class<?>, Object> instances = new HashMap<>();
    /**
     * Activities opened by the host, newest last; the pick and back commands always act on the
     * last one.
     */
    private final List<ActivityController<? extends Activity>> open = new ArrayList<>();
    /**
     * Maps each opened activity to the request code it was started with. Only codes 0 or above get
     * onActivityResult.
     */
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    /**
     * How many shown dialogs, and how many toasts, printShown has already printed.
     */
    private int dialogsShown;
    private int toastsShown;

    public UniHost() throws Exception {
        // Each run is a new process, whose FileProvider has not yet cached the roots of an earlier run's folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is a private static, so reflection must open it before it can be cleared.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Every host starts with the package installed and the cancel flag off.
        douyin("installed");
    }

    /** One line of a calls file: a class, a method and its JSON arguments, or "host" and a command. */
    public void run(String line) throws Exception {
        // Splits into at most three parts, so JSON arguments containing spaces stay whole. "host
        // pick 0,1" runs the pick command with "0,1".
        String[] parts = line.trim().split("\\s+", 3);
        String args = parts.length > 2 ? parts[2] : "";
        if (parts[0].equals("host")) {
            command(parts[1], args);
        } else {
            call(parts[0], parts[1], args);
        }
    }

    /** A module's @UniJSMethod gets the option and a callback; any other method gets the JSON array's values. */
    public Object call(String className, String method, String args) throws Exception {
        Class<?> cls = Class.forName(className);
        Method m = null;
        // If several public methods share the name, the last one getMethods lists wins.
        for (Method candidate : cls.getMethods()) {
            m = candidate.getName().equals(method) ? candidate : m;
        }
        Object result;
        if (m.isAnnotationPresent(UniJSMethod.class)) {
            Method jsMethod = m;
            Object module = instance(cls);
            // The option is parsed as a fastjson object. The callback appends to answers,
            // whichever thread it is called from.
            FutureTask<Object> task = new FutureTask<>(() -> jsMethod.invoke(module, JSON.parseObject(args), (UniJSCallback) this::answer));
            // uiThread false: the runtime calls it on its JS thread instead of the main one.
            if (m.getAnnotation(UniJSMethod.class).uiThread()) {
                task.run();
            } else {
                new Thread(task, "JS").start();
            }
            // Waits for the method to return; an exception it throws comes back wrapped by
            // FutureTask.
            result = task.get();
        } else {
            // Empty text means no arguments. Each later argument is converted to the type of its
            // parameter.
            JSONArray json = JSON.parseArray(args.isEmpty() ? "[]" : args);
            Object[] values = new Object[m.getParameterCount()];
            for (int i = 0; i < values.length; i++) {
                Class<?> type = m.getParameterTypes()[i];
                // Strings pass through raw, and anything else is serialized back to text, so the
                // org.json parameter types can parse it. For "[30]", an int parameter gets 30 from
                // fastjson.
                String text = json.get(i) instanceof String ? (String) json.get(i) : JSON.toJSONString(json.get(i));
                values[i] = type == String.class ? text
                        : type == org.json.JSONArray.class ? new org.json.JSONArray(text)
                        : type == org.json.JSONObject.class ? new org.json.JSONObject(text) : json.getObject(i, type);
            }
            // Static methods are invoked without creating an instance.
            result = m.invoke(Modifier.isStatic(m.getModifiers()) ? null : instance(cls), values);
            System.out.println("  = " + (result instanceof org.json.JSONArray ? result : JSON.toJSONString(result)));
        }
        // Settling before returning means any activities started and work begun by the call are
        // finished when the caller asserts.
        settle();
        return result;
    }

    private Object instance(Class<?> cls) throws Exception {
        if (!instances.containsKey(cls)) {
            if (UniModule.class.isAssignableFrom(cls)) {
                UniModule module = (UniModule) cls.getConstructor().newInstance();
                // Modules get an instance over the page and are added to page.modules, which lets
                // the page route activity results back to them.
                module.mUniSDKInstance = new UniSDKInstance(page);
                page.modules.add(module);
                instances.put(cls, module);
            } else {
                // Any other class must have a constructor that takes a Context, and it receives
                // the application context.
                instances.put(cls, cls.getConstructor(Context.class).newInstance(page.getApplicationContext()));
            }
        }
        return instances.get(cls);
    }

    private void answer(Object data) {
        answers.add(data);
        System.out.println("  <- " + JSON.toJSONString(data));
    }

    /**
     * douyin installed|missing|cancel; media FILE (onto the device's DCIM); pick 0,1 (taps those items of the
     * picker, then its button); back; home (the app goes to the background).
     */
    public void command(String command, String args) throws Exception {
        switch (command) {
            case "douyin":
                douyin(args);
                break;
            case "media":
                // Copies by file name into the device's DCIM folder. Copying the same file twice
                // fails, because Files.copy does not replace an existing file.
                File dcim = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM);
                dcim.mkdirs();
                Files.copy(Paths.get(args), new File(dcim, new File(args).getName()).toPath());
                break;
            case "pick":
                Activity picker = open.get(open.size() - 1).get();
                ListView list = find(picker.getWindow().getDecorView(), ListView.class);
                for (String item : args.split(",")) {
                    int i = Integer.parseInt(item.trim());
                    // Clicks the row view built for position i, using i as both position and id.
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                }
                // Taps the first Button found in the picker's view tree to confirm the selection.
                find(picker.getWindow().getDecorView(), Button.class).performClick();
                break;
            case "back":
                open.get(open.size() - 1).get().onBackPressed();
                break;
            case "home":
                // Reports the app's own process at cached importance before stopping the page, so
                // code that reads running processes sees it as backgrounded.
                ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(page.getPackageName(),
                        android.os.Process.myPid(), null);
                info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
                List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
                processes.add(info);
                shadowOf((ActivityManager) page.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
                pageController.pause().stop();
                break;
            default:
                throw new IllegalArgumentException("no host command " + command);
        }
        settle();
    }

    private void douyin(String state) {
        // Set on every state, so "installed" and "missing" both clear an earlier cancel.
        DouyinAppActivity.cancel = state.equals("cancel");
        if (state.equals("missing")) {
            shadowOf(page.getPackageManager()).removePackage(DouYinOpenApi.DOUYIN_PACKAGE);
        } else {
            PackageInfo info = new PackageInfo();
            info.packageName = DouYinOpenApi.DOUYIN_PACKAGE;
            // Registers both the package and its entry activity, so intents aimed at DOUYIN_ENTRY
            // resolve.
            shadowOf(page.getPackageManager()).installPackage(info);
            shadowOf(page.getPackageManager()).addActivityIfNotPresent(new ComponentName(DouYinOpenApi.DOUYIN_PACKAGE, DouYinOpenApi.DOUYIN_ENTRY));
        }
    }

    /**
     * Depth-first in child order; returns the first match, or null when none is found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Until no thread that the app started is at work, runs the main looper and starts and ends activities. */
    public void settle() throws Exception {
        // Caps settling at 60 seconds, so work that never goes idle cannot hang the run.
        long end = System.currentTimeMillis() + 60_000;
        for (boolean again = true; again && System.currentTimeMillis() < end; ) {
            boolean working = working();
            shadowOf(Looper.getMainLooper()).idle();
            // The non-short-circuit | makes sure activities are always started and ended and the
            // threads are checked again. Any work before or after the idle means another pass
            // after a 20 ms sleep.
            again = working | startAndEndActivities() | working();
            printShown();
            if (again) {
                Thread.sleep(20);
            }
        }
    }

    /** Prints the dialogs and toasts that showed since the last look. */
    private void printShown() {
        for (; dialogsShown < ShadowDialog.getShownDialogs().size(); dialogsShown++) {
            // Each shown dialog is cast to AlertDialog to print its title and message.
            ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(dialogsShown));
            System.out.println("  dialog " + dialog.getTitle() + ": " + dialog.getMessage());
        }
        // If several toasts appeared since the last look, only the latest one's text is printed.
        if (toastsShown < ShadowToast.shownToastCount()) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("  toast " + ShadowToast.getTextOfLatestToast());
        }
    }

    private boolean working() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // The stand-in servers' HTTP threads wait on their sockets: they are no work of the app's.
            if (t != Thread.currentThread() && !t.isDaemon() && t.isAlive() && t.getState() != Thread.State.WAITING
                    && !t.getName().startsWith("HTTP-Dispatcher")) {
                return true;
            }
        }
        return false;
    }

    private boolean startAndEndActivities() throws Exception {
        boolean changed = false;
        // Drains every activity the page started, recording each intent in started.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(page).getNextStartedActivityForResult()) != null; ) {
            changed = true;
            started.add(next.intent);
            Class<?> cls;
            try {
                // An intent without a component, or with a class that cannot load (such as the
                // settings screen), is only printed and never opened.
                cls = Class.forName(next.intent.getComponent().getClassName());
            } catch (Exception e) {
                System.out.println("  started " + next.intent);
                continue;
            }
            // Opens the activity with its intent and takes it through to resumed.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls.asSubclass(Activity.class), next.intent).setup();
            open.add(controller);
            requestCodes.put(controller.get(), next.requestCode);
        }
        for (Iterator<ActivityController<? extends Activity>> it = open.iterator(); it.hasNext(); ) {
            Activity activity = it.next().get();
            // A finishing activity is dropped from open, and its result code and intent are
            // delivered to the page.
            if (activity.isFinishing()) {
                changed = true;
                it.remove();
                if (requestCodes.get(activity) >= 0) {
                    shadowOf(page).callOnActivityResult(requestCodes.get(activity), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
            }
        }
        return changed;
    }
}
