/*
 * Uploads an image as JSON to the REST file endpoint. execute takes a base name and the file
 * content string, and ".jpg" is appended to the name. When the reply contains "fid", onPostExecute
 * passes the raw body to the delegate. It then stores the file name in the app's private shared
 * preferences under user_location_filename. The delegate is a public field that the constructor
 * does not set, so the caller must assign it before the task completes.
 */
package com.sysavan.afgeprijsdstore.async.beacons;

import android.content.Context;
import android.content.SharedPreferences;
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

import org.json.JSONObject;

public class UploadDepartmentImageTask extends AsyncTask<String, Integer, String>{

    private static final String TAG = "UploadDepartmentImageTask";
    private Context context;
    public AsyncResponse delegate = null;
    private int provider;
    /**
     * Set in doInBackground and read in onPostExecute. AsyncTask runs these in that order, so the
     * name is ready when it is saved.
     */
    String filename;

    public UploadDepartmentImageTask(Context context, int provider){
        this.context = context;
        this.provider = provider;
    }

    @Override
    protected String doInBackground(String... strings) {
        Log.i(TAG, "The filename: " + strings[0]);
        filename = strings[0]+".jpg";
        // JSONObject.quote escapes and quotes each value, so names or content containing quotes or
        // backslashes still give valid JSON. For example, "dept1" yields "filename": "dept1.jpg".
        String entity = String.format("{\"filename\": %s,\"file\":%s}", JSONObject.quote(strings[0] + ".jpg"), JSONObject.quote(strings[1]));
        String url = "http://manage.beaconhub.example/rest/file";

        try{
            Log.e(TAG,url);
            Log.i(TAG,"Entity is: "+ entity);
            OkHttpClient myClient = AfgeprijsdApiManager.getOkHttpClient();
            Request myRequest = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(MediaType.parse("application/json"),entity))
                    .header("Accept", "application/json")
                    .header("Content-type", "application/json")
                    .header("Authorization","Basic " + Base64.encodeToString("REST_USER:REST_PASSWORD".getBytes(), Base64.NO_WRAP))
                    .build();
            Response myResponse = myClient.newCall(myRequest).execute();
            String body = myResponse.body().string();
            Log.i(TAG,"Response is:" +body);
            return body;
        }catch (Exception e){
            e.printStackTrace();
        }
        // Any exception yields an empty string, which fails the length test in onPostExecute and
        // so makes no callback.
        return "";
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // Success is judged by substrings: the body must be longer than two characters, must not
        // contain "anonymous", and must contain "fid".
        if(s!=null && s.length() > 2 && !s.contains("anonymous")&& s.contains("fid")) {
            delegate.processFinish(s, provider);
            // The file name is saved only after the delegate has been called with the response.
            SharedPreferences preferences = context.getSharedPreferences("AfgeprijsdShop_Preferences", Context.MODE_PRIVATE);
            preferences.edit().putString("user_location_filename",filename).apply();
        }
    }
}
