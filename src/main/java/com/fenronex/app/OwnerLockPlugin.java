/*
 * Seals a 64-character lowercase hex key with an AndroidKeyStore AES-GCM key that needs user
 * authentication, and unseals it after the user passes a fingerprint or screen-lock check. On
 * Android 11 and later, saveKey and unlock initialise a cipher and pass it through prompt and
 * show, which authenticate with the cipher as a BiometricPrompt CryptoObject. On older versions,
 * confirmOldAndroid opens the credential screen and oldAndroidConfirmed initialises the cipher
 * once the time-bound key is usable. Both paths end in finish, which writes or reads the sealed
 * value. Most failures on a save call forget, so no half-made key stays behind.
 */
package com.fenronex.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * "OwnerLock" — Accounting unlock by the phone's fingerprint or screen lock
 * (Android KeyStore).
 *
 * The owner key (64 hex) is sealed with an AES/GCM KeyStore key that requires
 * user authentication. Under eagle_owner_lock prefs: "ct" = the sealed key,
 * "iv" = the GCM IV. A KeyStore invalidation wipes the key and rejects
 * "invalidated" — the caller falls back to the password.
 */
@CapacitorPlugin(name = "OwnerLock")
public class OwnerLockPlugin extends Plugin {

    /**
     * forget clears this whole prefs file, so anything else stored here would be wiped along with
     * the sealed key.
     */
    private static final String PREFS = "eagle_owner_lock";
    /**
     * There is only one KeyStore entry for both saving and unlocking; saveKey deletes it through
     * forget before newKey creates a new one under the same alias.
     */
    private static final String KEY_ALIAS = "eagle_accounts_owner_key";
    /**
     * After the credential screen returns OK, oldAndroidConfirmed must use the key within this
     * window, or the KeyStore refuses it and the call is rejected as "keystore".
     */
    private static final int OLD_ANDROID_SECONDS = 30;

    /**
     * One pending operation at a time: a second confirmOldAndroid before the first result returns
     * overwrites both fields. pendingKey is null for unlock.
     */
    private String pendingOp = null;      // "save" | "unlock" — for oldAndroidConfirmed
    private String pendingKey = null;

    /**
     * The title for both prompt styles depends only on the package name's suffix, so the same code
     * shows a different title per package.
     */
    private String appTitle() {
        String pkg = getContext().getPackageName();
        return pkg.endsWith(".payments") ? "Eagle Payments" : "Eagle Accounts";
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Reports false when the keyguard service is unavailable. saveKey refuses to go on without a
     * lock, because newKey creates a key that requires user authentication.
     */
    private boolean deviceSecure() {
        KeyguardManager km = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
        return km != null && km.isDeviceSecure();
    }

    /**
     * API 30 is the level that provides both setAllowedAuthenticators on the prompt builder and
     * setUserAuthenticationParameters on the key spec. Every branch on this value picks one scheme
     * for both.
     */
    private static boolean modernAndroid() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /** {has, secure, model} — secure = a screen lock is set, so the panel
     *  can tell "set a lock" apart from "wrong phone key"; model is the
     *  device maker and model, cut to 60 characters.
     */
    @PluginMethod
    public void hasKey(PluginCall call) {
        JSObject ret = new JSObject();
        // The prefs alone are not enough: the KeyStore alias must also exist, and any KeyStore
        // error reports has=false.
        boolean exists = prefs().contains("ct") && prefs().contains("iv");
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            exists = exists && ks.containsAlias(KEY_ALIAS);
        } catch (Exception e) {
            exists = false;
        }
        ret.put("has", exists);
        ret.put("secure", deviceSecure());
        String model = (Build.MANUFACTURER + " " + Build.MODEL).trim();
        if (model.length() > 60) model = model.substring(0, 60);
        ret.put("model", model);
        call.resolve(ret);
    }

