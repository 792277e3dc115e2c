package com.sysavan.afgeprijsdstore.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.async.AsyncResponse;
import com.sysavan.afgeprijsdstore.async.CreateDrupalNodeTask;
import com.sysavan.afgeprijsdstore.async.GetActiveDiscountsTask;
import com.sysavan.afgeprijsdstore.async.GetSingleProductWithEanTask;
import com.sysavan.afgeprijsdstore.async.GetSyncedProductTask;
import com.sysavan.afgeprijsdstore.async.SendPushTask;
import com.sysavan.afgeprijsdstore.async.UploadProductImageTask;
import com.sysavan.afgeprijsdstore.models.DiscountObject;
import com.sysavan.afgeprijsdstore.models.ProductObject;
import com.sysavan.afgeprijsdstore.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class ServerSyncService extends Service implements AsyncResponse {

    private static final String TAG = ServerSyncService.class.getSimpleName();

    private ArrayList<DiscountObject> unsyncedDiscounts = new ArrayList<>();
    private boolean isSyncingDiscounts = false;
    private ArrayList<ProductObject> unsyncedProducts = new ArrayList<>();
    private boolean isSyncingProducts = false;
    private ProductObject currentSyncingProduct;

    private int noSyncCount = 0;

    private Handler handler;
    private Runnable runnable;

    private Gson gson;


    public ServerSyncService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.e("Syncing","Service starting");

        handler = new Handler();
        runnable = new Runnable() {
            public void run() {
                checkForSync();
            }
        };

        gson = new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .create();


        handler.postDelayed(runnable,3000);
    }


    /**
     * This method runs periodically and checks if there is anything to sync. If there is and we have internet, we will sync. If nothing to sync we will keep checking for a while until service stops.
     */
    private void checkForSync(){

        // Online means both a network is available and a real hostname resolves. resolveDns() can
        // hold this check for up to about 5 seconds.
        boolean isOnline = (Utils.isNetworkAvailable(getApplication()) && resolveDns());
        Log.e("Syncing","Service executed "+noSyncCount);


        //Begin syncing products
        if(!isSyncingProducts && ShopClient.Companion.getAppdata().getUnsyncedProducts().size() > 0){

            unsyncedProducts = ShopClient.Companion.getAppdata().getUnsyncedProducts();
            if(isOnline)
            {
                isSyncingProducts = true;
                // Product chain: existence check (1), then image upload (100), then node upload
                // (10001), then the next product. Index 0 of the queue is always the product being
                // worked on.
                checkIfProductExists();
            }

        }

        //Begin syncing discounts
        if(!isSyncingDiscounts && ShopClient.Companion.getAppdata().getUnsyncedDiscounts().size() > 0){

            unsyncedDiscounts = ShopClient.Companion.getAppdata().getUnsyncedDiscounts();
            if(isOnline)
            {
                isSyncingDiscounts = true;
                uploadUnsyncedDiscounts();
            }

        }

        //Send a push again if we need to
        if(ShopClient.Companion.getAppdata().getUnsyncedPush() != null && ShopClient.Companion.getAppdata().getUnsyncedPush().size() > 0) {

            // Only one push entry, the first key of the map, is sent per check. On success the
            // whole map is cleared (request 10003).
            String pushKey = ShopClient.Companion.getAppdata().getUnsyncedPush().keySet().iterator().next();
            String pushUserIDs = ShopClient.Companion.getAppdata().getUnsyncedPush().get(pushKey);
            Log.e("Unsynced push","We still need to send the push for market " + pushKey + " to users " + pushUserIDs);
            if (isOnline) {
                SendPushTask sendPushTask = new SendPushTask(this, this, 10003,pushUserIDs);
                sendPushTask.execute(pushKey);
            }
        }


        // The service stops after three checks in a row that are online with both queues empty.
        // Being offline or having anything queued resets the count. Example: checks at 3 s, 33 s
        // and 63 s all empty, so it stops at 63 s.
        if(isOnline && ShopClient.Companion.getAppdata().getUnsyncedProducts().size() == 0 && ShopClient.Companion.getAppdata().getUnsyncedDiscounts().size() == 0){
            noSyncCount++;

            if(noSyncCount == 3){
                Log.e("Syncing","Service shutting down");

                handler.removeCallbacks(runnable);
                // The handler is set to null so the repost below is skipped and no further checks
                // run.
                runnable = null;
                handler = null;

                stopSelf();

            }

        }
        else{
            noSyncCount = 0;
        }

        if(handler != null){
            // Checks repeat every 30 seconds after the first one at 3 seconds.
            handler.postDelayed(runnable,30000);
        }

    }








    /**
     *
     *  SYNC DISCOUNTS
     *
     */


    /**
     * Upload the first discount from the queue (only one at a time); the upload is cancelled if it is still running after 3.5 seconds, and then counts as failed.
     */
    private void uploadUnsyncedDiscounts() {

        DiscountObject discount = unsyncedDiscounts.get(0);
        Log.e("Syncing","Syncing discount " + discount.getTitle());

        Log.e("Syncing","Starting.... Total discounts left " + unsyncedDiscounts.size());

        discount.setContext(this);

        // A queued edit keeps its nid and updates that node; a new discount (nid -1) creates one.
        final CreateDrupalNodeTask asyncTask = new CreateDrupalNodeTask(this,this, 10000, discount.getNid() > 0 ? String.valueOf(discount.getNid()) : "");
        // Each discount is sent on its own. The next one is started from processFinish case 10000
        // after this one returns.
        asyncTask.execute(discount.createJsonString());

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (asyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                    asyncTask.cancel(true);
                    // A cancelled task delivers no result, so its failure is handed on here.
                    processFinish("", 10000);
                }
            }
        }, 3500);


    }





    /**

     PRODUCT SYNCING

     */


    /**
     * Upload the image, then upload product json to server.
     */
    private void uploadUnsyncedImages(){

        // The current time in milliseconds gives each image upload a distinct value.
        String imageUploadHash = String.valueOf(System.currentTimeMillis());
        currentSyncingProduct = ShopClient.Companion.getAppdata().getUnsyncedProducts().get(0);

        Log.e("Syncing","Uploading image for " + currentSyncingProduct.getNode_title());

        UploadProductImageTask uploadProductImageTask = new UploadProductImageTask(this,100);
        uploadProductImageTask.delegate =  this;
        uploadProductImageTask.execute(imageUploadHash, currentSyncingProduct.getImageurl());

    }


    /**
     * This part of the sync service will check the server if the product that has to be uploaded exists on the server.
     */
    private void checkIfProductExists(){

        Log.i(TAG, "Number of unsync products: " + ShopClient.Companion.getAppdata().getUnsyncedProducts().size());
        currentSyncingProduct = ShopClient.Companion.getAppdata().getUnsyncedProducts().get(0);
        String marketId = ShopClient.Companion.getAppdata().getShopUser().getSupermarketChainID();
        String eanCode = currentSyncingProduct.getEanCode();
        GetSyncedProductTask checkExist = new GetSyncedProductTask(this , this, 1);
        checkExist.execute(eanCode, marketId);
    }


    /**
     * Upload the current product json to the drupal server.
     */
    private void uploadUnsyncedProducts(){

        Log.e("Syncing","Syncing new product " + currentSyncingProduct.getNode_title());

        currentSyncingProduct.setContext(this);


        final CreateDrupalNodeTask asyncTask = new CreateDrupalNodeTask(this,this, 10001,"");
        // Get the product json and send to server
        asyncTask.execute(currentSyncingProduct.createJsonString());



    }




    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {




        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void processFinish(String output, int requestCode) {

        switch (requestCode) {
            case 1: {


                // "no_product" means the EAN is unknown on the server, so the image and then the
                // product are uploaded.
                if (output.equals("no_product")) {// EAN Code not found in product Table.

                    uploadUnsyncedImages();

                } else if (!output.equals("product_OK")) {
                    //its found. so ean already exists. rename title and upload new picture.
                    currentSyncingProduct.setNode_title(output);
                    uploadUnsyncedImages();

                } else if (output.equals("product_OK")) {
                    // Already correct on the server, so the product is dropped from the queue
                    // without uploading.
                    ShopClient.Companion.getAppdata().getUnsyncedProducts().remove(0);

                    if (ShopClient.Companion.getAppdata().getUnsyncedProducts().size() > 0) {
                        checkIfProductExists();
                    } else {
                        isSyncingProducts = false;
                        ShopClient.Companion.saveState();
                    }
                }

                break;


            }

            case 100: {

                Log.e("IMAGE UPLOAD SYNC", "IMAGE UPLOAD SYNC RESULT = " + output);

                // A failed upload gives "": the product stays queued and the next check starts
                // again.
                if (output.equals("")) {
                    isSyncingProducts = false;
                    break;
                }

                // The local image path is kept as the original before it is replaced by the
                // uploaded image's URL.
                currentSyncingProduct.setOriginalImageUrl(currentSyncingProduct.getImageurl());

                currentSyncingProduct.setImageurl(output);

                uploadUnsyncedProducts();

                break;

            }

            case 10001:
                /*
                  Upload result
                 */
                try{

                    // Only a reply with the new node's "nid" confirms the upload; otherwise the
                    // product stays queued with its own image and the next check starts again.
                    if (!output.contains("\"nid\"")) {
                        currentSyncingProduct.setImageurl(currentSyncingProduct.getOriginalImageUrl());
                        isSyncingProducts = false;
                        break;
                    }

                    // Check if we need to get this product.
                    if(ShopClient.Companion.getAppdata().getProductByEAN(currentSyncingProduct.getEanCode()) == null){
                        GetSingleProductWithEanTask getSingleProductTask = new GetSingleProductWithEanTask(this, null, -1);
                        getSingleProductTask.execute(currentSyncingProduct.getEanCode());
                    }

                    // The head is removed only after the server confirmed it. An upload still in
                    // flight therefore keeps its product queued.
                    ShopClient.Companion.getAppdata().getUnsyncedProducts().remove(0); //Remove the uploaded product

                    if (ShopClient.Companion.getAppdata().getUnsyncedProducts().size() > 0) {
                        checkIfProductExists();
                    } else {
                        isSyncingProducts = false;
                        ShopClient.Companion.saveState();
                    }

                }catch (Exception e){
                    e.printStackTrace();

                }
                break;

            case 10000:


                //Looping function to sync all needed discounts
                try{

                    // Only a reply with the new node's "nid" confirms the discount; otherwise it
                    // stays queued and the next check sends it again.
                    if (!output.contains("\"nid\"")) {
                        isSyncingDiscounts = false;
                        break;
                    }

                    // The discount just sent is always at index 0, so it is removed before
                    // deciding whether to continue.
                    ShopClient.Companion.getAppdata().getUnsyncedDiscounts().remove(0);

                    if(unsyncedDiscounts.size() > 0){

                        uploadUnsyncedDiscounts();

                    }
                    else{

                        isSyncingDiscounts = false;
                        ShopClient.Companion.saveState();

                        //Load the new discounts
                        GetActiveDiscountsTask getActiveDiscountsTask = new GetActiveDiscountsTask(this, null, -1);
                        getActiveDiscountsTask.execute();

                    }

                    Log.e("Syncing","Ended.... Total discounts left " + unsyncedDiscounts.size());

                }
                catch (Exception e){
                    e.printStackTrace();
                }
                break;

            case 10003:
                // A reply holding a "nid" field counts as a sent push. Any other reply keeps the
                // entry for the next check.
                if(output.contains("\"nid\"")){
                    ShopClient.Companion.getAppdata().getUnsyncedPush().clear();
                    ShopClient.Companion.getAppdata().saveState();
                }
                break;

        }

    }


    private static final int DNS_SLEEP_WAIT = 1000;

    private boolean dnsOkay = false;

    private class RemoteDnsCheck extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                Log.d("RemoteDnsCheck", "starting");
                dnsOkay = false;
                InetAddress addr = InetAddress.getByName("www.google.com");
                if (addr != null) {
                    Log.d("RemoteDnsCheck", "got addr");
                    dnsOkay = true;
                }
            }
            catch (UnknownHostException e) {
                e.printStackTrace();
                Log.d("RemoteDnsCheck", "UnknownHostException");
            }

            return null;
        }
    }

    /**
     * Polls the background lookup in 1000 ms steps and stops after 5000 ms. An interrupt ends the
     * wait early with whatever result is set by then.
     */
    synchronized private boolean resolveDns() {

        RemoteDnsCheck rdc = new RemoteDnsCheck();
        // Cleared before the lookup starts, so a result from an earlier check is never reused.
        dnsOkay = false;
        rdc.execute();

        int waited = 0;
        try {
            while (!dnsOkay && waited < 5000) {
                Log.d("RemoteDnsCheck", "sleeping");
                Thread.sleep(DNS_SLEEP_WAIT);
                waited += DNS_SLEEP_WAIT;
                Log.d("RemoteDnsCheck", "slept");
            }
        }
        catch (InterruptedException e) {
        }

        if (!dnsOkay) {
            Log.d("resolveDns", "cancelling");
            // A lookup that has not succeeded in time is cancelled, and the check is treated as
            // offline.
            rdc.cancel(true);
            Log.d("resolveDns", "cancelled");
        }

        return dnsOkay;
    }


}
