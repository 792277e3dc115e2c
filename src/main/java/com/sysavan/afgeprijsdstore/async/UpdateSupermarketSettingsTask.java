/*
 * Sends one field change for a supermarket node and then reloads the supermarket data.
 * doInBackground reads results[0] as a JSON template with one %s, results[1] as the raw value and
 * results[2] as the node id. It PUTs the filled JSON with basic authentication and returns the
 * body, or an empty string on any exception. onPostExecute does not call the delegate itself; it
 * hands it to a new GetSupermarketTask.
 */
package com.sysavan.afgeprijsdstore.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager;
import com.sysavan.afgeprijsdstore.utils.Utils;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class UpdateSupermarketSettingsTask extends AsyncTask<String, Void, String> {
    private Context context;
    public AsyncResponse delegate = null;
    private int provider = 0;

    public UpdateSupermarketSettingsTask(Context context, AsyncResponse delegate, int provider) {
        this.context = context;
        this.provider = provider;
        this.delegate = delegate;
    }

    protected String doInBackground(String... results) {

        try {
            // Only the value is escaped; the template in results[0] is used as given, so its own
            // quotes and braces must already form valid JSON.
            String updatedUserJSON = String.format (results[0], jsonEscape(results[1]));

            Log.e("Updating User with", updatedUserJSON);

            String url_put = context.getString(R.string.url_base)+context.getString(R.string.url_node)+"/"+results[2];
            Log.e("Update url",url_put);

            Request request = new Request.Builder()
                    .url(url_put)
                    .put(RequestBody.create(MediaType.parse("application/json"), updatedUserJSON))
                    .header("Accept","application/json")
                    .header("Content-type","application/json")
                    .header("Authorization", "Basic " + Utils.getEncodedUserAndPass())
                    .build();

            String responseString = AfgeprijsdApiManager.getOkHttpClient().newCall(request).execute().body().string();

            Log.e("User updated", "Updated user says " + responseString);

            return responseString;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private static String jsonEscape(String value) {
        String quoted = JSONObject.quote(value == null ? "" : value);
        return quoted.substring(1, quoted.length() - 1);
    }

    @Override
    protected void onPostExecute (String responseString){
        // The reload starts whatever the response was, including the empty string from a failed
        // request, and passes provider -1 instead of this task's provider.
        Log.e("User updated", "Updated user says " + responseString);
        super.onPostExecute(responseString);

        //Reload the supermarket data from the server
        new GetSupermarketTask (context, delegate, -1).execute();
    }
}
