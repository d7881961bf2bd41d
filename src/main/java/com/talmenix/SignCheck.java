/*
 * Compares the SHA-1 fingerprint of the app's own signing certificate with the expected value
 * given at construction. The expected string must use the exact form that check builds.
 */
package com.talmenix;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

public class SignCheck {
    private final Context context;
    private final String sha1;

    public SignCheck(Context context, String sha1) {
        this.context = context;
        this.sha1 = sha1;
    }

    /** True only when the app's signing certificate's SHA-1, as upper-case hex pairs joined by ':', is the given one. */
    public boolean check() {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            // Only the first signature is hashed, so an app with several signers is compared on
            // that one alone.
            byte[] digest = MessageDigest.getInstance("SHA1").digest(signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Upper-case pairs joined by ':' give 59 characters for the 20-byte digest, so a
                // lower-case or unseparated expected value never matches.
                hex.append(hex.length() > 0 ? ":" : "").append(String.format("%02X", b));
            }
            return sha1.equals(hex.toString());
        } catch (Exception e) {
            // Any lookup or hashing error counts as a mismatch.
            return false;
        }
    }
}
