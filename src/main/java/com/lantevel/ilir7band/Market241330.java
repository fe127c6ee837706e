/*
 * Opens the store listing named by a string resource in whichever store MarketHelper reports:
 * Amazon gets an amzn link, Samsung gets a resolved id, and anything else gets a market link with
 * a Play web fallback.
 */
package com.lantevel.ilir7band;

import android.content.Context;
import android.widget.Toast;

public class Market241330 {

    public void runIntent(Context context) {
        String link = context.getApplicationContext().getResources().getString(R.string.Market241330_sublink);
        if (MarketHelper.isAmazonStore()) {
            String app = MarketHelper.extractId(link);
            // An empty extracted id means no listing can be built, so a short toast is shown
            // instead of opening a link.
            if (app.length() > 0) {
                String alternateLink = "http://www.amazon.com/gp/mas/dl/" + app;
                link = "amzn://apps/" + app;
                MarketHelper.openLinks(context, link, alternateLink);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketHelper.isSamsungStore()) {
            String response = MarketHelper.resolveStoreId(context, link);
            // A null or empty resolved id opens nothing and shows no message.
            if (response != null && !response.equals("")) {
                MarketHelper.openLinks(context, response, response);
            }
        } else {
            String alternateLink;
            if (link.startsWith("details?") || link.startsWith("developer?")) {
                alternateLink = "http://play.google.com/store/apps/"+link;
            } else if (link.startsWith("dev?")) {
                alternateLink = "https://play.google.com/store/apps/"+link;
            } else {
                alternateLink = "http://play.google.com/store/"+link;
            }

            link = "market://"+link;
            MarketHelper.openLinks(context, link, alternateLink);
        }
    }
}
