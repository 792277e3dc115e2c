/*
 * Models one discount or menu offer, builds the JSON strings used to create it, and formats its
 * prices and dates for display. Each create method stamps createdAt and updatedAt with the current
 * time, and the menu builders first push the validity and pickup dates a century ahead. It then
 * fills a JSON template from the string resources with String.format, escaping only the title and
 * extra text. Dates and prices are held as strings: the Date setters format with the context's
 * locale, the AsDate getters parse them back, and the price getters turn decimal commas into dots.
 * ApplicationData saves every @Expose field but not the context, so a restored object needs
 * setContext before any create method, Date setter or context-dependent parse.
 */
package com.sysavan.afgeprijsdstore.models;

import android.content.Context;
import android.util.Log;

import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.utils.Utils;
import com.google.gson.annotations.Expose;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Discount object model representation
 */

public class DiscountObject {
    private final static String TAG = "TAG_DISCOUNT_OBJECT";

    /**
     * The title, reached through getTitle and setTitle.
     */
    @Expose
    private String node_title;
    @Expose
    private String createdAt;
    @Expose
    private String updatedAt;
    @Expose
    private int nid;
    @Expose
    private String startDate;
    @Expose
    private String endDate;
    /**
     * Written into the templates as text, e.g. 25.0 becomes "25.0".
     */
    @Expose
    private double percentage;
    @Expose
    private String currency = "€";
    @Expose
    private String supermarketID;
    @Expose
    private String unformattedSupermarketID;
    /**
     * productId holds the bracketed form "[nid:42]" and unformattedProductId the bare "42";
     * setProductId keeps the two in step.
     */
    @Expose
    private String productId;
    @Expose
    private String unformattedProductId;
    /**
     * Prices are kept as entered text; the getters below parse them on demand and some rewrite the
     * field in place.
     */
    @Expose
    private String oldPrice;
    @Expose
    private String newPrice;
    /**
     * quantityCurrent and quantityTot reach the templates as int values.
     */
    @Expose
    private int quantityCurrent;
    @Expose
    private int quantityTot;
    @Expose
    private String imageurl;
    @Expose
    private String beaconid;
    @Expose
    private String beaconcheck_new;
    @Expose
    private String ean;
    @Expose
    private String fresh_or_frozen;
    @Expose
    private String views;
    @Expose
    private String discount_description;
    @Expose
    private String pickup_start;
    @Expose
    private String pickup_end;
    @Expose
    private String extra;
    /**
     * Not exposed, so it is lost on save; template lookups and the Date setters dereference it.
     */
    private Context context;

    /**
     * Leaves context null, so setContext must run before any method that reads the context.
     */
    public DiscountObject() {
    }

    public DiscountObject(Context context) {
        this.context = context;
    }

    public String getDiscount_description() {
        return discount_description;
    }

    /**
     * Stamps both timestamps with the current time, then fills discount_create_json. The argument
     * order must match the template's placeholders one for one, and values other than title and
     * extra go in unescaped. The changed timestamps stay on the object after the call.
     */
    public String createJsonString() {
        String discountCreateString = context.getString(R.string.discount_create_json);
        setCreatedAt(new Date());
        setUpdatedAt(new Date());
        String json = String.format(discountCreateString, Utils.jsonEscape(node_title),
                createdAt,
                updatedAt,
                startDate,
                endDate,
                String.valueOf(percentage),
                oldPrice,
                newPrice,
                productId,
                supermarketID,
                quantityCurrent,
                quantityTot,
                imageurl,
                Utils.jsonEscape(extra),
                fresh_or_frozen,
                beaconid,
                beaconcheck_new);

        Log.i("Sending out", json);
        return json;
    }

