/*
 * Starts ACTION_VIEW intents on store links and checks whether an installed app can open one. The
 * amazon and alternateStore flags are static and not final, and their getters only report them; no
 * method here reads them.
 */
package com.sp.anashedsami;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens store links. Which store this build is for is set here: Google Play.
 */
final class MarketLauncher {
    static boolean amazon = false;
    static boolean alternateStore = false;

    private MarketLauncher() {
    }

    static boolean isAmazon() {
        return amazon;
    }

    static boolean isAlternateStore() {
        return alternateStore;
    }

    /**
     * The value of the link's id parameter, or "" when it has none.
     */
    static String extractId(String uri) {
        String id = Uri.parse("market://" + uri).getQueryParameter("id");
        return id != null ? id : "";
    }

    /**
     * The market link of the app that an installed store takes, or null when there is none.
     */
    static String resolveId(Context context, String uri) {
        String id = extractId(uri);
        if (id.length() == 0) {
            return null;
        }
        String link = "market://details?id=" + id;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // resolveActivity is null when no installed activity takes the link.
        return intent.resolveActivity(context.getPackageManager()) != null ? link : null;
    }

    /**
     * Opens uri, else fallbackUri, else shows a toast.
     */
    static void openMarketLink(Context context, String uri, String fallbackUri) {
        // Each fallback is tried only when the previous start threw ActivityNotFoundException.
        if (!startView(context, uri) && !startView(context, fallbackUri)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean startView(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // A non-Activity context has no task to launch into, so NEW_TASK is needed.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
