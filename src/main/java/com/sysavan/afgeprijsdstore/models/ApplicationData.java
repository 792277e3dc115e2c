/*
 * Holds the app's cached state (supermarket, logged-in user, product and discount caches, unsynced
 * edits and pending push entries) and persists it as one Gson JSON string in shared preferences.
 * saveState writes only fields marked @Expose, so the context and lastProductsCheck are never
 * persisted. Lookups scan the in-memory lists linearly, and getIndex lets updateDiscount replace a
 * discount in place by nid. Getters hand out the live collections, so callers change state
 * directly and must call saveState for those changes to be stored.
 */
package com.sysavan.afgeprijsdstore.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.sysavan.afgeprijsdstore.ShopClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container class that contains all application state to be saved later
 */
public class ApplicationData {
    /**
     * Logger TAG.
     */
    private static final String TAG = ApplicationData.class.getSimpleName();

    private Context context;
    /** used to store the last check for new products */
    private long lastProductsCheck;
    /** this is the last retrieved discount */
    @Expose
    private String lastUpdatedDiscount;
    /** this is the last retrieved product */
    @Expose
    private String lastUpdatedProduct;
    /** The supermarket that's tied to the app */
    @Expose
    private SupermarketObject superMarket;
    /** List of all new and updated discounts that aren't yet synced */
    @Expose
    private ArrayList<DiscountObject> unsyncedDiscounts = new ArrayList<>();
    /** List of all new and updated products that aren't yet synced */
    @Expose
    private ArrayList<ProductObject> unsyncedProducts = new ArrayList<>();
    /** The cached products for this supermarket */
    @Expose
    private ArrayList<ProductObject> products = new ArrayList<>();
    /** Cached discounts */
    @Expose
    private ArrayList<DiscountObject> discounts = new ArrayList<>();
    /**
     * The object contains the user that's logged in
     */
    @Expose
    private ShopUserObject shopUser;
    /**
     * Push operations that aren't yet synced, keyed by operation id
     */
    @Expose
    private HashMap<String, String> unsyncedPush = new HashMap<>();

    /**
     * Held as text, so Gson writes it as a plain string. Each call parses a new JSONObject, so
     * edits to the returned object are lost unless passed back to the setter. Returns null when
     * unset and throws JSONException for text that isn't a JSON object.
     */
    public JSONObject getLastUpdatedDiscount() throws JSONException {
        if (lastUpdatedDiscount != null) {
            return new JSONObject(lastUpdatedDiscount);
        } else {
            return null;
        }
    }

    /**
     * Keeps only the string form; a null argument throws NullPointerException.
     */
    public void setLastUpdatedDiscount(JSONObject lastUpdatedDiscount) {
        this.lastUpdatedDiscount = lastUpdatedDiscount.toString();
    }

    /**
     * Same contract as getLastUpdatedDiscount: null when unset, otherwise a freshly parsed copy.
     */
    public JSONObject getLastUpdatedProduct() throws JSONException {
        if (lastUpdatedProduct != null) {
            return new JSONObject(lastUpdatedProduct);
        } else {
            return null;
        }
    }

    public void setLastUpdatedProduct(JSONObject lastUpdatedProduct) {
        this.lastUpdatedProduct = lastUpdatedProduct.toString();
    }

    public ApplicationData(Context context) {
        this.context = context;
    }

    public ApplicationData() {

    }

    public SupermarketObject getSuperMarket() {
        return superMarket;
    }

    public void setSuperMarket(SupermarketObject superMarket) {
        this.superMarket = superMarket;
    }

    public ArrayList<DiscountObject> getUnsyncedDiscounts() {
        return unsyncedDiscounts;
    }

    // looks up an unsynced discount by its unformatted product id
    public DiscountObject getUnsyncedDiscount(String unformattedProductID) {
        Log.i(TAG, "Search for:" + unformattedProductID);
        // Returns the first match in list order and logs each candidate's id while scanning.
        for (DiscountObject d : unsyncedDiscounts) {
            Log.i(TAG, "Found" + d.getUnformattedProductId());
            if (d.getUnformattedProductId().equals(unformattedProductID)) {
                return d;
            }
        }

        // Also reached for an empty list.
        return null;
    }

