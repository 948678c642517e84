/*
 * Runs in the accounts build and drives OwnerLock through the bridge, with Robolectric's shadows
 * playing the user. The keyguard shadow decides whether the phone has a screen lock. The biometric
 * shadow succeeds or cancels a prompt once prompted has seen it appear. Each test starts with an
 * empty key store, so no saved key carries over.
 */
package com.fenronex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** Jobs 5 to 8: the owner key sealed, unlocked, reported and cleared, as the Accounting page asks. */
@RunWith(AppTestRunner.class)
@Config(manifest = "com.fenronex.app.accounts")
public class OwnerLockTest {
    /**
     * A 64-character lowercase hex string; its upper-case copy is refused with bad_key in
     * saveIsRefusedBeforeThePrompt.
     */
    private static final String KEY = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    private static MainActivity phoneWithScreenLock(boolean locked) {
        MainActivity app = AppHost.start();
        // Sets isDeviceSecure: with true the key saves and hasKey reports secure, and with false
        // saveKey answers no_lock.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(locked);
        return app;
    }

    private static JSONObject save(MainActivity app) throws Exception {
        // Authenticates only after prompted has seen the new prompt appear, then reads the reply
        // to that same call.
        String id = AppHost.prompted(app, "OwnerLock", "saveKey", new JSONObject().put("key", KEY));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        return AppHost.answer(app, id);
    }

    private static String error(JSONObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("code");
    }

    private static boolean hasKey(MainActivity app) throws Exception {
        return AppHost.call(app, "OwnerLock", "hasKey", new JSONObject()).getJSONObject("data").getBoolean("has");
    }

    @Test
    public void savedKeyComesBackAfterThePrompt() throws Exception {
        MainActivity app = phoneWithScreenLock(true);
        assertTrue(save(app).getBoolean("success"));
        JSONObject status = AppHost.call(app, "OwnerLock", "hasKey", new JSONObject()).getJSONObject("data");
        assertTrue(status.getBoolean("has"));
        assertTrue(status.getBoolean("secure"));

        // Unlock also waits on a prompt, and its reply carries the key exactly as it was saved.
        String id = AppHost.prompted(app, "OwnerLock", "unlock", new JSONObject());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals(KEY, AppHost.answer(app, id).getJSONObject("data").getString("key"));
    }

    @Test
    public void clearForgetsTheKey() throws Exception {
        MainActivity app = phoneWithScreenLock(true);
        assertTrue(save(app).getBoolean("success"));
        assertTrue(AppHost.call(app, "OwnerLock", "clear", new JSONObject()).getBoolean("success"));
        assertFalse(hasKey(app));
        // Sent with call, not prompted: with no key stored, unlock answers no_key without any
        // prompt to wait for.
        assertEquals("no_key", error(AppHost.call(app, "OwnerLock", "unlock", new JSONObject())));
    }

    @Test
    public void saveIsRefusedBeforeThePrompt() throws Exception {
        MainActivity app = phoneWithScreenLock(false);
        // The upper-case key is refused as bad_key even on this phone without a screen lock, so
        // the key's form is checked before the lock; a valid key then meets no_lock.
        assertEquals("bad_key", error(AppHost.call(app, "OwnerLock", "saveKey",
            new JSONObject().put("key", KEY.toUpperCase()))));
        assertEquals("no_lock", error(AppHost.call(app, "OwnerLock", "saveKey", new JSONObject().put("key", KEY))));
        assertFalse(hasKey(app));
    }

    @Test
    public void cancelledSaveLeavesNothingBehind() throws Exception {
        MainActivity app = phoneWithScreenLock(true);
        String id = AppHost.prompted(app, "OwnerLock", "saveKey", new JSONObject().put("key", KEY));
        // A user cancel ends the call with code cancelled, and hasKey then shows that nothing was
        // kept.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancel");
        assertEquals("cancelled", error(AppHost.answer(app, id)));
        assertFalse(hasKey(app));
    }

    @Test
    public void infoReportsTheFixAndSdk() throws Exception {
        JSONObject info = AppHost.call(AppHost.start(), "OwnerLock", "info", new JSONObject()).getJSONObject("data");
        assertEquals(2, info.getInt("fix"));
        assertEquals(35, info.getInt("sdk"));
    }
}
