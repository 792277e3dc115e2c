/*
 * Runs in the background to download the discount history of the supermarket held in the shared
 * app data, and merges it into that data. onPreExecute starts analytics tracking and a timer.
 * doInBackground fetches and parses the JSON and turns each history entry into a discount and a
 * product. It appends unknown ones to the shared lists, replaces discounts that changed, and
 * returns the JSON. onPostExecute reports the elapsed time and passes a non-empty result, with the
 * provider value, to the delegate.
 */
package com.sysavan.afgeprijsdstore.async;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.models.DiscountObject;
import com.sysavan.afgeprijsdstore.models.HistoryDiscountObject;
import com.sysavan.afgeprijsdstore.models.ProductObject;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager;
import com.sysavan.afgeprijsdstore.utils.Utils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;

import nl.sysavan.gdprcompliance.GDPRHelper;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches the discount history of the selected supermarket, adds discounts and products not yet
 * known to the shared app data, replaces stored discounts that changed, and passes the JSON to the
 * delegate.
 */
public class GetStoreHistoryTask extends AsyncTask<Void, Void, String> {
	private static final String TAG = "TAG_GET_STORE_HISTORY_TASK";
	private Context c;
	private AsyncResponse delegate = null; // Call back interface
	private long timing;
	private EasyTracker easyTracker;
	/**
	 * Collects only the discounts this run adds because they were not yet in the shared data and
	 * have a nid above zero.
	 */
	ArrayList<DiscountObject> finalDiscounts = new ArrayList<DiscountObject>();
	/**
	 * Passed back to the delegate. A value above zero enables the analytics start and timer in
	 * onPreExecute, and a value of -1 or below suppresses the delegate call in onPostExecute.
	 */
	private int provider;

	public GetStoreHistoryTask(Context context, AsyncResponse delegate,
			int provider) {
		this.delegate = delegate;
		c = context;
		this.provider = provider;

	}

	protected void onPreExecute() {
		super.onPreExecute();
		if (provider > 0) {

			if (GDPRHelper.canUseAnalytics(c)) {
				easyTracker = EasyTracker.getInstance(c);
				// The context must be an Activity whenever analytics is allowed, because it is
				// cast for activityStart here and for activityStop in onPostExecute.
				easyTracker.activityStart((Activity) c);
			}
			timing = System.currentTimeMillis();
		}
	}

