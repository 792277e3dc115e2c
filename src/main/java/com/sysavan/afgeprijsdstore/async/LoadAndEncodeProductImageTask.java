/*
 * Downloads the images listed in a product's comma-separated image field, encodes each as base64,
 * and writes the joined result back into that field before returning it. Before downloading, it
 * keeps the plain URL list in originalImageUrl. An image field that already holds encoded data is
 * skipped unless force is set. With force set, the saved URL list is restored and downloaded
 * again.
 */
package com.sysavan.afgeprijsdstore.async;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.models.ProductObject;
import com.sysavan.afgeprijsdstore.utils.Utils;

import java.net.URL;

public class LoadAndEncodeProductImageTask extends
        AsyncTask<ProductObject, Void, String> {
    private Context c;
    /**
     * Set to true only by the two-argument constructor; it allows products whose image field is
     * already encoded to be encoded again from the saved URL list.
     */
    private boolean force;

    public LoadAndEncodeProductImageTask(Context context) {
        c = context;
    }

    public LoadAndEncodeProductImageTask(Context context, boolean b) {
        c = context;
        force = true;
    }

    @Override
    protected String doInBackground(ProductObject... params) {
        // A null product returns null, while the early exits below return the empty string.
        if (params[0] != null) {

            Log.e("Checking to load image", "Trying to load image for " + params[0].getNode_title());

            // An image field containing "/9j/" counts as already encoded. Otherwise the field is
            // still a URL list and is saved as the original for later forced reloads.
            if (!params[0].getImageurl().contains("/9j/")) {
                params[0].setOriginalImageUrl(params[0].getImageurl());
            } else {
                if (force == false) {
                    Log.e("Image was already saved ", "Already saved for" + params[0].getNode_title());
                    return "";
                } else {
                    // Forcing needs a saved, non-empty original list; without one nothing is
                    // downloaded.
                    if (params[0].getOriginalImageUrl() != null
                            && params[0].getOriginalImageUrl().length() > 0) {
                        params[0].setImageurl(params[0]
                                .getOriginalImageUrl());
                    } else {
                        Log.e("IImageloading error ", "Error replacing image for " + params[0].getNode_title());
                        return "";
                    }

                }

            }

            String encoded = "";
            String all = "";
            // Entries are handled in order. A failed download or decode is caught for that entry
            // alone, so the later entries still run.
            String[] images = params[0].getImageurl().split(",");
            // Stops at the first entry that is already base64-encoded
            for (int i = 0; i < images.length && !images[i].contains("/9j/"); i++) {
                try {

                    if (images[i] != null) {
                        // An entry without "http" is treated as a file name and is prefixed with
                        // the base URL and the upload location.
                        if (!images[i].contains("http")) {
                            String imageName = images[i];
                            String fullimagePath = c
                                    .getString(R.string.url_base)
                                    + c.getString(R.string.url_uploadedfile_location)
                                    + imageName;
                            Log.e("ImageURL", "ImageURL does not contain http, adding full base: "
                                            + fullimagePath);
                            Log.e("Image url", " Product " + params[0].getNode_title() + " " + fullimagePath);
                            URL imageURL = new URL(fullimagePath);
                            Bitmap b = BitmapFactory
                                    .decodeStream(imageURL.openConnection()
                                            .getInputStream());
                            encoded = Utils.encodeTobase64(b);
                            // A comma follows every encoded entry except the one at the last
                            // index, so "a.jpg,b.jpg" becomes two encoded images joined by a
                            // comma.
                            if (i < images.length - 1) {
                                encoded += ",";
                            }

                            all += encoded;
                            if (params[0].getNid().equalsIgnoreCase("9705")) {
                                Log.e("NID = 9705", "9705");
                            }

                        } else {
                            String imageURL = images[i];
                            if (params[0].getNid().equalsIgnoreCase("9705")) {
                                Log.e("NID = 9705", "9705");
                            }
                            Log.e("Image url", " Product " + params[0].getNode_title() + " " + imageURL);
                            URL url = new URL(imageURL);
                            Bitmap b;
                            b = BitmapFactory.decodeStream(url
                                    .openConnection().getInputStream());

                            encoded = Utils.encodeTobase64(b);
                            if (i < images.length - 1) {
                                encoded += ",";
                            }
                            all += encoded;
                            if (params[0].getNid().equalsIgnoreCase("9705")) {
                                Log.e("NID = 9705", "9705");
                            }
                        }

                    }
                } catch (Exception e) {

                    e.printStackTrace();

                }

            }

            // The product changes only when at least one image was encoded. The joined string is
            // returned either way, and it is empty when every entry failed.
            if (all.length() > 0) {
                params[0].setImageurl(all);
                if (params[0].getNid().equalsIgnoreCase("9705")) {
                    Log.e("NID = 9705", "9705");
                }
            }

            if (params[0].getNid().equalsIgnoreCase("9705")) {
                Log.e("NID = 9705", "9705");
            }
            return all;

        }

        return null;

    }
}
