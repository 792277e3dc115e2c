/*
 * Posts a push message to the node URL on a background thread and passes the raw response to the
 * delegate. The JSON body comes from a string resource template. It is filled with the message
 * type, a start time of now, an end time one week later, the message text from params[0], and the
 * pushUsers string given to the constructor.
 */
package com.sysavan.afgeprijsdstore.async;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.models.SupermarketObject;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager;
import com.sysavan.afgeprijsdstore.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class SendPushTask extends AsyncTask<String, Void, String> {
    public AsyncResponse delegate = null;
    private Context context;
    private SupermarketObject supermarket;
    private int provider;
    private String pushUsers;

    public SendPushTask(Context context, AsyncResponse asyncResponse, int provider, String pushUsers) {
        super();
        this.context = context;
        this.provider = provider;
        delegate = asyncResponse;
        this.pushUsers = pushUsers;

    }


    @Override
    @SuppressLint("NewApi")
    protected String doInBackground(String... params) {
        try {

            String pushurl = context.getString(R.string.url_base) + context.getString(R.string.url_node);

            Calendar cal = Calendar.getInstance();
            // "H" prints the hour without a leading zero, so 9 o'clock prints as 9, not 09.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd H");

            String startdate = sdf.format(cal.getTime());
            // Calendar.add on DAY_OF_YEAR moves forward exactly seven days at the same hour,
            // carrying into the next month or year when needed.
            cal.add(Calendar.DAY_OF_YEAR, 7);
            String enddate = sdf.format(cal.getTime());
            Log.e("Date", "date is " + startdate + " then is " + enddate);

            // The argument order must match the placeholders in the save_push_message_json
            // resource.
            String jsonmessage = String.format(context.getString(R.string.save_push_message_json), "android_pushmessage", startdate, enddate, params[0], pushUsers);
            Log.e("Push sends", jsonmessage);
            String pushresp = AfgeprijsdApiManager.getOkHttpClient().newCall(new Request.Builder()
                    .url(pushurl)
                    .post(RequestBody.create(MediaType.parse("application/json"), jsonmessage))
                    .header("Accept", "application/json")
                    .header("Content-type", "application/json")
                    .header("Authorization", "Basic " + Utils.getEncodedUserAndPass())
                    .build()).execute().body().string();
            return pushresp;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure returns "", so onPostExecute always logs a non-null string.
        return "";
    }


    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Log.e("Push result", result);

        // A provider of -1 or lower suppresses the callback. The delegate is not null-checked, so
        // callers passing a provider of 0 or more must supply one.
        if (provider > -1)
            delegate.processFinish(result, provider);
    }

}
