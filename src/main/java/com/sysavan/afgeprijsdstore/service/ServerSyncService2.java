/*
 * Uploads queued offline shop data from an Android service: products, the discounts attached to
 * them, and pending push notifications. A Handler runs checkForSync 3 s after creation and then
 * every 30 s. Each connected check starts a chain for the head of the product queue when none is
 * running, or else uploads the first queued discount. Every step is an async task whose reply
 * comes back through processFinish under the request code it was created with, and that case
 * starts the next step. The queues live in ShopClient's app data, and the service stops itself
 * after two consecutive connected checks find them empty.
 */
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
import com.sysavan.afgeprijsdstore.async.GetPushUsersTask;
import com.sysavan.afgeprijsdstore.async.GetSingleProductWithEanTask;
import com.sysavan.afgeprijsdstore.async.GetSyncedProductTask;
import com.sysavan.afgeprijsdstore.async.SendPushTask;
import com.sysavan.afgeprijsdstore.async.TalvinexProductTask;
import com.sysavan.afgeprijsdstore.async.UpdateProductDescriptionTask;
import com.sysavan.afgeprijsdstore.async.UploadProductImageTask;
import com.sysavan.afgeprijsdstore.models.DiscountObject;
import com.sysavan.afgeprijsdstore.models.ProductObject;
import com.sysavan.afgeprijsdstore.models.PushUserObject;
import com.sysavan.afgeprijsdstore.utils.NetworkUtils;
import com.sysavan.afgeprijsdstore.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * Receives every task reply through processFinish as the AsyncResponse delegate; the flags and
 * currentSyncingProduct below are the state shared between the periodic check and those replies.
 */
public class ServerSyncService2 extends Service implements AsyncResponse {