    public void setUnsyncedDiscounts(ArrayList<DiscountObject> unsyncedDiscounts) {
        this.unsyncedDiscounts = unsyncedDiscounts;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Writes the exposed values to the app's {@link SharedPreferences}
     */
    public void saveState() {
        // The @Expose rule applies to nested model objects too, so fields such as DiscountObject's
        // context are dropped as well.
        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();
        String state = gson.toJson(this);
        SharedPreferences.Editor editor = ShopClient.Companion.getPrefs().edit();
        // The whole state replaces the previous value stored under this key.
        editor.putString("app_state", state);
        // commit() writes synchronously and blocks the calling thread until the write finishes.
        editor.commit();
    }

    /**
     * Matches the product nid "42" given bare or in its formatted form "[nid:42]". Returns null
     * for an empty cache or a null id.
     */
    public ProductObject getProductById(String formattedProductId) {
        if ((products == null) || (products.size() == 0)) {
            return null;
        }
        // The loop iterates over a null-free copy because it removes entries from the live
        // products list; removing from the list being iterated would throw
        // ConcurrentModificationException.
        List<ProductObject> safeProducts = new ArrayList<>(products);
        safeProducts.removeAll(Collections.singleton(null));

        if (formattedProductId == null) {
            return null;
        }

        for (ProductObject p : safeProducts) {
            if (p == null) {
                continue;
            }

            // Products without an nid are pruned from the cache as a side effect, so a lookup can
            // shrink products.
            if (p.getNid() == null) {
                products.remove(p);
                continue;
            }

            // Example: for nid 42, both "42" and "[nid:42]" match, the latter being the form
            // DiscountObject.setProductId builds.
            if (formattedProductId.equals(p.getNid()) || formattedProductId.equals("[nid:" + p.getNid() + "]")) {
                return p;
            }
        }
        return null;
    }

    /**
     * Returns the first cached product whose EAN code occurs anywhere inside the given string.
     * Products with a null EAN code are pruned using the same copy-then-remove scheme as
     * getProductById. Returns null for null input or an empty cache.
     */
    public ProductObject getProductByEAN(String ean) {
        if ((products == null) || (products.size() == 0)) {
            return null;
        }
        List<ProductObject> safeProducts = new ArrayList<>(products);
        safeProducts.removeAll(Collections.singleton(null));

        if (ean == null) {
            return null;
        }

        for (ProductObject p : safeProducts) {
            if (p == null) {
                continue;
            }

            if (p.getEanCode() == null) {
                products.remove(p);
                continue;
            }

            // Substring match: input "08712345678906" contains the stored "8712345678906" and so
            // matches.
            if (ean.contains(p.getEanCode())) {
                return p;
            }
        }
        return null;
    }

    public DiscountObject getDiscountById(int nid) {
        for (DiscountObject d : discounts) {
            if (d.getNid() == nid) {
                return d;
            }
        }
        return null;
    }

    /**
     * The discount must already be cached. Otherwise getIndex yields -1 and set throws
     * IndexOutOfBoundsException.
     */
    public void updateDiscount(DiscountObject discountObject) {
        int nid = discountObject.getNid();
        discounts.set(getIndex(nid), discountObject);
    }

    public ShopUserObject getShopUser() {
        return shopUser;
    }

    public void setShopUser(ShopUserObject shopUser) {
        this.shopUser = shopUser;
    }

    /**
     * Returns the live list, not a copy; changes made through it are what saveState writes.
     */
    public List<ProductObject> getProducts() {
        return products;
    }

    public void setProducts(ArrayList<ProductObject> products) {
        this.products = products;
    }

    public void setDiscounts(ArrayList<DiscountObject> discounts) {
        this.discounts = discounts;
    }

    public ArrayList<DiscountObject> getDiscounts() {
        return discounts;
    }

    public ArrayList<ProductObject> getUnsyncedProducts() {
        return unsyncedProducts;
    }

    public void setUnsyncedProducts(ArrayList<ProductObject> unsyncedProducts) {
        this.unsyncedProducts = unsyncedProducts;
    }

    public long getLastProductsCheck() {
        return lastProductsCheck;
    }

    public void setLastProductsCheck(long lastProductsCheck) {
        this.lastProductsCheck = lastProductsCheck;
    }

    public HashMap<String, String> getUnsyncedPush() {
        return unsyncedPush;
    }

    public void setUnsyncedPush(HashMap<String, String> unsyncedPush) {
        this.unsyncedPush = unsyncedPush;
    }

    /**
     * Position of the first discount with that nid, or -1 when there is none.
     */
    public int getIndex(int nid) {
        for (int i = 0; i < discounts.size(); i++) {
            if (nid == discounts.get(i).getNid()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Keeps the supermarket, user, pending push entries and last-updated markers. The cleared
     * lists stay in storage until saveState runs.
     */
    public void reset() {
        unsyncedDiscounts.clear();
        unsyncedProducts.clear();
        products.clear();
        discounts.clear();
    }

}