    public String createMenuCreationString() {
        String menuCreateString = context.getString(R.string.basic_menu_create_json);
        setCreatedAt(new Date());
        setUpdatedAt(new Date());
        // Start, end and both pickup fields all get the same moment, one hundred years from now,
        // in MM/dd/yyyy - HH:mm form.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, 100);
        setPickup_start(c.getTime());
        setPickup_end(c.getTime());
        setStartDate(c.getTime());
        setEndDate(c.getTime());
        // Fills ten placeholders; discount_description is inserted unescaped, unlike the title.
        String json = String.format(menuCreateString,
                Utils.jsonEscape(node_title),
                discount_description,
                imageurl,
                supermarketID,
                createdAt,
                updatedAt,
                startDate,
                endDate,
                pickup_start,
                pickup_end);

        Log.i("Sending out", json);
        return json;
    }


    /**
     * Like createMenuCreationString, but the template also takes the caller's ingredient nid list,
     * passed through unchanged, plus both price strings and the percentage.
     */
    public String createMenuWithIngredientsCreationString(String ingredientsNids) {
        String menuCreateString = context.getString(R.string.basic_menu_create_with_ingredients_json);
        setCreatedAt(new Date());
        setUpdatedAt(new Date());
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, 100);
        setPickup_start(c.getTime());
        setPickup_end(c.getTime());
        setStartDate(c.getTime());
        setEndDate(c.getTime());
        String json = String.format(menuCreateString,
                Utils.jsonEscape(node_title),
                discount_description,
                imageurl,
                supermarketID,
                ingredientsNids,
                oldPrice, // prijs zonder euro ==> OLDPRICE
                newPrice, // prijs zonder euro ==> NEWPRICE
                percentage + "", // korting procentueel (exact) ==> KORTING
                createdAt,
                updatedAt,
                startDate,
                endDate,
                pickup_start,
                pickup_end);