    private static final String TAG = ServerSyncService2.class.getSimpleName();
    /**
     * True while a product chain is in flight, so checkForSync does not start a second one;
     * failure branches in processFinish set it back to false so the next connected check restarts
     * from the queue head, as does any check that finds the network down.
     */
    private boolean isSyncingProducts;
    /**
     * Set when a discount upload starts from checkForSync or case 10000; case 10000 only starts a
     * follow-up discount or refreshes active discounts while it is false.
     */
    private boolean isSyncingDiscounts = false;
    /**
     * Counts consecutive connected checks with both queues empty; any other check resets it to 0,
     * and reaching 2 stops the service. For example, empty checks at 3 s and 33 s stop it after
     * the second.
     */
    private int noSyncCount = 0;
    /**
     * Set from the app data's discount queue before a discount is uploaded; the upload takes its
     * element 0.
     */
    private ArrayList<DiscountObject> unsyncedDiscounts = new ArrayList<>();
    /**
     * Set from the app data's product queue in checkForSync; the chain itself reads and removes
     * entries through ShopClient directly.
     */
    private ArrayList<ProductObject> unsyncedProducts = new ArrayList<>();
    /**
     * The Handler and Runnable that repeat checkForSync; both are set to null on shutdown, and the
     * null handler is what stops the check from being posted again.
     */
    private Handler handler;
    private Runnable runnable;
    /**
     * This is the queue head being synced. It is null outside a product chain, and case 10000 uses
     * that null to choose which discount to remove and whether the head product is done.
     */
    private ProductObject currentSyncingProduct;
    /**
     * Built to read and write only fields marked with Gson's Expose annotation.
     */
    private Gson gson;
    /**
     * Written by the RemoteDnsCheck background task and polled by resolveDns on the calling
     * thread.
     */
    private boolean dnsOkay = false;
    /**
     * Poll step in milliseconds; with the 1500 ms limit in resolveDns the loop sleeps at most four
     * times, about 2 s in all.
     */
    private static final int DNS_SLEEP_WAIT = 500;

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported; the service is only started, and it ends itself through
        // stopSelf.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("Syncing", "Service starting");
        // Created on the thread running onCreate, so checkForSync runs on that thread's looper.
        handler = new Handler();
        runnable = new Runnable() {
            public void run() {
                checkForSync();
            }
        };
        gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        int delay = 3000; // delay for 3 sec
        // Only the first check is scheduled here; each later one is posted at the end of
        // checkForSync.
        handler.postDelayed(runnable, delay);
    }

    private void checkForSync() {
        // Connected needs both an available network and a successful DNS lookup; resolveDns blocks
        // this thread for up to about 2 s while it waits.
        boolean connected = (Utils.isNetworkAvailable(getApplication()) && resolveDns());
        Log.e("Syncing","Service executed " + noSyncCount +
                "syncing prod:" + String.valueOf(isSyncingProducts) +
                " connected: " + String.valueOf(connected));
        // Products take priority: discounts are uploaded from here only when the product queue is
        // empty and no product chain is running.
        if (!isSyncingProducts) {
            if (ShopClient.Companion.getAppdata().getUnsyncedProducts().size() > 0) {
                unsyncedProducts = ShopClient.Companion.getAppdata().getUnsyncedProducts();
                if (connected) {
                    isSyncingProducts = true;
                    // The chain starts with the head's EAN lookup; its reply arrives as request
                    // code 1.
                    checkIfProductExists();
                } else {
                    isSyncingProducts = false;
                }

            }
            else
            {
                Log.i(TAG, "onSyncDiscounts from start");

                if (ShopClient.Companion.getAppdata().getUnsyncedDiscounts().size() >0){
                    unsyncedDiscounts = ShopClient.Companion.getAppdata().getUnsyncedDiscounts();
                    if (connected) {
                        isSyncingDiscounts = true;
                        // Uploads only the first queued discount; its reply arrives as request
                        // code 10000.
                        uploadUnsyncedDiscounts(unsyncedDiscounts.get(0));
                    }
                }
            }

        }
        // An offline check clears the flag even while a chain is in flight, so the next connected
        // check starts again from the queue head.
        if (!connected) {
            isSyncingProducts = false;
        }


        // Pending pushes are checked on every pass, apart from the product and discount queues;
        // only the map's first supermarket ID is handled per check.
        if (ShopClient.Companion.getAppdata().getUnsyncedPush() != null
                && ShopClient.Companion.getAppdata().getUnsyncedPush().size() > 0) {
            String supermarketID = ShopClient.Companion.getAppdata().getUnsyncedPush().keySet().iterator().next();
            String userIDs = ShopClient.Companion.getAppdata().getUnsyncedPush().get(supermarketID);
            // A user-ID string shorter than five characters is treated as not yet fetched, so the
            // supermarket's push users are looked up first (reply code 30); otherwise the stored
            // IDs are sent directly (reply code 10003).
            if (userIDs == null || userIDs.length() < 5) {
                //send notification to supermarket
                if (NetworkUtils.Companion.getInstance(ServerSyncService2.this).resolveDns()){
                    GetPushUsersTask getPushTask = new GetPushUsersTask(this, ServerSyncService2.this, 30);
                    getPushTask.execute(supermarketID);
                }
            } else {
                Log.e("Unsynced push", "We still need to send the push for market " + supermarketID + " to users " + userIDs);
                if (NetworkUtils.Companion.getInstance(ServerSyncService2.this).resolveDns()){
                    SendPushTask sendPushTask = new SendPushTask(this, ServerSyncService2.this, 10003,userIDs);
                    sendPushTask.execute(supermarketID);
                }
            }
        }

        /** If there is nothing to sync, stop the service to save some processor power **/
        Log.e(TAG, "Unsync prod: " + ShopClient.Companion.getAppdata().getUnsyncedProducts().size());
        Log.e(TAG, "Unsync disc: " + ShopClient.Companion.getAppdata().getUnsyncedDiscounts().size());
        Log.e(TAG, "Connected: " + String.valueOf(connected));

        // Only connected checks count towards shutdown, so a service that stays offline keeps
        // polling every 30 s.
        if (connected
                && ShopClient.Companion.getAppdata().getUnsyncedProducts().size() == 0
                && ShopClient.Companion.getAppdata().getUnsyncedDiscounts().size() == 0) {
            noSyncCount++;
            if (noSyncCount == 2) { //Nothing to sync, shutting down until next sync request
                Log.e("Syncing", "Service shutting down");
                handler.removeCallbacks(runnable);
                runnable = null;
                handler = null;
                stopSelf();
            }
        } else {
            noSyncCount = 0;
        }


        // The handler is null only after the shutdown just above, so a stopping service posts no
        // further check.
        if (handler != null) {
            int delay = 30000; // delay for 30 sec
            handler.postDelayed(runnable, delay);
        }

    }

    /**
     * Sends one discount to the backend; success, failure or timeout all reach processFinish under
     * code 10000.
     */
    private void uploadUnsyncedDiscounts(final DiscountObject unsyncedDiscount) {
        Log.e("Syncing", "Syncing discount " + unsyncedDiscount.getTitle() + " - " + unsyncedDiscount.getProductId() + " - " + unsyncedDiscount.getImageurl());
        Log.e("Syncing", "Starting.... Total discounts left " + unsyncedDiscounts.size());
        unsyncedDiscount.setContext(ServerSyncService2.this);


        // A queued edit keeps its nid and updates that node; a new discount (nid -1) creates one.
        final CreateDrupalNodeTask createDrupalNodeTask = new CreateDrupalNodeTask(ServerSyncService2.this, this, 10000,
                unsyncedDiscount.getNid() > 0 ? String.valueOf(unsyncedDiscount.getNid()) : "");
        createDrupalNodeTask.execute(unsyncedDiscount.createJsonString());


        // A new local Handler is used, so this timeout still fires after the field handler is
        // cleared on shutdown.
        Handler handler = new Handler();
        // A create request still running after 3.5 s is cancelled with interruption, and then
        // counts as failed.
        handler.postDelayed(new Runnable() {
            public void run() {
                // Only a still-running task is cancelled; a finished one has already delivered its
                // own reply.
                if (createDrupalNodeTask.getStatus() == AsyncTask.Status.RUNNING) {
                    createDrupalNodeTask.cancel(true);
                    // A cancelled task delivers no result, so its failure is handed on here.
                    processFinish("", 10000);
                }
            }
        }, 3500);
    }

    /**
     * Re-reads the queue head, then uploads its local image under a directory named from the
     * current time in milliseconds; the reply, code 100, is the uploaded image's URL.
     */
    private void uploadUnsyncedImages() {
        String directory = String.valueOf(System.currentTimeMillis());
        currentSyncingProduct = ShopClient.Companion.getAppdata().getUnsyncedProducts().get(0);
        Log.e("Syncing", "Uploading image for " + currentSyncingProduct.getNode_title());
        UploadProductImageTask uploadProductImageTask = new UploadProductImageTask(this, 100);
        uploadProductImageTask.delegate = this;
        uploadProductImageTask.execute(directory, currentSyncingProduct.getImageurl());

    }

    /**
     * Precondition: the product queue is not empty, since get(0) would throw otherwise; every
     * caller checks its size first. The head is looked up by EAN within the shop user's
     * supermarket chain, replying under code 1.
     */
    private void checkIfProductExists() {
        Log.i(TAG, "Number of unsync products: " + ShopClient.Companion.getAppdata().getUnsyncedProducts().size());
        currentSyncingProduct = ShopClient.Companion.getAppdata().getUnsyncedProducts().get(0);

        String supermarketchain = ShopClient.Companion.getAppdata().getShopUser().getSupermarketChainID();
        String eanNumber = currentSyncingProduct.getEanCode();
        GetSyncedProductTask productTask = new GetSyncedProductTask(this, this, 1);
        productTask.execute(eanNumber, supermarketchain);
    }

    /**
     * Creates a new node for currentSyncingProduct with an empty nid, its image URL already
     * replaced by the uploaded or Syndicate+ one; the reply is code 10001.
     */
    private void uploadUnsyncedProducts() {
        Log.e("Syncing", "Syncing new product " + currentSyncingProduct.getNode_title());
        currentSyncingProduct.setContext(ServerSyncService2.this);
        CreateDrupalNodeTask drupalNode = new CreateDrupalNodeTask(ServerSyncService2.this, this, 10001, "");
        drupalNode.execute(currentSyncingProduct.createJsonString());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The requestCode is the one each task was created with. For a product the chain runs
     * 1, then 100 and 10001 for a new product, then 10005 (or 10006 via Syndicate+), then 10000
     * when a discount is attached, and the queue head is removed only at its end.
     */
    @Override
    public void processFinish(String output, int requestCode) {
        Type token;
        ArrayList<PushUserObject> users;
        switch (requestCode) {
            case 1: //Check if product exists by EAN returnCode
                // "no_product" and a title both lead to image upload and node creation; only
                // "product_OK" skips creation and fetches the existing node through code 10005.
                if (output.equals("no_product")) {
                    uploadUnsyncedImages();

                } else if (!output.equals("product_OK")) {
                    // any other output is taken as the product title
                    currentSyncingProduct.setNode_title(output);
                    uploadUnsyncedImages();

                } else if (output.equals("product_OK")) {
                    Log.i(TAG, "Product exist on backend but check for its discount");
                    GetSingleProductWithEanTask singleProductTask = new GetSingleProductWithEanTask(this, this, 10005);
                    singleProductTask.execute(currentSyncingProduct.getEanCode());
                }
                break;

            case 30: //Received supermarket push ID's

                token = new TypeToken<ArrayList<PushUserObject>>() {
                }.getType();
                // Replies of four characters or fewer, such as "[]" or "null", count as no users:
                // nothing is sent and the push stays queued for the next check.
                if (output.length() > 4) {
                    try {
                        users = new Gson().fromJson(output, token);
                        String userIDs = "";
                        for (PushUserObject user : users) {
                            // Builds a comma-separated list with a trailing comma: users 7 and 12
                            // give "7,12,".
                            userIDs += (user.getUserID() + ",");
                        }
                        // The push goes to the logged-in shop user's supermarket ID, not to the
                        // key read from the pending map.
                        String supermarketID = ShopClient.Companion.getAppdata().getShopUser().getSupermarketID();
                        SendPushTask sendPushTask = new SendPushTask(this, this, 10003, userIDs);
                        sendPushTask.execute(supermarketID);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                }

                break;

            case 100: // Product image upload result
                Log.e("IMAGE UPLOAD SYNC", "IMAGE UPLOAD SYNC RESULT = " + output);
                // A failed upload gives "": the product stays queued and the next connected check
                // starts again.
                if (output.equals("")) {
                    isSyncingProducts = false;
                    break;
                }
                // The local image path is kept as the original so case 10001 can restore it if
                // node creation fails.
                currentSyncingProduct.setOriginalImageUrl(currentSyncingProduct.getImageurl());
                currentSyncingProduct.setImageurl(output);
                uploadUnsyncedProducts();
                break;


            case 10000: //After finishes syncing a discount
                try {
                    // Only a reply with the new node's "nid" confirms the discount; otherwise it
                    // (and its product) stay queued and the next connected check starts again.
                    if (!output.contains("\"nid\"")) {
                        isSyncingProducts = false;
                        break;
                    }

                    // The logged count already subtracts the discount about to be removed.
                    Log.e(TAG, "Added discoun.... Total discounts left " + (ShopClient.Companion.getAppdata().getUnsyncedDiscounts().size() - 1));

                    if (currentSyncingProduct != null) {
                        Log.i(TAG ,"Removed a discount 1");
                        // With a chain in progress the discount is found through the product's
                        // nid, which case 10005 set to the backend's; otherwise the first queued
                        // discount is removed, matching the index 0 that discount-only uploads
                        // take.
                        ShopClient.Companion.getAppdata().getUnsyncedDiscounts().remove(ShopClient.Companion.getAppdata().getUnsyncedDiscount(currentSyncingProduct.getNid()));
                    } else {
                        Log.i(TAG, "Removed a discount 2");
                        ShopClient.Companion.getAppdata().getUnsyncedDiscounts().remove(0);
                    }

                    // The head product is done only when this discount ended its chain; a product
                    // queued during a discount-only upload waits for its own chain.
                    if (currentSyncingProduct != null && ShopClient.Companion.getAppdata().getUnsyncedProducts().size() > 0) {
                        ShopClient.Companion.getAppdata().getUnsyncedProducts().remove(0);
                    }

                    // More queued products start the next chain at once, without waiting for the
                    // periodic check.
                    if (ShopClient.Companion.getAppdata().getUnsyncedProducts().size() > 0) {
                        isSyncingProducts = true;
                        checkIfProductExists();
                    } else {
                        currentSyncingProduct = null;
                        isSyncingProducts = false;
                        // State is saved once the product queue is empty.
                        ShopClient.Companion.saveState();

                        if (!isSyncingDiscounts) {
                            if (ShopClient.Companion.getAppdata().getUnsyncedDiscounts().size() >0){
                                unsyncedDiscounts = ShopClient.Companion.getAppdata().getUnsyncedDiscounts();
                                if (Utils.isNetworkAvailable(getApplication())) {
                                    if (resolveDns()) {
                                        isSyncingDiscounts = true;
                                        uploadUnsyncedDiscounts(unsyncedDiscounts.get(0));
                                    }
                                }
                            } else {
                                isSyncingDiscounts = false;
                                ShopClient.Companion.saveState();
                                // Refreshes active discounts from the backend; no delegate is
                                // passed, so no reply comes back here.
                                new GetActiveDiscountsTask(this, null, -1).execute();
                            }
                        }
                    }
                } catch (Exception e) {
                    // An exception is only logged and leaves the flags as they were.
                    e.printStackTrace();
                }
                break;

            case 10001: //After finishes syncing a product
                try {
                    // Only a reply with the new node's "nid" confirms the product; otherwise it
                    // stays queued with its own image and the next connected check starts again.
                    if (!output.contains("\"nid\"")) {
                        currentSyncingProduct.setImageurl(currentSyncingProduct.getOriginalImageUrl());
                        isSyncingProducts = false;
                        break;
                    }
                    Log.i(TAG, "Product added");
                    // The new node's nid is not read from this reply; it is fetched by EAN through
                    // code 10005, which then attaches any discount.
                    GetSingleProductWithEanTask singleProductTask = new GetSingleProductWithEanTask(this, this, 10005);
                    singleProductTask.execute(currentSyncingProduct.getEanCode());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 10003: //After send push notification
                // A reply with a node "nid" means the push was stored; then every pending push is
                // cleared, not just the one sent. Otherwise it stays queued and the next check
                // sends it again.
                if (output.contains("\"nid\"")) {
                    ShopClient.Companion.getAppdata().getUnsyncedPush().clear();
                    ShopClient.Companion.getAppdata().saveState();
                }
                break;

            case 10005: //Returns single product node by EAN lookup
                Log.i(TAG, "Product checked by EAN");
                try {
                    // An empty reply parses to null with Gson and goes to the Syndicate+ lookup;
                    // malformed JSON throws and ends the chain in the catch below.
                    ProductObject drupalProduct = new Gson().fromJson(output, ProductObject.class);
                    if (drupalProduct != null) {
                        // take over the backend nid and push a missing description to the backend
                        String previousNid = currentSyncingProduct.getNid();
                        String currentNid = drupalProduct.getNid();
                        currentSyncingProduct.setNid(currentNid);
                        String backendDesc = drupalProduct.getDescription();
                        String offlineDesc = currentSyncingProduct.getDescription();
                        if (backendDesc == null || backendDesc.equals("")){
                            if (offlineDesc != null && !offlineDesc.equals("")){
                                // The description update runs alongside the chain with code -1,
                                // which processFinish ignores through its default case.
                                UpdateProductDescriptionTask updateProductDescription = new UpdateProductDescriptionTask(this, -1);
                                updateProductDescription.delegate = this;
                                updateProductDescription.execute(currentSyncingProduct.getDescription(), currentNid);
                            }
                        }

                        Log.i(TAG,"Synced prod id: " + previousNid + " New prod id: " +currentNid);
                        // The queued discount is looked up by the product's local nid from before
                        // the overwrite, which is why previousNid is read before setNid.
                        DiscountObject unsyncedDiscount = ShopClient.Companion.getAppdata().getUnsyncedDiscount(previousNid);

                        if (unsyncedDiscount != null) {
                            Log.i(TAG, "Updating discount");
                            unsyncedDiscount.setProductId(currentNid);
                            // The discount takes the backend's product ID and image URL before
                            // upload; its reply, code 10000, then removes both the discount and
                            // the product from the queues.
                            unsyncedDiscount.setImageurl(drupalProduct.getImageurl());
                            uploadUnsyncedDiscounts(unsyncedDiscount);
                        } else {
                            //Nothing to do for this product, go to next
                            ShopClient.Companion.getAppdata().getUnsyncedProducts().remove(0);
                            if (ShopClient.Companion.getAppdata().getUnsyncedProducts().size() > 0) {
                                checkIfProductExists();
                            } else {
                                currentSyncingProduct = null;
                                isSyncingProducts = false;
                                ShopClient.Companion.saveState();
                            }
                        }
                    } else {
                        // No node was found for this EAN, so Syndicate+ is asked for product data,
                        // replying under code 10006.
                        TalvinexProductTask talviNexTask = new TalvinexProductTask(this, this, 10006);
                        talviNexTask.execute(currentSyncingProduct.getEanCode());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // The chain ends here; the product stays queued for the next connected check.
                    isSyncingProducts = false;
                }
                break;

            case 10006: //Returns single product by EAN lookup via Syndicate+
                Log.i(TAG, "Product checked by EAN on Syndicate");
                // Replies of two characters or fewer end the chain without advancing the queue; the
                // next connected check starts again.
                if (output.length() > 2) {
                    try {
                        ProductObject talviNexProduct = new Gson().fromJson(output, ProductObject.class);
                        // Title and description are filled in only where Syndicate+ has non-empty
                        // values; otherwise the local ones stay.
                        if (talviNexProduct != null) {
                            String description = talviNexProduct.getDescription();
                            if (description != null && !description.equals("")) {
                                currentSyncingProduct.setDescription(description);
                            }
                            String nodeTitle = talviNexProduct.getNode_title();
                            if (nodeTitle != null && !nodeTitle.equals("")) {
                                currentSyncingProduct.setNode_title(nodeTitle);
                            }

                            // With a Syndicate+ image the node is created directly with that
                            // image's URL, the local one kept as the original. Otherwise the local
                            // image is uploaded first.
                            if (talviNexProduct.getImageurl() != null && !talviNexProduct.getImageurl().equals("")) {
                                currentSyncingProduct.setOriginalImageUrl(currentSyncingProduct.getImageurl());
                                currentSyncingProduct.setImageurl(talviNexProduct.getImageurl());
                                uploadUnsyncedProducts();
                            } else {
                                uploadUnsyncedImages();
                            }

                        } else {
                            //Nothing to do for this product, go to next
                            ShopClient.Companion.getAppdata().getUnsyncedProducts().remove(0);
                            if (ShopClient.Companion.getAppdata().getUnsyncedProducts().size() > 0) {
                                checkIfProductExists();
                            } else {
                                currentSyncingProduct = null;
                                isSyncingProducts = false;
                                ShopClient.Companion.saveState();
                            }

                        }

                    } catch (Exception e) {
                        // A parse or upload-start error ends the chain with the product still
                        // queued.
                        e.printStackTrace();
                        isSyncingProducts = false;
                    }
                } else {
                    isSyncingProducts = false;
                }
                break;

            case 6: // Syndicate+ has nothing either (TalvinexProductTask's full database lookup)
                // The chain ends here; the product stays queued for the next connected check.
                isSyncingProducts = false;
                break;

            default:
                break;
        }
    }

    /**
     * Resolves a fixed public host name on a background thread and reports success only through
     * the shared dnsOkay flag.
     */
    private class RemoteDnsCheck extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                Log.d("RemoteDnsCheck","starting");
                dnsOkay = false;
                // getByName throws UnknownHostException when the name cannot be resolved, leaving
                // the flag false.
                InetAddress address = InetAddress.getByName("www.google.com");
                if (address != null) {
                    Log.d("RemoteDnsCheck","got addr");
                    dnsOkay = true;
                }
            } catch (UnknownHostException e) { // Host not found
                e.printStackTrace();
                Log.d("RemoteDnsCheck","UnknownHostException");
            }
            return null;
        }
    }

    /**
     * Starts RemoteDnsCheck and polls dnsOkay every 500 ms until it turns true or 1500 ms have
     * been waited: the checks at 0, 500, 1000 and 1500 ms each sleep, so a failed lookup costs
     * about 2 s on the calling thread. Synchronized, so concurrent callers wait their turn.
     */
    private synchronized boolean resolveDns() {
        RemoteDnsCheck task = new RemoteDnsCheck();
        // Cleared before the lookup starts, so a true from an earlier lookup is never reused.
        dnsOkay = false;
        task.execute();

        int dnsWaited = 0;
        try {
            while (!dnsOkay && dnsWaited <= 1500) {
                Log.d("RemoteDnsCheck","sleeping");
                Thread.sleep(DNS_SLEEP_WAIT);
                dnsWaited += DNS_SLEEP_WAIT;
                Log.d("RemoteDnsCheck","slept");
            }
        } catch (InterruptedException e) {}

        if (!dnsOkay) {
            Log.d("resolveDns","cancelling");
            // A lookup still running after the wait is cancelled with interruption.
            task.cancel(true);
            Log.d("resolveDns","cancelled");
        }

        return dnsOkay;
    }
}
