/*
 * Sends a JSON node body to the REST node endpoint on a background thread, using the same JSON and
 * basic-auth headers for both request kinds. onPostExecute parses the node id ("nid") out of the
 * raw response body. It then passes that id to the AsyncResponse delegate, together with the
 * provider code given to the constructor. If the request fails, or the reply does not pass the
 * checks, the delegate is not called.
 */
package com.sysavan.afgeprijsdstore.async.beacons;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.sysavan.afgeprijsdstore.async.AsyncResponse;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a new node when the given node id is empty,
 * otherwise updates the existing node.*/
public class CreateBluebiNodeTask extends AsyncTask<String, Void, String> {

    private Context context;
    private AsyncResponse delegate = null;
    /**
     * Handed back unchanged to the delegate alongside the parsed node id.
     */
    private int provider;
    public static final String TAG = "CreateBluebiNodeTask";
    public CreateBluebiNodeTask(Context context, AsyncResponse asyncResponse, int provider){
        this.delegate = asyncResponse;
        this.context = context;
        this.provider = provider;
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... strings) {

        try {
            // Expects execute(nodeId, jsonBody). An empty node id selects POST, and any other
            // value is appended to the node path for a PUT; for example, "42" addresses node 42.
            String node_id = strings[0];
            String json_body = strings[1];
            // Used for the log line; the POST branch builds its request from the same literal.
            String url = "http://manage.beaconhub.example/rest/node";
            OkHttpClient myClient = AfgeprijsdApiManager.getOkHttpClient();
            Request request;
            if(node_id.equals("")) {
                request = new Request.Builder()
                        .url("http://manage.beaconhub.example/rest/node")
                        .post(RequestBody.create(MediaType.parse("application/json"), json_body))
                        .header("Accept", "application/json")
                        .header("Content-type", "application/json")
                        .header("Authorization", "Basic " + Base64.encodeToString("REST_USER:REST_PASSWORD".getBytes(), Base64.NO_WRAP))
                        .build();
            }else{
                url = "http://manage.beaconhub.example/rest/node/" + node_id;
                request = new Request.Builder()
                        .url(url)
                        .put(RequestBody.create(MediaType.parse("application/json"), json_body))
                        .header("Accept", "application/json")
                        .header("Content-type", "application/json")
                        .header("Authorization", "Basic " + Base64.encodeToString("REST_USER:REST_PASSWORD".getBytes(), Base64.NO_WRAP))
                        .build();
            }
            Log.i(TAG, "CREATE/UPDATE BLUEBI NODE url is: " + url);
            Log.i(TAG, "CREATE/UPDATE BLUEBI NODE payload:" + json_body);
            Response response = myClient.newCall(request).execute();
            // Reads the whole body as one string. Any exception here, including a failed call, is
            // caught and leads to a null result.
            String body = response.body().string();
            Log.i(TAG, "CREATE/UPDATE BLUEBI NODE response: " + body);
            return body;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onPostExecute(String o) {
        super.onPostExecute(o);
        try {
            // A reply counts as success only if it is longer than two characters, does not contain
            // "anonymous", and contains both "nid" and "uri". These are substring checks, so the
            // JSON parse below can still throw; that exception is caught and no callback is made.
            if (o != null && o.length() > 2 && !o.contains("anonymous") && o.contains("nid") && o.contains("uri")) {
                JSONObject jObjectData = new JSONObject(o);
                String beaconnid = jObjectData.getString("nid");
                // For example, a body of {"nid":"17","uri":"..."} passes "17" to the delegate.
                delegate.processFinish(beaconnid, provider);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
}
