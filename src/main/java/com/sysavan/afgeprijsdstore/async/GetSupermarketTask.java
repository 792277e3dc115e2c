/*
 * Looks up the supermarket whose nid matches the shop user's supermarket ID and stores it in the
 * shared app data, then notifies the delegate. doInBackground requests the supermarket by ID,
 * parses the reply as a list and stores the first entry whose nid matches, ignoring case.
 * onPostExecute then calls processFinish with an empty string and the provider, whether or not a
 * supermarket was found.
 */
package com.sysavan.afgeprijsdstore.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.models.SupermarketObject;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager;
import com.sysavan.afgeprijsdstore.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GetSupermarketTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "TAG_GETSUPERMARKET_TASK";
    private Context c;
    private AsyncResponse delegate = null; // Call back interface
    private int provider;
    /**
     * The start time is taken in the constructor, so the logged durations include any wait before
     * execute runs.
     */
    private long timing;

    public GetSupermarketTask(Context context, AsyncResponse delegate, int provider) {
        this.delegate = delegate;
        c = context;
        this.provider = provider;
        timing = System.currentTimeMillis();

    }

    @Override
    protected Void doInBackground(Void... params) {

        // Without a shop user nothing is fetched, but onPostExecute still notifies the delegate.
        if (ShopClient.Companion.getAppdata().getShopUser() != null) {
            String url = c.getString(R.string.url_base) + "/rest/getsupermarketbyid?nid="
                    + ShopClient.Companion.getAppdata().getShopUser().getSupermarketID();
            Log.i(TAG, "getsupermarket data url" + url);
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

                String ID = ShopClient.Companion.getAppdata().getShopUser().getSupermarketID();
                Log.i(TAG, "Supermarketdata: " + json);
                // Empty arrays become empty strings before parsing. A reply that is only "[]"
                // becomes a JSON string, which does not parse as a list; that ends in the catch
                // block and leaves the stored supermarket unchanged.
                json = json.replace("[]", "\"\"");
                Log.i(TAG, "Supermarketdata 2: " + json);
                Type listType = new TypeToken<ArrayList<SupermarketObject>>() {
                }.getType();
                ArrayList<SupermarketObject> supermarkets = new Gson().fromJson(json, listType);

                // Only the first match is stored. When none matches, the previously stored
                // supermarket stays in place.
                for (SupermarketObject s : supermarkets) {
                    if (s.getNid().equalsIgnoreCase(ID)) {
                        ShopClient.Companion.getAppdata().setSuperMarket(s);
                        break;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return null;
    }

    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        Log.e("Supermarket", "Supermarket set");
        // The delegate may be null; in that case the task only updates the shared data.
        if (delegate != null) {
            delegate.processFinish("", provider);
        }
    }

}
