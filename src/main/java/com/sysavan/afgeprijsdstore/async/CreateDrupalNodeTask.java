/*
 * Sends a JSON node body to the backend on a background thread. It creates a node with POST when
 * no node id was given and updates it with PUT otherwise. The response text goes to the caller's
 * AsyncResponse on the main thread, and a GetActiveDiscountsTask is then started to prune the
 * stored discounts. Blocked-account and maintenance responses show a dialog and cancel the task,
 * so AsyncTask skips onPostExecute and the caller gets no callback.
 */
package com.sysavan.afgeprijsdstore.async;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager;
import com.sysavan.afgeprijsdstore.utils.Utils;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CreateDrupalNodeTask extends AsyncTask<String, Void, String> {

    private static final String tag = "CREATE_DRUPALNOD_TASK";

    private Context context;
    public AsyncResponse delegate = null;

    /**
     * Either empty or a slash followed by the id, so it can be appended straight to the node URL;
     * e.g. id 42 gives "/42".
     */
    private String nodeID = "";

    /**
     * Callback selector: below 0 suppresses the delegate call, and 1000 or more suppresses the
     * discount refresh.
     */
    private int provider;

    public CreateDrupalNodeTask(Context context, AsyncResponse caller, int provider, String nodeId) {
        this.context = context;
        this.provider = provider;
        this.delegate = caller;
        if(!nodeId.equals("")){
            nodeID = "/"+nodeId;
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected String doInBackground(String... params) {

        try {
            String url = context.getString(R.string.url_base) +context.getString(R.string.url_node) +nodeID;
            Request request;
            OkHttpClient client = AfgeprijsdApiManager.getOkHttpClient();
            // Without a node id a new node is created, otherwise the existing node is updated
            if(nodeID.equals("")) {

                request = new Request.Builder()
                        .url(url)
                        .post(RequestBody.create(MediaType.parse("application/json"), params[0]))
                        .header("Accept", "application/json")
                        .header("Content-type", "application/json")
                        .header("Authorization", "Basic " + Utils.getEncodedUserAndPass())
                        .build();
            }
            else{
                request = new Request.Builder()
                        .url(url)
                        .put(RequestBody.create(MediaType.parse("application/json"), params[0]))
                        .header("Accept", "application/json")
                        .header("Content-type", "application/json")
                        .header("Authorization", "Basic " + Utils.getEncodedUserAndPass())
                        .build();
            }
            Log.i("TAG CREATE DRUPAL ","Url is: " +url);
            Response response = client.newCall(request).execute();
            Log.i(tag, "Product/Discount add:" + params[0]);

            String responseString = response.body().string();
            Log.i(tag, "Product/Discount add response: " + responseString);

            // Bodies are matched as plain text before any use. The maintenance message is the HTML
            // after the content div, and without that div the [1] index throws into the catch.
            if (responseString.contains("denied for user anonymous")) {
                Utils.showBlockedAccountDialog(context);
                cancel(true);
            } else if (responseString.contains("under maintenance")) {
                Spanned spanned = Html.fromHtml(responseString.split("<div id=\"content\" class=\"clearfix\">")[1]);
                String message = spanned.toString();

                Utils.showSiteMaintenanceDialog(context, message);
                cancel(true);
            }

            return responseString;
        } catch (Exception e) {
            // Network, IO and split errors all end here, giving the delegate an empty string
            // instead of a response.
            e.printStackTrace();
            return "";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // Example: provider 3 notifies the delegate and, with a network, refreshes; 1000 notifies
        // without refreshing; -1 only refreshes.
        if(provider > -1){
            delegate.processFinish(result, provider);
        }

        // Refresh the active discounts in the background
        if (Utils.isNetworkAvailable(context) && provider < 1000) {
            // The refresh passes no callback and provider -1, so it never reaches a delegate or
            // the Activity-only analytics calls.
            GetActiveDiscountsTask discountsTask = new GetActiveDiscountsTask(context, null, -1);
            discountsTask.execute();
        }
    }

}
