/*
 * Fetches the random-message data for the beacon id in strings[0] from the beacon server and
 * reports its scenario id to the delegate. As a side effect it stores the scenario id and message
 * id in BeaconManager's static fields for other code to read. No data, or a reply mentioning
 * anonymous, yields beacon_has_no_data; any exception yields null, and then the delegate is not
 * called.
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

import org.json.JSONArray;
import org.json.JSONObject;

public class GetBeaconRandomMessageScenario extends AsyncTask<String, Void, String> {

    private Context context;
    private AsyncResponse delegate = null;
    private int provider;
    public static final String TAG = "GetBeaconRandomMessageScenario";
    /**
     * Returned instead of a scenario id, so delegates must tell this marker apart from real ids.
     */
    private final static String HAS_NO_DATA = "beacon_has_no_data";
    
    public GetBeaconRandomMessageScenario(Context context, AsyncResponse asyncResponse, int provider){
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
            // strings[0] is appended without encoding, e.g. "7" gives "...?beaconid=7".
            String url = "http://manage.beaconhub.example/rest/rndmsgdata?beaconid=" + strings[0];
            OkHttpClient myClient = AfgeprijsdApiManager.getOkHttpClient();
            Request request = new Request.Builder()
                    .url(url)
                    .header("Accept", "application/json")
                    .header("Content-type", "application/json")
                    .header("Authorization","Basic " + Utils.getEncodedUserAndPass())
                    .build();
            Response response = myClient.newCall(request).execute();
            String str_resp = response.body().string();
            Log.i(TAG, str_resp);
            // Empty arrays in the response are read as empty strings
            str_resp = str_resp.replace("[]", "\"\"");
            // After the replace, a reply of [] becomes a quoted empty string only two characters
            // long, so it fails the length test and reports no data.
            if (str_resp != null && str_resp.length() > 2 && !str_resp.contains("anonymous")) {
                JSONArray jArray = new JSONArray(str_resp);
                // Only the first object of the array is used; a missing key throws and ends in the
                // null result.
                JSONObject jObject = jArray.getJSONObject(0);
                String scenario_id = jObject.getString("scenarioid");
                BeaconManager.scenario_id = scenario_id;
                BeaconManager.rnd_message_id = jObject.getString("rmsgid");
                return scenario_id;
            }else {
                return HAS_NO_DATA;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onPostExecute(String response) {
        super.onPostExecute(response);
        if(response != null) {
            Log.i(TAG, "Beacon scenario: " + response);
            delegate.processFinish(response, provider);
        }
    }
}
