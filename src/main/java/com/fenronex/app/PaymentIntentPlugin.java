/*
 * Intercepts WebView navigations and sends payment links to native apps. Listed schemes open
 * directly as ACTION_VIEW intents. An `intent:` URI is parsed, stripped of any explicit target,
 * and started only when its data scheme is listed and some activity resolves it; otherwise its
 * fallback URL goes to openFallback. Returning true consumes the load, and returning null leaves
 * it to the WebView and any other handler.
 */
package com.fenronex.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Hands payment deep links (UPI, PhonePe, Paytm, GPay, WhatsApp) and
 * `intent:` links for those schemes to the native app instead of loading
 * them inside the WebView. An `intent:` link that no app can take falls
 * back to its https browser_fallback_url: trusted hosts load in the
 * WebView, any other host opens in the browser.
 */
@CapacitorPlugin(name = "PaymentIntent")
public class PaymentIntentPlugin extends Plugin {

    /**
     * This is matched against the lowercased scheme, so "UPI:" and "upi:" are treated the same.
     */
    private static final Set<String> ALLOWED_SCHEMES =
        new HashSet<>(Arrays.asList("upi", "phonepe", "paytmmp", "tez", "gpay", "whatsapp"));

    /**
     * A package named by an `intent:` link is kept only if it is in this set; any other package is
     * cleared, so the system chooses among all apps that handle the scheme.
     */
    private static final Set<String> ALLOWED_PACKAGES = new HashSet<>(Arrays.asList(
        "com.phonepe.app",
        "com.google.android.apps.nbu.paisa.user", // GPay (consumer)
        "net.one97.paytm",
        "in.org.npci.upiapp",                     // BHIM
        "com.whatsapp"
    ));

    /**
     * A host matches exactly or as a subdomain, thanks to the leading dot. A host that only ends
     * with the same letters, without the dot, does not match. The caller must pass a non-null
     * host.
     */
    private static boolean isTrustedHost(String host) {
        String h = host.toLowerCase();
        return h.equals("main-site.example") || h.endsWith(".main-site.example")
            || h.equals("partner-pay.example") || h.endsWith(".partner-pay.example")
            || h.equals("qr-links.example")    || h.endsWith(".qr-links.example");
    }

    @Override
    public Boolean shouldOverrideLoad(Uri uri) {
        if (uri == null) return null;
        String scheme = uri.getScheme();
        if (scheme == null) return null;
        scheme = scheme.toLowerCase();

        if (ALLOWED_SCHEMES.contains(scheme)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // NEW_TASK is needed because getContext() may not be an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger.error("No native app found to handle payment scheme: " + uri, e);
            }

            // Always "handled" for allowlisted payment schemes, even when startActivity
            // threw: the WebView cannot load these links itself.
            return true;
        }

        if (scheme.equals("intent")) {
            try {
                // A malformed URI throws here, and the catch still returns true, so a broken
                // `intent:` link is never loaded in the WebView.
                Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                // Never let the link pick an explicit component.
                intent.setComponent(null);
                intent.setSelector(null);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // setFlags replaces any flags carried by the link with NEW_TASK alone.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // An `intent:` link with no data scheme gives "", which is not allowed and goes to
                // the fallback.
                String target = intent.getScheme() != null ? intent.getScheme().toLowerCase() : "";
                if (ALLOWED_SCHEMES.contains(target)) {
                    if (intent.getPackage() != null && !ALLOWED_PACKAGES.contains(intent.getPackage())) {
                        intent.setPackage(null);
                    }
                    // Checking resolveActivity first sends a missing app to the fallback URL
                    // instead of throwing.
                    if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                        getContext().startActivity(intent);
                        return true;
                    }
                } else {
                    Logger.warn("Blocked intent link with scheme: " + target);
                }
                openFallback(fallbackUrl);
                return true;
            } catch (Exception e) {
                Logger.error("Failed to parse intent URI: " + uri, e);
                return true;
            }
        }

        return null;
    }

    private void openFallback(String url) {
        // Only an https URL with a host is used; anything else, including null or an empty value,
        // is dropped silently.
        if (url == null || url.isEmpty()) return;
        Uri uri = Uri.parse(url);
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) return;
        if (isTrustedHost(uri.getHost())) {
            getBridge().getWebView().loadUrl(url);
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error("No browser found for fallback: " + url, e);
        }
    }
}
