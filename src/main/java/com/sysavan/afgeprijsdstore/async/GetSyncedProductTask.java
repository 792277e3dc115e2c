/*
 * Checks whether a product with a given EAN exists by trying up to four lookups in turn, and
 * returns a status string to the delegate. doInBackground takes the EAN and a chain ID as its two
 * parameters. It queries the backend for that chain, then for a fixed chain, then the external
 * ProductsApi, and finally the backend without a chain. Products found in the first two lookups
 * whose image field holds several comma-separated entries also start an UpdateProductImageTask for
 * the first entry.
 */
package com.sysavan.afgeprijsdstore.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.models.ProductObject;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager;
import com.sysavan.afgeprijsdstore.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talvinex.lib.ProductsApi;
import com.talvinex.lib.model.Product;

import java.lang.reflect.Type;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSyncedProductTask extends AsyncTask<String, Void, String> {
	private static final String TAG = "GetSyncedProductTask";
	/**
	 * Returned when one of the first three lookups finds the product; callers can compare the
	 * result against this public constant.
	 */
	public static final String product_OK = "product_OK";
	/**
	 * Value returned by getStockPhoto when no image update is needed.
	 */
	private static final String image_OK = "image_ok";

	Context context;
	private AsyncResponse delegate = null; // Call back interface
	private int provider;

	public GetSyncedProductTask(Context c, AsyncResponse response, int provider) {
		delegate = response;
		context = c;
		this.provider = provider;
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			String prodURL = context.getString(R.string.url_base)
					+ context.getString(R.string.url_getsingleproduct)
					+ "?ean=" + params[0] + "&chainid=" + params[1];

			OkHttpClient client = AfgeprijsdApiManager.getOkHttpClient();
			Request request = new Request.Builder().url(prodURL)
					.header("Accept", "application/json")
					.header("Content-type", "application/json")
					.header("Authorization",
							"Basic " + Utils.getEncodedUserAndPass()).build();

			Response response = client.newCall(request).execute();

			String jsonString = response.body().string();
			Log.i(TAG, "Search I " + prodURL + " : " + jsonString);

			// A hit is a body longer than two characters, so not "[]", that does not contain
			// "anonymous". Any other reply that is not exactly "[]" skips every fallback and ends
			// in the final return of null.
			if (jsonString.length() > 2
					&& !jsonString.contains("anonymous")) {
				JSONArray jsonArray = new JSONArray(jsonString);

				// Only the first product in the array is used, and empty arrays inside it become
				// empty strings before Gson maps it onto ProductObject.
				JSONObject singleProductObject = jsonArray.getJSONObject(0);
				String replaced = singleProductObject
						.toString().replace("[]", "\"\"");
				JSONObject json = new JSONObject(replaced);
				ProductObject p = new Gson().fromJson(json.toString(),
						ProductObject.class);
				if (!getStockPhoto(p.getImageurl()).equals(image_OK)){
					updateImage(p);
				}
				return product_OK;

			} else {

				if (jsonString.equalsIgnoreCase("[]")) {
					// Retry the lookup within chain 19927
					prodURL = context.getString(R.string.url_base)
							+ context.getString(R.string.url_getsingleproduct)
							+ "?ean=" + params[0] + "&chainid=" + 19927;
					request = new Request.Builder().url(prodURL)
							.header("Accept", "application/json")
							.header("Content-type", "application/json")
							.header("Authorization",
									"Basic " + Utils.getEncodedUserAndPass()).build();
					response = client.newCall(request).execute();

							 jsonString = response.body().string();
					Log.i(TAG, "Search II " + prodURL + " : " + jsonString);

					if (jsonString.length() > 2
							&& !jsonString.contains("anonymous")) {
						jsonString = jsonString.replace("[]", "\"\"");

						Type listType = new TypeToken<ArrayList<ProductObject>>() {
						}.getType();
						ArrayList<ProductObject> products = new Gson().fromJson(jsonString, listType);
						ProductObject productObject = products.get(0);
						if (!getStockPhoto(productObject.getImageurl()).equals(image_OK)){
							updateImage(productObject);
						}
						return product_OK;
					}
					else {
						// The third attempt asks the external ProductsApi by EAN alone. Any
						// non-null product counts as found, and no image handling follows.
						ProductsApi productsApi = new ProductsApi(
								"YOUR_TALVINEX_API_KEY",
								"YOUR_TALVINEX_API_SECRET"
						);
						Product productByEAN = productsApi
								.getProductByEAN(params[0]);
						if (productByEAN != null) {
							Log.i(TAG, "Search III: " + productByEAN.toString());
							return product_OK;
						} else {
							// The last attempt drops the chain filter. On success it returns the
							// first product's title instead of product_OK, and an empty reply
							// gives "no_product".
							prodURL = context.getString(R.string.url_base)
									+ context.getString(R.string.url_getsingleproduct)
									+ "?ean=" + params[0];
							request = new Request.Builder().url(prodURL)
									.header("Accept", "application/json")
									.header("Content-type", "application/json")
									.header("Authorization",
											"Basic " + Utils.getEncodedUserAndPass()).build();
							response = client.newCall(request).execute();

							jsonString = response.body().string();
							Log.i(TAG, "Search IV " + prodURL + " : " + jsonString);

							if (jsonString.length() > 2
									&& !jsonString.contains("anonymous")) {
								jsonString = jsonString.replace("[]", "\"\"");

								Type listType = new TypeToken<ArrayList<ProductObject>>() {
								}.getType();
								ArrayList<ProductObject> products = new Gson().fromJson(jsonString, listType);
								ProductObject productObject = products.get(0);

								return productObject.getNode_title();
							}
							else{
								return "no_product";
							}
						}
					}

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}



	/**
	 * Returns the first entry when the comma-separated string has two or more entries, otherwise
	 * image_OK. For example, "a.jpg,b.jpg" gives "a.jpg", while "a.jpg" gives image_OK. A null URL
	 * throws here, and doInBackground turns that into null.
	 */
	private String getStockPhoto(String variousImagesUrl){
		if (variousImagesUrl.split(",").length >1){
			return variousImagesUrl.split(",")[0];
		}
		else{
			return image_OK;
		}
	}
	private void updateImage(ProductObject productObject) {
		// The image task runs with provider -1 and receives the first image entry and the product
		// nid.
		UpdateProductImageTask updateProductImageTask = new UpdateProductImageTask(context, -1);
		updateProductImageTask.execute(getStockPhoto(productObject.getImageurl()),productObject.getNid());
	}


	protected void onPostExecute(String prod) {
		super.onPostExecute(prod);
		Log.i(TAG, TAG + " finished. Product is: " + prod);
		// A null result (an exception or an unmatched first reply) and "" are not reported.
		// product_OK, a product title or "no_product" reach the delegate.
		if (prod != null && !prod.equals("")) {
			delegate.processFinish(prod, provider);
		}
	}

}
