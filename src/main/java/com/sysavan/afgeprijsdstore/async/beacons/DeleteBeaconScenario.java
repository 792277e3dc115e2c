/*
 * Deletes the node whose id was given to the constructor, by sending an authenticated DELETE to
 * the REST node endpoint off the main thread. onPostExecute only logs the response body, or an
 * empty string if any exception occurred.
 */
package com.sysavan.afgeprijsdstore.async.beacons;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sysavan.afgeprijsdstore.async.AsyncResponse;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager;
import com.sysavan.afgeprijsdstore.utils.Utils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DeleteBeaconScenario extends AsyncTask<Void, Void, String> {

    private static final String TAG = "TAG_UPDATE_MESSAGE";
    private String nodeID;
    private String store_message;
    private Context context;
    private int provider;
    public AsyncResponse delegate = null;

    public DeleteBeaconScenario(Context context, AsyncResponse asyncResponse, int provider, String nodeID) {
        this.context = context;
        this.provider = provider;
        this.delegate = asyncResponse;
        this.nodeID = nodeID;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            // The id is appended as-is to the node path; for example, "42" targets node 42.
            String url = "http://manage.beaconhub.example/rest/node/" + nodeID;
            Log.e(TAG, "doInBackground: Delete scenario from url " + url);
            OkHttpClient myClient = AfgeprijsdApiManager.getOkHttpClient();

            Request request = new Request.Builder()
                    .url(url)
                    .delete()
                    .header("Accept", "application/json")
                    .header("Content-type", "application/json")
                    .header("Authorization", "Basic " + Utils.getEncodedUserAndPass())
                    .build();
            Response response = myClient.newCall(request).execute();
            return response.body().string();
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the task returns an empty string rather than null, so onPostExecute
            // always logs a string.
            return "";
        }
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        Log.i(TAG, "Delete scenario RESP: " + s);
    }
}
