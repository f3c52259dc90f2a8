/*
 * Finds a system app that serves the emoji font, builds a download config for it, and stores the
 * outcome of the load in volatile fields that any thread can read. createDefaultConfig is a static
 * factory with no state. onLoaded and onFailed are the callbacks that record success or failure. A
 * reader checks loaded for success and failure for an error; while neither is set, the load is
 * still pending.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Typeface;
import android.provider.FontRequest;

import androidx.emoji2.text.g;
import androidx.emoji2.text.p_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads the emoji font in the background and keeps the outcome: loaded with its typeface, or the
 * failure.
 */
public final class EmojiInitializer {
    public volatile boolean loaded;
    public volatile Typeface typeface;
    public volatile Throwable failure;

    /**
     * A config that fetches the emoji font from the system's emoji font provider, or null when no
     * system app provides one.
     */
    public static g createDefaultConfig(Context context) {
        PackageManager pm = context.getPackageManager();
        // Looks for every content provider that answers the LOAD_EMOJI_FONT action. If the list is
        // empty, the loop is skipped and null is returned.
        List<ResolveInfo> providers = pm.queryIntentContentProviders(new Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0);
        for (ResolveInfo info : providers) {
            ProviderInfo provider = info.providerInfo;
            // Only a provider from a system app is trusted to serve fonts.
            if (provider == null || provider.applicationInfo == null
                    || (provider.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                continue;
            }
            try {
                // GET_SIGNATURES loads the provider package's signing certificates, which
                // FontRequest uses to check that the provider is genuine.
                PackageInfo pkg = pm.getPackageInfo(provider.packageName, PackageManager.GET_SIGNATURES);
                List<byte[]> certs = new ArrayList<>();
                for (Signature signature : pkg.signatures) {
                    certs.add(signature.toByteArray());
                }
                // FontRequest takes a list of certificate sets, and all of this package's
                // signatures make up that one set. The first system provider that resolves wins,
                // and the rest are not tried.
                FontRequest request = new FontRequest(provider.authority, provider.packageName, "emojicompat-emoji-font", Collections.singletonList(certs));
                return new g(new p_2(context, request));
            } catch (PackageManager.NameNotFoundException e) {
                // the provider went away; try the next one
            }
        }
        return null;
    }

    public void onLoaded(Typeface typeface) {
        // typeface is written before the volatile loaded flag, so a thread that sees loaded as
        // true also sees the typeface.
        this.typeface = typeface;
        this.loaded = true;
    }

    public void onFailed(Throwable error) {
        // loaded stays false on failure, so readers must check failure to tell a failed load from
        // a pending one.
        this.failure = error;
    }
}
