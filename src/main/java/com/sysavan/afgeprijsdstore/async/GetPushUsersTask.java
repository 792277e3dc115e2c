/*
 * Fetches push-user data for the key in the first parameter and passes the response text to the
 * delegate when it looks like a usable answer.
 */
package com.sysavan.afgeprijsdstore.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager;
import com.sysavan.afgeprijsdstore.utils.Utils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GetPushUsersTask extends AsyncTask<String, Void, String> {

    private Context c;
    private AsyncResponse delegate = null;
    private int provider = 0;

    public GetPushUsersTask(Context c, AsyncResponse delegate, int provider) {
        this.delegate = delegate;
        this.c = c;
        this.provider = provider;
    }

    @Override
    protected String doInBackground(String... params) {
        // params[0] is appended as-is, with no separator or encoding, so the caller must supply
        // any query syntax it needs.
        String url = c.getString(R.string.url_base) + c.getString(R.string.url_getpushusers) + params[0];
        Log.e("Async url", url);

        try {
            OkHttpClient client = AfgeprijsdApiManager.getOkHttpClient();
            Request request = new Request.Builder()
                    .url(url)
                    .header("Accept", "application/json")
                    .header("Content-type", "application/json")
                    .header("Authorization", "Basic " + Utils.getEncodedUserAndPass())
                    .build();
            Response response = client.newCall(request).execute();
            String myResult = response.body().string();
            // Bodies of two characters or fewer, such as "[]", are left untouched; in longer ones
            // every "[]" becomes "".
            if (myResult.length() > 2) {
                myResult = myResult.replace("[]", "\"\"");
            }
            Log.e("Response push", myResult);

            return myResult;

        } catch (Exception e) {
            e.printStackTrace();
        }
        // null after an exception, which onPostExecute treats as no result.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Log.i("TAG_GETPUSH_USERS_TASK", String.valueOf(result));
        if (this.delegate != null && result != null) {
            // The delegate is skipped for null or one-character responses, for "leeg", and for any
            // response containing "denied". A bare "[]" still passes.
            if (result.length() >= 2 && !result.equals("leeg") && !result.contains("denied")) {
                delegate.processFinish(result, this.provider);
            }
        }
    }

}
