/*
 * Uploads a product image and returns the stored file's name. doInBackground expects params[0] as
 * the file name without extension and params[1] as the base64 image data, and PUTs them as JSON
 * with basic authentication. It then reads the file record through a separate Apache HTTP GET. Any
 * failure along the way, from a network error to a missing key or a short URI, leaves the result
 * as the empty string. onPostExecute passes that string and the provider to delegate, which must
 * be assigned before execute.
 */
package com.sysavan.afgeprijsdstore.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.models.UploadedImageObject;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager;
import com.sysavan.afgeprijsdstore.utils.Utils;
import com.google.gson.Gson;

import java.net.URI;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Uploads a base64 encoded image, then fetches the stored file record
 * by its "fid" and returns the file name taken from "uri_full".
 */
public class UploadProductImageTask extends AsyncTask<String, Integer, String> {
    private static final String TAG = "UPLOAD_PRODUCT_IMAGE";
    private Context context;
    public AsyncResponse delegate = null;
    private int provider = 0;

    public UploadProductImageTask(Context context, int provider) {
        this.context = context;
        this.provider = provider;
    }

    @Override
    protected String doInBackground(String... params) {
        String image_url = "";
        Log.i(TAG, "Product filename: " + params[0]);

        // ".jpg" is always appended, so a name that already ends in .jpg gets the extension twice.
        String json = "{\"filename\": \"%s.jpg\",\"file\":\"%s\"}";
        json = String.format(json, jsonEscape(params[0]), jsonEscape(params[1]));
        String url = context.getString(R.string.url_base)+context.getString(R.string.url_fileupload);
        Log.e(TAG, url);

        try {
            Request request = new Request.Builder()
                    .url(url)
                    .put(RequestBody.create(MediaType.parse("application/json"), json))
                    .header("Accept","application/json")
                    .header("Content-type","application/json")
                    .header("Authorization", "Basic " + Utils.getEncodedUserAndPass())
                    .build();

            String responseString = AfgeprijsdApiManager.getOkHttpClient().newCall(request).execute().body().string();
            Log.i(TAG, "Response is:"+responseString);

            JSONObject jsonObject = new JSONObject(responseString);
            // getString throws if the upload response has no "fid", which skips the lookup and
            // returns an empty string.
            String fid = jsonObject.getString("fid");
            URI uri = new URI(context.getString(R.string.url_base)+context.getString(R.string.url_uploadfiles) + fid);
            Log.e("Path", "Path is " + uri.toString());
            // The lookup goes through a new DefaultHttpClient, not the shared OkHttp client used
            // for the upload.
            HttpGet getUploadedFileRequest = new HttpGet(uri);
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpResponse uploadfileResponse = httpClient.execute(getUploadedFileRequest);
            String fileResult = EntityUtils.toString(uploadfileResponse.getEntity());
            Log.e(TAG, "doInBackground: File result is " + fileResult);
            UploadedImageObject image = new Gson().fromJson(fileResult, UploadedImageObject.class);
            String full_image_url = image.getUri_full();
            String[] splited_url = full_image_url.split("/");
            Log.e("full result", full_image_url);
            image_url = splited_url[6];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image_url;
    }

    private static String jsonEscape(String value) {
        String quoted = JSONObject.quote(value == null ? "" : value);
        return quoted.substring(1, quoted.length() - 1);
    }

    @Override
    protected void onPostExecute(String image_url) {
        super.onPostExecute(image_url);

        Log.i(TAG, "Image Url is " + image_url);

        if (delegate != null) delegate.processFinish(image_url, provider);
    }
}