	@Override
	protected String doInBackground(Void... params) {
		Log.e(TAG, "IN HISTORY DISCOUNTTASK NOW");

		// Without a selected supermarket no request is made and the empty string is returned,
		// which onPostExecute ignores.
		if (ShopClient.Companion.getAppdata().getSuperMarket() != null) {
			// The URL is the base URL, then the history path, then the nid of the selected
			// supermarket.
			String url = c.getString(R.string.url_base)
					+ c.getString(R.string.url_getstorehistory)
					+ ShopClient.Companion.getAppdata().getSuperMarket().getNid();
			try {
				OkHttpClient client = AfgeprijsdApiManager.getOkHttpClient();
				Request request = new Request.Builder().url(url)
						.header("Accept", "application/json")
						.header("Content-type", "application/json")
						.header("Authorization",
								"Basic " + Utils.getEncodedUserAndPass()).build();

				Log.d(TAG,"doInBackground: Total time spent: " + (System.currentTimeMillis()-timing) + " ms - Before webrequest");
				Response response = client.newCall(request).execute();
				Log.d(TAG,"doInBackground: Total time spent: " + (System.currentTimeMillis()-timing) + " ms - After webrequest");
				String json = response.body().string();
				Log.i(TAG, "History JSON response is " + json);
				// A bare "[]" (length 2) is kept so that it parses to an empty list. In longer
				// bodies every empty array becomes an empty string, e.g. [{"extra":[]}] turns into
				// [{"extra":""}].
				if (json.length() > 2) {
					json = json.replace("[]", "\"\"");
				}
				Type listType = new TypeToken<ArrayList<HistoryDiscountObject>>() {
				}.getType();
				ArrayList<HistoryDiscountObject> tempDiscounts = new Gson()
						.fromJson(json, listType);
				// Each history entry is copied field by field into a new DiscountObject; the old
				// and new prices are stored through String.valueOf.
				for (HistoryDiscountObject hdo : tempDiscounts) {
					DiscountObject b = new DiscountObject();
					b.setNid(hdo.getNid());
					b.setTitle(hdo.getTitle());
					b.setStartDate(hdo.getStartDate());
					b.setEndDate(hdo.getEndDate());
					b.setCurrency(hdo.getCurrency());
					b.setOldPrice(String.valueOf(hdo.getOldPrice()));
					b.setNewPrice(String.valueOf(hdo.getNewPrice()));
					b.setPercentage(hdo.getPercentage());
					b.setFresh_or_frozen(hdo.getFresh_or_frozen());
					b.setExtra(hdo.getExtra());
					b.setImageurl(hdo.getImageurl_discount());
					b.setQuantityCurrent(hdo.getQuantityRemaining());
					b.setQuantityTot(hdo.getQuantityStart());
					b.setSupermarketId(hdo.getSupermarketId());
					b.setProductId(hdo.getProductId());
					// The lookup by nid decides the case. An unknown discount with a positive nid
					// is appended both to finalDiscounts and to the shared list. A known one is
					// replaced only when Utils.discountIsUpdated reports a change.
					DiscountObject dc = ShopClient.Companion.getAppdata().getDiscountById(
							b.getNid());
					if (dc == null) {
						if (b.getNid() > 0) {
							finalDiscounts.add(b);
							ShopClient.Companion.getAppdata().getDiscounts().add(b);
						}
					} else {
						Boolean currentIsUpdated = Utils.discountIsUpdated(dc,
								b);
						if (currentIsUpdated) {
							// The loop only confirms that a stored discount with the same nid
							// exists, then calls updateDiscount once and stops.
							Iterator<DiscountObject> it = ShopClient.Companion.getAppdata().getDiscounts()
									.iterator();
							while (it.hasNext()) {
								DiscountObject storedDiscount = it.next();
								if (storedDiscount.getNid() == b.getNid()) {
									// The stored copy is replaced by the changed one.
									ShopClient.Companion.getAppdata().updateDiscount(b);
									break;
								}

							}
						}
					}
					// A product is built from the same entry, keyed on the entry's product id and
					// using the discount image URL.
					ProductObject p = new ProductObject();
					p.setNid(hdo.getProductId());
					p.setNode_title(hdo.getTitle());
					p.setDescription(hdo.getProduct_description());
					p.setEanCode(hdo.getProduct_eanCode());
					p.setImageurl(hdo.getImageurl_discount());
					p.setSupermarketChainID(hdo
							.getProduct_supermarketChainID());
					// An unknown product with a non-null nid is appended to the shared product
					// list.
					ProductObject pd = ShopClient.Companion.getAppdata().getProductById(
							p.getNid());
					if (pd != null) {
						Boolean productIsUpdated = Utils.productIsUpdated(pd,
								p);
						if (productIsUpdated) {
							Iterator<ProductObject> it = ShopClient.Companion.getAppdata().getProducts()
									.iterator();
							while (it.hasNext()) {
								ProductObject storedProduct = it.next();
								if (storedProduct.getNid().equals(p.getNid())) {
									break;
								}
							}
						}
					} else {
						if (p.getNid() != null) {
							ShopClient.Companion.getAppdata().getProducts().add(p);
						}
					}

				}
				// The adjusted JSON string, not the parsed objects, is what onPostExecute
				// receives.
				return json;
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}

		}
		return "";
	}

	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		// An empty result means there was no supermarket or the request failed, and nothing is
		// reported then.
		if (!result.equalsIgnoreCase("")) {
			if (provider > -1) {
				// timing changes from the start time to the elapsed milliseconds and is sent as an
				// analytics timing event.
				timing = System.currentTimeMillis() - timing;
				if (GDPRHelper.canUseAnalytics(c)) {
					easyTracker = EasyTracker.getInstance(c);
					easyTracker.send(MapBuilder.createTiming("resources",
							timing, "Load discounts", null).build());
					easyTracker.activityStop((Activity) c);
				}
			}

			if (provider > -1) {

				if (result.contains("{")) {
				}
				delegate.processFinish(result, provider);
			} else {

				if (result.contains("{")) {
				}

			}

		}
	}

}
