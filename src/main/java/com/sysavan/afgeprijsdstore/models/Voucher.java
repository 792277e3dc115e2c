/*
 * Holds one voucher as plain strings, each @SerializedName tying a camelCase field to the
 * snake_case key Gson reads and writes, e.g. ownerUserid to owner_userid.
 */
package com.sysavan.afgeprijsdstore.models;

import com.google.gson.annotations.SerializedName;

/**
 * Gson reads JSON numbers and booleans into these String fields as their text, so values such as
 * accepted and id are kept verbatim rather than as typed values.
 */
public class Voucher {

    @SerializedName("selected_venue")
    private String selectedVenue;

    @SerializedName("selected_items")
    private String selectedItems;

    @SerializedName("created")
    private String created;

    @SerializedName("owner_userid")
    private String ownerUserid;

    @SerializedName("accepted")
    private String accepted;

    @SerializedName("id")
    private String id;

    /**
     * Kept as raw text; nothing here parses it as a date.
     */
    @SerializedName("expiration_date")
    private String expirationDate;

    @SerializedName("unique_code")
    private String uniqueCode;

    public void setSelectedVenue(String selectedVenue) {
        this.selectedVenue = selectedVenue;
    }

    public String getSelectedVenue() {
        return selectedVenue;
    }

    public void setSelectedItems(String selectedItems) {
        this.selectedItems = selectedItems;
    }

    public String getSelectedItems() {
        return selectedItems;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getCreated() {
        return created;
    }

    public void setOwnerUserid(String ownerUserid) {
        this.ownerUserid = ownerUserid;
    }

    public String getOwnerUserid() {
        return ownerUserid;
    }

    public void setAccepted(String accepted) {
        this.accepted = accepted;
    }

    public String getAccepted() {
        return accepted;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    /**
     * Labels each value with its JSON key rather than the field name, and prints unset fields as
     * null.
     */
    @Override
    public String toString() {
        return
                "Voucher{" +
                        "selected_venue = '" + selectedVenue + '\'' +
                        ",selected_items = '" + selectedItems + '\'' +
                        ",created = '" + created + '\'' +
                        ",owner_userid = '" + ownerUserid + '\'' +
                        ",accepted = '" + accepted + '\'' +
                        ",id = '" + id + '\'' +
                        ",expiration_date = '" + expirationDate + '\'' +
                        ",unique_code = '" + uniqueCode + '\'' +
                        "}";
    }
}