        Log.i("Sending out", json);
        return json;
    }

    /**
     * Produces the same string, with the same timestamp side effects, as createJsonString, from
     * the same template.
     */
    public String createMenuString() {
        String discountCreateString = context.getString(R.string.discount_create_json);
        setCreatedAt(new Date());
        setUpdatedAt(new Date());
        String json = String.format(discountCreateString, Utils.jsonEscape(node_title),
                createdAt,
                updatedAt,
                startDate,
                endDate,
                String.valueOf(percentage),
                oldPrice,
                newPrice,
                productId,
                supermarketID,
                quantityCurrent,
                quantityTot,
                imageurl,
                Utils.jsonEscape(extra),
                fresh_or_frozen,
                beaconid,
                beaconcheck_new);

        Log.i("Sending out", json);
        return json;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }


    public String getImageurl() {
        return imageurl;
    }

    public void setImageurl(String url) {
        imageurl = url;
    }

    public String getTitle() {
        return node_title;
    }

    public void setTitle(String title) {
        node_title = title;
    }

    public int getNid() {
        return nid;
    }

    public void setNid(int nid) {
        this.nid = nid;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public double getPercentage() {
        return percentage;
    }

    public void setPercentage(double percentage) {
        this.percentage = percentage;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }
    /**
     * Output is month/day/year, a hyphen between spaces, then 24-hour hours:minutes; the quoted
     * hyphen here and the unquoted one in the other setters yield the same text. Throws
     * NullPointerException if no context is set.
     */
    public void setCreatedAt(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy '-' HH:mm", context.getResources().getConfiguration().locale);

        createdAt = format.format(date);
    }

    /**
     * Only text in yyyy-MM-dd HH:mm:ss form parses. Anything else, a null createdAt or an unset
     * context ends in the catch and returns null.
     */
    public Date getCreatedAtDateAsDate() {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", context.getResources().getConfiguration().locale);
            return format.parse(getCreatedAt());
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy '-' HH:mm", context.getResources().getConfiguration().locale);

        updatedAt = format.format(date);
    }
    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Same parsing rule as getCreatedAtDateAsDate, applied to updatedAt.
     */
    public Date getUpdatedAtDateAsDate() {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", context.getResources().getConfiguration().locale);
            return format.parse(getUpdatedAt());
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }
    public void setStartDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy - HH:mm", context.getResources().getConfiguration().locale);

        startDate = format.format(date);
    }
    /**
     * Used only by the menu builders; the public String setters further down store text as given.
     */
    private void setPickup_start(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy - HH:mm", context.getResources().getConfiguration().locale);

        pickup_start = format.format(date);
    }
    private void setPickup_end(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy - HH:mm", context.getResources().getConfiguration().locale);

        pickup_end = format.format(date);
    }
    /**
     * Tries yyyy-MM-dd HH:mm first, then the MM/dd/yyyy - HH:mm form that setStartDate writes. The
     * fallback uses the device default locale and never touches the context, so it still works
     * when none is set. Returns null if both attempts fail or startDate is null.
     */
    public Date getStartDateAsDate() {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", context.getResources().getConfiguration().locale);
            return format.parse(getStartDate());
        } catch (Exception ignored) {
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy - HH:mm", Locale.getDefault());
            return format.parse(getStartDate());
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public String getEndDate() {
        return endDate;
    }

    /**
     * Same two-step parse as getStartDateAsDate, applied to endDate.
     */
    public Date getEndDateAsDate() {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", context.getResources().getConfiguration().locale);
            return format.parse(getEndDate());
        } catch (Exception ignored) {
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy - HH:mm", Locale.getDefault());
            return format.parse(getEndDate());
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
    public void setEndDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy - HH:mm", context.getResources().getConfiguration().locale);

        endDate = format.format(date);
    }

    public String getProductId() {
        return productId;
    }

    /**
     * Example: "42" stores productId "[nid:42]" and unformattedProductId "42"; the templates
     * receive the bracketed form.
     */
    public void setProductId(String unformattedProductId) {
        productId = "[nid:" + unformattedProductId + "]";
        this.unformattedProductId = unformattedProductId;
    }

    public String getUnformattedProductId() {
        return unformattedProductId;
    }

    public String getSupermarketId() {
        return supermarketID;
    }

    /**
     * Same bracketing as setProductId; the bracketed supermarketID is what the templates receive.
     */
    public void setSupermarketId(String unformattedSupermarketID) {
        supermarketID = "[nid:" + unformattedSupermarketID + "]";
        this.unformattedSupermarketID = unformattedSupermarketID;
    }

    public String getUnformattedSupermarketID() {
        return unformattedSupermarketID;
    }

    /**
     * Rewrites the stored newPrice with commas turned into dots and trimmed, so it is saved in
     * that form. The text must be a plain number or Double.parseDouble throws
     * NumberFormatException. Formatting uses the default locale's currency format with its symbol
     * blanked. In a US locale, "2,5" becomes 2.5, formats as "2.50" and is returned as "€ 2.50"
     * when formatted.
     */
    public String getNewPrice(boolean isFormatted) {
        newPrice = newPrice.replace(",", ".");
        newPrice = newPrice.trim();
        NumberFormat nf = NumberFormat.getCurrencyInstance();
        DecimalFormat df = (DecimalFormat) nf;
        DecimalFormatSymbols unusualSymbols = df.getDecimalFormatSymbols();
        unusualSymbols.setCurrencySymbol("");
        df.setDecimalFormatSymbols(unusualSymbols);

        if (isFormatted) {
            return getCurrency() + " " + nf.format(Double.parseDouble(newPrice.trim()));
        } else {
            newPrice = newPrice.trim();
            return nf.format(Double.parseDouble(newPrice.trim())).replaceAll("\\s", "").replaceAll(",", ".");
        }
    }

    /**
     * Leaves newPrice untouched. It strips the euro sign, reads the number with a US two-decimal
     * format and writes it back with a comma: "€ 2,5" → "2.5" → "2.50" → "2,50". Text with no
     * leading number gives an empty string.
     */
    public String getUnformattedNewPrice() {
        String price = newPrice.trim().replace("€", "").replace(",", ".").trim();
        DecimalFormat decimalFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
        try {
            price = decimalFormat.format(decimalFormat.parseObject(price));
        } catch (ParseException e) {
            e.printStackTrace();
            price = "";
        }

        return price.trim().replace(" ", "").replace(".", ",");
    }

    public void setNewPrice(String newPrice) {
        this.newPrice = newPrice;
    }

    /**
     * Same as getNewPrice, except the stored oldPrice is not trimmed and the unformatted result
     * keeps the locale's commas, only dropping whitespace.
     */
    public String getOldPrice(boolean isFormatted) {
        oldPrice = oldPrice.replace(",", ".");
        NumberFormat nf = NumberFormat.getCurrencyInstance();
        DecimalFormat df = (DecimalFormat) nf;
        DecimalFormatSymbols unusualSymbols = df.getDecimalFormatSymbols();
        unusualSymbols.setCurrencySymbol("");
        df.setDecimalFormatSymbols(unusualSymbols);
        if (isFormatted) {
            return getCurrency() + " " + nf.format(Double.parseDouble(oldPrice.trim()));
        } else {
            return nf.format(Double.parseDouble(oldPrice.trim())).replaceAll("\\s", "");
        }
    }
    /**
     * Turns the stored decimal comma into a dot and returns it without parsing, so other
     * characters such as a euro sign remain.
     */
    public String getSimpleOldPrice() {
        oldPrice = oldPrice.replace(",", ".");
        return oldPrice;
    }
    public String getSimpleNewPrice() {
        newPrice = newPrice.replace(",", ".");
        return newPrice;
    }
    public void setOldPrice(String oldPrice) {
        this.oldPrice = oldPrice;
    }
    /**
     * Same steps as getUnformattedNewPrice, on oldPrice.
     */
    public String getUnformattedOldPrice() {
        String price = oldPrice.trim().replace("€", "").replace(",", ".").trim();

        DecimalFormat decimalFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
        try {
            price = decimalFormat.format(decimalFormat.parseObject(price));
        } catch (ParseException e) {
            e.printStackTrace();
            price = "";
        }


        return price.trim().replace(" ", "").replace(".", ",");
    }

    public int getQuantityCurrent() {
        return quantityCurrent;
    }

    public void setQuantityCurrent(int quantityCurrent) {
        this.quantityCurrent = quantityCurrent;
    }

    public int getQuantityTot() {
        return quantityTot;
    }

    public void setQuantityTot(int quantityTot) {
        this.quantityTot = quantityTot;
    }

    /**
     * The currency field is not read; every formatted price gets the euro sign.
     */
    public String getCurrency() {
        return "€";
    }

    public String getEan() {
        return ean;
    }

    public void setEan(String ean) {
        this.ean = ean;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getBeaconID() {
        return beaconid;
    }

    public void setBeaconid(String beaconid) {
        this.beaconid = beaconid;
    }

    public String getBeaconcheck() {
        return beaconcheck_new;
    }

    public void setBeaconcheck(String beaconcheck_new) {
        this.beaconcheck_new = beaconcheck_new;
    }

    public String getFresh_or_frozen() {
        return fresh_or_frozen;
    }

    public void setFresh_or_frozen(String fresh_or_frozen) {
        this.fresh_or_frozen = fresh_or_frozen;
    }

    public String getViews() {
        return views;
    }

    public void setViews(String views) {
        this.views = views;
    }

    public void setDiscount_description(String description) {
        discount_description = description;
    }
    public String getPickup_start() {
        return pickup_start;
    }

    public void setPickup_start(String pickup_start) {
        this.pickup_start = pickup_start;
    }

    public String getPickup_end() {
        return pickup_end;
    }

    public void setPickup_end(String pickup_end) {
        this.pickup_end = pickup_end;
    }
}
