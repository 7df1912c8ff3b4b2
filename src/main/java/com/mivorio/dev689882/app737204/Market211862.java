/*
 * Builds a store link from one string resource and passes it to MarketLauncher. MarketLauncher's
 * checks pick the Amazon scheme, a custom store URL, or Google Play market and web URLs.
 */
package com.mivorio.dev689882.app737204;

import android.content.Context;
import android.widget.Toast;

/**
 * Opens this item's store link in whichever market serves this install: Amazon, another market, or
 * otherwise Google Play.
 */
public class Market211862 {
	
	public void runIntent(
			Context context)
	{
		Context appContext = context.getApplicationContext();
		// The resource holds the link without a scheme or host, and each branch below builds its
		// own full URLs from it.
		String strLink = appContext.getResources().getString(R.string.Market211862_sublink);
		
		if (MarketLauncher.isAmazonDevice())
		{
			String strAppId = MarketLauncher.extractAmazonId(strLink);
			// An empty id means no Amazon link can be built, so the user gets a short toast
			// instead.
			if (strAppId.length() > 0)
			{
				MarketLauncher.openMarketLink(
						context, 
						"amzn://apps/" + strAppId, 
						"http://www.amazon.com/gp/mas/dl/" + strAppId);
			}
			else {
				Toast.makeText(
						context, 
						R.string.unable_to_open_market_link, 
						Toast.LENGTH_SHORT).show();
			}
		}
		else if (MarketLauncher.isCustomStore())
		{
			String strUrl = MarketLauncher.getCustomStoreLink(context, strLink);
			// A null or empty URL opens nothing and shows no message.
			if (strUrl != null && ! strUrl.equals(""))
			{
				MarketLauncher.openMarketLink(
						context, 
						strUrl,
						strUrl);
			}
		}
		else {
			String strMarketUrl = "market://" + strLink;
			String strWebUrl;
			
			if (strLink.startsWith("details?") || strLink.startsWith("developer?")) {
				strWebUrl = "http://play.google.com/store/apps/" + strLink;
			}
			else if (strLink.startsWith("dev?")) {
				strWebUrl = "https://play.google.com/store/apps/" + strLink;
			}
			else {
				strWebUrl = "http://play.google.com/store/" + strLink;
			}
			MarketLauncher.openMarketLink(context, strMarketUrl, strWebUrl);
		}
	}
}
