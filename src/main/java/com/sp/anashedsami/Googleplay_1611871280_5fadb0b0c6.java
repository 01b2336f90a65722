/*
 * Opens the store listing named by a string resource, choosing the store from MarketLauncher's
 * checks. It builds an Amazon app link from the extracted ID, or uses an alternate store's
 * resolved package, or otherwise builds a Google Play market link with a web fallback.
 */
package com.sp.anashedsami;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1611871280_5fadb0b0c6 {
    public void runIntent(Context context) {
        // opens the configured store link (Amazon, alternate store or Google Play)
        String uri = context.getApplicationContext().getResources().getString(R.string.Googleplay_1611871280_5fadb0b0c6_sublink);
        if (MarketLauncher.isAmazon()) {
            String appId = MarketLauncher.extractId(uri);
            // Without an extracted ID no link can be built, so a toast is shown instead.
            if (appId.length() > 0) {
                String marketUri = "amzn://apps/"+appId;
                String webUri = "http://www.amazon.com/gp/mas/dl/"+appId;
                MarketLauncher.openMarketLink(context, marketUri, webUri);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLauncher.isAlternateStore()) {
            String packageName = MarketLauncher.resolveId(context, uri);
            // A null or empty result does nothing and shows no message.
            if (packageName != null && !packageName.equals("")) {
                MarketLauncher.openMarketLink(context, packageName, packageName);
            }
        } else {
            String marketUri = "market://"+uri;
            String base_uri;
            // The web base depends on the link's prefix: "details?id=x" and "developer?" links go
            // after the http apps/ base, "dev?" uses the https apps/ base, and anything else goes
            // under store/.
            if (uri.startsWith("details?") || uri.startsWith("developer?")) {
                base_uri = "http://play.google.com/store/apps/";
            } else if (uri.startsWith("dev?")) {
                base_uri = "https://play.google.com/store/apps/";
            } else {
                base_uri = "http://play.google.com/store/";
            }

            String appUrl = base_uri+uri;

            MarketLauncher.openMarketLink(context, marketUri, appUrl);
        }
    }
}
