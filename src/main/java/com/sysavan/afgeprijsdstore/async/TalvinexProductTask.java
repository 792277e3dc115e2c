/*
 * Looks up a product by EAN through the ProductsApi library. When a product is found, it returns
 * the JSON of a ProductObject built from the brand plus name, the description and the image URL.
 * An empty result, from no match or an exception, makes onPostExecute start
 * GetSingleProductWithEanTask_FullDataBase with provider 6 and the same delegate, and it also sets
 * ProductAddActivity.can_close_dialog. Any other result goes to the delegate with this task's
 * provider.
 */
package com.sysavan.afgeprijsdstore.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sysavan.afgeprijsdstore.activities.supermarket.ProductAddActivity;
import com.sysavan.afgeprijsdstore.models.ProductObject;
import com.google.gson.Gson;
import com.talvinex.lib.ProductsApi;
import com.talvinex.lib.model.Product;

public class TalvinexProductTask extends AsyncTask<String, Void, String> {

    private static final String TAG = "TAG_TALVINEX_TASK";
    private Context c;
    private AsyncResponse delegate;
    private String APIKEY = "YOUR_TALVINEX_API_KEY";
    private String privateKey = "YOUR_TALVINEX_PRIVATE_KEY";
    private int provider;
    /**
     * Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the main
     * thread.
     */
    String productEAN = null;

    public TalvinexProductTask(Context c, AsyncResponse delegate, int provider) {
        this.delegate = delegate;
        this.c = c;
        this.provider = provider;
    }

    @Override
    protected String doInBackground(String... eans) {
        productEAN = eans[0];
        Log.e(TAG, "SYNDICATE SEARCHING");
        Log.i(TAG, "Starting syndicate task. EAN: " + productEAN);
        try {
            ProductsApi api = new ProductsApi(APIKEY, privateKey);
            Product productByEAN = api.getProductByEAN(eans[0]);
            if (productByEAN != null) {

                ProductObject product = new ProductObject();
                product.setNode_title(productByEAN.getBrand().getName() + " " + productByEAN.getName());

                Log.e(TAG, "doInBackground: Image url is " + productByEAN.getImageUrl());
                // A description equal to the text "null" is skipped, so the product keeps its
                // default description.
                if (!productByEAN.getDescription().equalsIgnoreCase("null")) {
                    product.setDescription(productByEAN.getDescription());
                }
                // Asks for the larger image variant: ".../64x64/p.jpg" becomes
                // ".../256x256/p.jpg". Every occurrence in the URL is replaced.
                if (productByEAN.getImageUrl().contains("64x64")) {
                    product.setImageurl(productByEAN.getImageUrl().replace("64x64", "256x256"));
                } else {
                    product.setImageurl(productByEAN.getImageUrl());
                }
                Gson gson = new Gson();
                String data = gson.toJson(product, ProductObject.class);
                Log.e("Syndicate product details", data);
                return data;
            } else {
                Log.e(TAG, "doInBackground: TalviNex returns nothing");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        // doInBackground returns only JSON or "", so this branch is always taken.
        if (result != null) {
            Log.i(TAG, "Got product json: " + result);
            super.onPostExecute(result);

            if (result.equals("")) {
                Log.i(TAG, "Will do a full checking in backend");
                // EANs starting with "2" and longer than seven characters are looked up by their
                // first seven characters. For example, "2123456789012" becomes "2123456".
                if (productEAN.startsWith("2") && productEAN.length() > 7) {
                    // The fallback always reports with provider 6, whatever provider this task was
                    // given.
                    new GetSingleProductWithEanTask_FullDataBase(c, delegate, 6).execute(productEAN.substring(0, 7));
                    ProductAddActivity.can_close_dialog = true;
                } else {
                    new GetSingleProductWithEanTask_FullDataBase(c, delegate, 6).execute(productEAN);
                    ProductAddActivity.can_close_dialog = true;
                }
            } else {
                if (delegate != null)
                    delegate.processFinish(result, provider);
            }
        }
    }
}
