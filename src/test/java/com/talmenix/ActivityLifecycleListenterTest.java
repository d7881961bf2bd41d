/*
 * Checks the behaviour of com.talmenix around the page activity: a signature dialog at creation, a
 * SignCheck comparison against a SHA-1 fingerprint, and a toast on a worker thread when the app
 * goes to the background. UniHost creates the page activity, and Robolectric shadows stand in for
 * the package, keyguard, power and activity managers.
 */
package com.talmenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.PowerManager;

import com.welvoza.xuehuli.UniHost;

import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityLifecycleListenterTest {

    @Test
    public void signCheckDialogShowsWhenTheActivityIsCreated() throws Exception {
        // Creating the host runs the page activity's setup, which runs the signature check. The
        // package's default signatures do not match, so the dialog shows.
        new UniHost();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("签名错误", dialog.getTitle());
        assertEquals("证书有误,请到鸭题库官网下载最新app", dialog.getMessage());
    }

    @Test
    public void signCheckPassesOnlyForTheCertificatesFingerprint() throws Exception {
        UniHost host = new UniHost();
        // Arbitrary certificate bytes. Its fingerprint is built as uppercase two-digit hex pairs
        // joined by colons, for example "0A:1B:…".
        Signature certificate = new Signature("0a0b0c0d");
        shadowOf(host.page.getPackageManager()).getInternalMutablePackageInfo(host.page.getPackageName()).signatures = new Signature[]{certificate};
        StringBuilder sha1 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(certificate.toByteArray())) {
            sha1.append(sha1.length() > 0 ? ":" : "").append(String.format("%02X", b));
        }
        assertTrue(new SignCheck(host.page, sha1.toString()).check());
        // The comparison is case-sensitive: the same fingerprint in lowercase fails.
        assertFalse(new SignCheck(host.page, sha1.toString().toLowerCase()).check());
    }

    @Test
    public void toastShowsWhenTheAppGoesToTheBackgroundAndItsThreadEnds() throws Exception {
        // The home command marks the process as cached and stops the page, which is what triggers
        // the background toast.
        new UniHost().command("home", "");
        assertEquals("示例应用-已切换至后台运行!", ShadowToast.getTextOfLatestToast());
        List<Thread> toastThreads = new ArrayList<>();
        // Exactly one live thread must have the listener's class on its stack.
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            if (Arrays.stream(stack).anyMatch(e -> e.getClassName().equals(ActivityLifecycleListenter.class.getName()))) {
                toastThreads.add(thread);
            }
        });
        assertEquals(1, toastThreads.size());
        // Advancing the main looper 5 seconds lets that thread finish, so the join returns and the
        // thread is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        toastThreads.get(0).join(5000);
        assertFalse(toastThreads.get(0).isAlive());
    }

    @Test
    public void noToastWhileInTheForeground() throws Exception {
        UniHost host = new UniHost();
        // Stopping the page without marking the process as cached leaves the app in the
        // foreground, so no toast is shown.
        host.pageController.pause().stop();
        host.settle();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void noToastWhileTheScreenIsLockedOrOff() throws Exception {
        UniHost host = new UniHost();
        // A locked keyguard suppresses the toast. The second home, with the screen
        // non-interactive, must be suppressed too.
        shadowOf((KeyguardManager) host.page.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        host.command("home", "");
        host.pageController.start().resume();
        shadowOf((KeyguardManager) host.page.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(false);
        shadowOf((PowerManager) host.page.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        host.command("home", "");
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