    @PluginMethod
    public void clear(PluginCall call) {
        // forget only logs KeyStore errors, so clear always resolves.
        forget();
        call.resolve();
    }

    @PluginMethod
    public void saveKey(PluginCall call) {
        // A missing key defaults to "", which fails the pattern. The pattern needs exactly 64
        // lowercase hex characters, so uppercase hex or 63 characters is rejected as "bad_key".
        String key = call.getString("key", "");
        if (key == null || !key.matches("^[a-f0-9]{64}$")) {
            call.reject("No phone key was given.", "bad_key");
            return;
        }
        if (!deviceSecure()) {
            call.reject("Set a screen lock (PIN, pattern or fingerprint) on this phone first.", "no_lock");
            return;
        }
        try {
            // Wipes the old ciphertext and key first, so a failed save can never leave old
            // "ct"/"iv" paired with a new key.
            forget();
            SecretKey sk = newKey();
            // On API 30+ each use of the key needs an authentication, so the cipher is initialised
            // now and only works after the prompt succeeds. Below that, the key is time-bound and
            // the cipher is initialised after confirmation.
            if (modernAndroid()) {
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                // No IV is passed; the KeyStore picks a random GCM IV, which finish reads back
                // with getIV.
                c.init(Cipher.ENCRYPT_MODE, sk);
                prompt(call, c, "save", key);
            } else {
                confirmOldAndroid(call, "save", key);
            }
        } catch (Throwable t) {
            Logger.error("OwnerLock saveKey failed", t);
            forget();
            call.reject("Could not set up fingerprint unlock on this phone.", "keystore");
        }
    }

    @PluginMethod
    public void unlock(PluginCall call) {
        // Only the prefs are checked here. A missing alias shows up as loadKey's
        // IllegalStateException, which lands in the generic catch and wipes the prefs.
        if (!prefs().contains("ct") || !prefs().contains("iv")) {
            call.reject("This phone is not set up for fingerprint unlock.", "no_key");
            return;
        }
        try {
            if (modernAndroid()) {
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                // The 128-bit tag length and NO_WRAP decoding must match how finish stored the
                // value during the save.
                c.init(Cipher.DECRYPT_MODE, loadKey(), new GCMParameterSpec(128, Base64.decode(prefs().getString("iv", ""), Base64.NO_WRAP)));
                prompt(call, c, "unlock", null);
            } else {
                confirmOldAndroid(call, "unlock", null);
            }
        } catch (KeyPermanentlyInvalidatedException inv) {
            // An invalidated key can never be used again, so both the prefs and the alias are
            // removed before telling the caller to use the password.
            forget();
            call.reject("The phone's fingerprints or screen lock changed. Enter the Accounting password once.", "invalidated");
        } catch (Throwable t) {
            Logger.error("OwnerLock unlock failed", t);
            forget();
            call.reject("Fingerprint unlock is not available. Enter the Accounting password.", "keystore");
        }
    }

    /** Diagnostic: the key-scheme fix level and the Android SDK level. */
    @PluginMethod
    public void info(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("fix", 2);
        ret.put("sdk", Build.VERSION.SDK_INT);
        call.resolve(ret);
    }

    // ── prompt machinery ─────────────────────────────────────────────────────

    private void prompt(PluginCall call, Cipher crypto, String op, String key) {
        Activity activity = getActivity();
        if (activity == null) {
            // A save whose prompt can't start would leave a fresh key with no ciphertext, so it is
            // wiped. An unlock keeps the stored key for a retry.
            if ("save".equals(op)) forget();
            call.reject("Fingerprint is not ready. Try again.", "no_activity");
            return;
        }
        // The prompt runs later on the UI thread, so the try blocks inside this lambda, not the
        // caller's catch, handle failures from show.
        activity.runOnUiThread(() -> {
            // Fingerprint or screen lock first; if that prompt cannot be shown, fingerprint only.
            try {
                show(activity, call, crypto, op, key, true);
            } catch (Throwable t) {
                Logger.error("OwnerLock prompt (fingerprint + PIN) failed, trying fingerprint only", t);
                try {
                    show(activity, call, crypto, op, key, false);
                } catch (Throwable t2) {
                    Logger.error("OwnerLock prompt failed", t2);
                    if ("save".equals(op)) forget();
                    // The exception class name goes into the message so the panel can show why
                    // neither prompt style worked.
                    call.reject("Fingerprint is not supported on this phone (" + t2.getClass().getSimpleName() + ").", "prompt_failed");
                }
            }
        });
    }

