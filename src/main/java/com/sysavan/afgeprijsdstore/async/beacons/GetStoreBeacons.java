/*
 * Fetches the beacons for the current supermarket, identified by its node title from ShopClient's
 * app data, with an authenticated GET. Each JSON element is patched and then parsed by Gson into a
 * Beacon. The complete list then replaces BeaconManager's list, and the task returns its OK
 * marker. onPostExecute calls the delegate only for that marker. An empty, "anonymous" or failed
 * reply therefore leaves the earlier list in place and makes no callback.
 */
package com.sysavan.afgeprijsdstore.async.beacons;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.async.AsyncResponse;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager;
import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetStoreBeacons extends AsyncTask<Void, Void, String> {

    private Context context;
    private AsyncResponse delegate = null;
    private int provider;
    public static final String TAG = "GetStoreBeacons";
    private static final String OK = "response_ok";
    
    public GetStoreBeacons(Context context, AsyncResponse asyncResponse, int provider){
        this.delegate = asyncResponse;
        this.context = context;
        this.provider = provider;
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    protected String doInBackground(Void... strings) {

        try {
            // The title is URL-encoded as UTF-8 so that spaces and symbols survive in the query
            // string.
            String url = "http://manage.beaconhub.example/rest/mainbeacons2?title=" + URLEncoder.encode(ShopClient.Companion.getAppdata().getSuperMarket().getNode_title(),"UTF-8");
            OkHttpClient myClient = AfgeprijsdApiManager.getOkHttpClient();
            Request request = new Request.Builder()
                    .url(url)
                    .header("Accept", "application/json")
                    .header("Content-type", "application/json")
                    .header("Authorization","Basic " + Base64.encodeToString("REST_USER:REST_PASSWORD".getBytes(), Base64.NO_WRAP))
                    .build();
            Response response = myClient.newCall(request).execute();
            String resp = response.body().string();
            Log.i(TAG, resp);
            // Requiring more than two characters rules out a bare "[]" body.
            if (resp != null && resp.length() > 2 && !resp.contains("anonymous")) {
                JSONArray jObject = new JSONArray(resp);
                ArrayList<Beacon> temp = new ArrayList<>();
                for (int i = 0; i < jObject.length(); i++) {
                    JSONObject jObjectNode = jObject.getJSONObject(i);
                    String json_object = jObjectNode.toString();
                    // Empty arrays become empty strings, but tokenid has to stay a list
                    if (json_object.contains("\"trignumber\":[]")) {
                        json_object = json_object.replace("[]", "\"\"");
                        if(json_object.contains("\"tokenid\":\"\"")) {
                            json_object = json_object.replace("\"tokenid\":\"\"","\"tokenid\":[]");
                        }
                    }
                    // If a value does not match its field type, Gson throws, and the whole load
                    // ends with null.
                    Beacon beacon = new Gson().fromJson(json_object, Beacon.class);
                    temp.add(beacon);
                }
                // The list is published only after every element has parsed, so a failure never
                // leaves a partial list in BeaconManager.
                BeaconManager.setBeacons(temp);
                return OK;
            }else
            {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onPostExecute(String response) {
        super.onPostExecute(response);
        if(response != null && response.equals(OK)) {
            delegate.processFinish(response, provider);
        }

    }
}
