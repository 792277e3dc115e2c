/*
 * Saves a supermarket's store message and tells the delegate whether the server accepted it. The
 * node id and the message arrive through the constructor, so execute takes no arguments.
 * doInBackground PUTs the escaped message in the storemessage JSON resource to /rest/node/ plus
 * the node id and returns the raw body. onPostExecute turns that body into "success" or "failed"
 * for delegate.processFinish, together with the provider.
 */
package com.sysavan.afgeprijsdstore.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.models.UpdateResponse;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager;
import com.sysavan.afgeprijsdstore.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class Update_SupermarketMessage_Task extends AsyncTask<Void, Void, String> {
    private static final String TAG = "TAG_UPDATE_MESSAGE";
    private Context context;
    public AsyncResponse delegate = null;
    private int provider = 0;
    private String nodeID = "";
    private String store_message = "";

    public Update_SupermarketMessage_Task(Context context, AsyncResponse delegate, int provider, String nodeID, String store_message) {
        this.context = context;
        this.provider = provider;
        this.delegate = delegate;
        this.nodeID = nodeID;
        this.store_message = store_message;
    }

    @Override
    protected String doInBackground(Void... params) {

        // Starting empty means an exception anywhere in the try returns an empty string, which
        // later counts as failed.
        String responseString = "";
        try {
            // The node path is written out here instead of coming from the url_node resource that
            // the other update tasks use.
            String url = context.getString(R.string.url_base)+"/rest/node/"+nodeID;
            String json = context.getString(R.string.storemessage_json);
            json = String.format(json, jsonEscape(store_message));

            Request request = new Request.Builder()
                    .url(url)
                    .put(RequestBody.create(MediaType.parse("application/json"), json))
                    .header("Accept","application/json")
                    .header("Content-type","application/json")
                    .header("Authorization", "Basic " + Utils.getEncodedUserAndPass())
                    .build();

            responseString = AfgeprijsdApiManager.getOkHttpClient().newCall(request).execute().body().string();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return responseString;
    }

    private static String jsonEscape(String value) {
        String quoted = JSONObject.quote(value == null ? "" : value);
        return quoted.substring(1, quoted.length() - 1);
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);

        Log.i(TAG, "UPDATE STOREMESSAGE RESP: " + response);

        // Gson returns null for an empty string, so a failed request reaches the null check below
        // as null; a body that is no JSON object (an error page) counts as failed too.
        UpdateResponse updateResponse = null;
        try {
            updateResponse = new Gson().fromJson(response, UpdateResponse.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        String mResp = "failed";
        // Success requires the response to echo this node: a parsed nid equal to nodeID, for
        // example both "42", gives "success", while a different or missing nid gives "failed".
        if(updateResponse != null && updateResponse.getNid() != null && updateResponse.getNid().equals(nodeID)) mResp = "success";

        // The delegate never sees the raw body, only one of the two status words.
        if (delegate != null) delegate.processFinish(mResp, provider);
    }
}