    /**
     * Settles the call once by one of three routes: success goes to finish, an error rejects as
     * "cancelled", and the Cancel button (fingerprint-only style) rejects as "cancelled".
     */
    private void show(Activity activity, PluginCall call, Cipher crypto, String op, String key, boolean withCredential) {
        BiometricPrompt.Builder b = new BiometricPrompt.Builder(activity)
            .setTitle(appTitle())
            .setSubtitle(call.getString("reason", "Confirm it is you"));
        if (withCredential) {
            // The system prompt draws its own Cancel when the screen lock is allowed.
            b.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG
                | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        } else {
            b.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
            // Without screen-lock credentials, BiometricPrompt needs an explicit negative button,
            // or build throws. That throw would go to prompt's fingerprint-only catch.
            b.setNegativeButton("Cancel", activity.getMainExecutor(), (d, w) -> {
                if ("save".equals(op)) forget();
                call.reject("Unlock cancelled.", "cancelled");
            });
        }
        // The CryptoObject ties this cipher to the authentication, which is what makes a key with
        // a zero timeout usable. The CancellationSignal is never triggered here.
        b.build().authenticate(new BiometricPrompt.CryptoObject(crypto), new CancellationSignal(),
            activity.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    try {
                        BiometricPrompt.CryptoObject co = result == null ? null : result.getCryptoObject();
                        // Prefers the cipher that the result hands back and falls back to the one
                        // that was passed in.
                        Cipher c = co != null && co.getCipher() != null ? co.getCipher() : crypto;
                        finish(call, c, op, key);
                    } catch (Throwable t) {
                        Logger.error("OwnerLock success step failed", t);
                        // Any failure here wipes the stored key, even on unlock, so the next
                        // attempt must go through the password.
                        forget();
                        call.reject("Fingerprint unlock failed. Use the password.", "keystore");
                    }
                }

                @Override
                public void onAuthenticationError(int code, CharSequence msg) {
                    // Guarded so a throwing callback can never silently drop the settle.
                    try {
                        // An error on a save drops the new key, because no "ct" was written. An
                        // error on an unlock keeps the stored key.
                        if ("save".equals(op)) forget();
                        call.reject("Unlock cancelled. " + (msg == null ? "" : msg), "cancelled");
                    } catch (Throwable t) {
                        Logger.error("OwnerLock error step failed", t);
                    }
                }
            });
    }

    /** Below Android 11: the key stays usable for OLD_ANDROID_SECONDS after
     *  the screen lock is confirmed. */
    private void confirmOldAndroid(PluginCall call, String op, String key) {
        KeyguardManager km = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
        // createConfirmDeviceCredentialIntent gives null when no screen lock is set, which leads
        // to the "no_lock" rejection below.
        Intent i = km == null ? null : km.createConfirmDeviceCredentialIntent(appTitle(),
            call.getString("reason", "Confirm it is you"));
        if (i == null) {
            if ("save".equals(op)) forget();
            call.reject("Set a screen lock on this phone first.", "no_lock");
            return;
        }
        // The activity callback only receives the call and the result, so the operation and key
        // wait in fields.
        pendingOp = op;
        pendingKey = key;
        startActivityForResult(call, i, "oldAndroidConfirmed");
    }

    @ActivityCallback
    private void oldAndroidConfirmed(PluginCall call, ActivityResult result) {
        // The fields are read and cleared before any check, so a stale operation never carries
        // over to a later result, even when call is null.
        String op = pendingOp, key = pendingKey;
        pendingOp = null;
        pendingKey = null;
        if (call == null) return;
        // A missing pending operation is treated like a cancel.
        if (result.getResultCode() != Activity.RESULT_OK || op == null) {
            if ("save".equals(op)) forget();
            call.reject("Unlock cancelled.", "cancelled");
            return;
        }
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            if ("save".equals(op)) {
                // Encrypt mode gets a fresh KeyStore IV. This only works inside the
                // OLD_ANDROID_SECONDS window after confirmation.
                c.init(Cipher.ENCRYPT_MODE, loadKey());
            } else {
                c.init(Cipher.DECRYPT_MODE, loadKey(), new GCMParameterSpec(128, Base64.decode(prefs().getString("iv", ""), Base64.NO_WRAP)));
            }
            finish(call, c, op, key);
        } catch (KeyPermanentlyInvalidatedException inv) {
            forget();
            call.reject("The phone's screen lock changed. Enter the Accounting password once.", "invalidated");
        } catch (Exception e) {
            Logger.error("OwnerLock old-Android step failed", e);
            if ("save".equals(op)) forget();
            call.reject("Fingerprint unlock is not available. Enter the Accounting password.", "keystore");
        }
    }

    private void finish(PluginCall call, Cipher c, String op, String key) {
        try {
            if ("save".equals(op)) {
                // A 64-character key becomes 64 UTF-8 bytes, plus a 16-byte GCM tag, giving 80
                // bytes of ciphertext, or 108 Base64 characters.
                byte[] ct = c.doFinal(key.getBytes(StandardCharsets.UTF_8));
                prefs().edit()
                    .putString("ct", Base64.encodeToString(ct, Base64.NO_WRAP))
                    .putString("iv", Base64.encodeToString(c.getIV(), Base64.NO_WRAP))
                    .apply();
                call.resolve();
            } else {
                // doFinal checks the GCM tag. A "ct"/"iv" pair that doesn't match throws, and the
                // catch below wipes everything.
                byte[] pt = c.doFinal(Base64.decode(prefs().getString("ct", ""), Base64.NO_WRAP));
                JSObject ret = new JSObject();
                ret.put("key", new String(pt, StandardCharsets.UTF_8));
                call.resolve(ret);
            }
        } catch (Throwable t) {
            Logger.error("OwnerLock finish failed", t);
            forget();
            call.reject("Fingerprint unlock failed. Enter the Accounting password.", "keystore");
        }
    }

    /**
     * Creates a 256-bit AES-GCM key with no padding that can't be used without user
     * authentication, stored under KEY_ALIAS.
     */
    private SecretKey newKey() throws Exception {
        KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(true);
        if (modernAndroid()) {
            // A timeout of 0 means every use needs its own authentication through a CryptoObject.
            // Either a strong biometric or the screen lock is accepted.
            b.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL);
        } else {
            b.setUserAuthenticationValidityDurationSeconds(OLD_ANDROID_SECONDS);
        }
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        kg.init(b.build());
        return kg.generateKey();
    }

    private SecretKey loadKey() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        SecretKey k = (SecretKey) ks.getKey(KEY_ALIAS, null);
        // A missing alias turns into an exception, so callers reject instead of initialising a
        // cipher with null.
        if (k == null) throw new IllegalStateException("no key");
        return k;
    }

    private void forget() {
        // The prefs are cleared first, so even if deleting the KeyStore entry fails, hasKey and
        // unlock see no sealed key.
        prefs().edit().clear().apply();
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            if (ks.containsAlias(KEY_ALIAS)) ks.deleteEntry(KEY_ALIAS);
        } catch (Exception e) {
            Logger.warn("OwnerLock could not delete key: " + e.getMessage());
        }
    }
}
