/*
 * Holds one beacon record that Gson builds from the store-beacons JSON. Each field is mapped to
 * its JSON key through its SerializedName annotation, not by its Java name. The record carries the
 * beacon's id and name, its scenario, the far and near message texts, the trigger and details
 * references, the company name and the trigger number. Apart from getCustom_msg_id, every accessor
 * reads or writes its field directly.
 */
package com.sysavan.afgeprijsdstore.async.beacons;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Beacon {

    @SerializedName("beaconid")
    private String beacon_id;

    @SerializedName("beaconname")
    private String beacon_name;

    @SerializedName("scenarioid")
    private String scenario_id;

    @SerializedName("scenname")
    private String scen_name;

    @SerializedName("msgid")
    private String message_id;

    @SerializedName("scenmsg_far")
    private String message_far;

    @SerializedName("scenmsg_near")
    private String message_near;

    @SerializedName("triggerid")
    private String trigger_id;

    @SerializedName("detailsid")
    private String details_id;

    @SerializedName("details_title")
    private String details_title;

    /**
     * The JSON key "tokenid" holds a list. When GetStoreBeacons empties arrays in an element, it
     * restores tokenid to an empty array so that Gson can still read it into this list.
     */
    @SerializedName("tokenid")
    private ArrayList<String> custom_msg_id;

    @SerializedName("company_name")
    private String company_name;

    /**
     * "trignumber" can arrive as an empty JSON array. GetStoreBeacons rewrites it to an empty
     * string before Gson parses it into this String.
     */
    @SerializedName("trignumber")
    private String trigger_number;

    //getter n setter defined here
    public String getBeacon_name() {
        return beacon_name;
    }

    public void setBeacon_name(String beacon_name) {
        this.beacon_name = beacon_name;
    }

    public String getBeacon_id() {
        return beacon_id;
    }

    public void setBeacon_id(String beacon_id) {
        this.beacon_id = beacon_id;
    }

    public String getScenario_id() {
        return scenario_id;
    }

    public void setScenario_id(String scenario_id) {
        this.scenario_id = scenario_id;
    }

    public String getScen_name() {
        return scen_name;
    }

    public void setScen_name(String scen_name) {
        this.scen_name = scen_name;
    }

    public String getMessage_id() {
        return message_id;
    }

    public void setMessage_id(String message_id) {
        this.message_id = message_id;
    }

    public String getMessage_far() {
        return message_far;
    }

    public void setMessage_far(String msg_far) {
        this.message_far = msg_far;
    }

    public String getMessage_near() {
        return message_near;
    }

    public void setMessage_near(String msg_near) {
        this.message_near = msg_near;
    }

    public String getCompany_name() {
        return company_name;
    }

    public void setCompany_name(String company_name) {
        this.company_name = company_name;
    }
    public String getTrigger_number() {
        return trigger_number;
    }

    public void setTrigger_number(String trigger_number) {
        this.trigger_number = trigger_number;
    }

    public String getTrigger_id() {
        return trigger_id;
    }

    public void setTrigger_id(String trigger_id) {
        this.trigger_id = trigger_id;
    }

    public String getDetails_id() {
        return details_id;
    }

    public void setDetails_id(String details_id) {
        this.details_id = details_id;
    }

    public String getDetails_title() {
        return details_title;
    }

    public void setDetails_title(String details_title) {
        this.details_title = details_title;
    }

    /**
     * Returns only the first token id in the list, or an empty string when the list holds none;
     * for example, ["a","b"] gives "a". The list must already be set, by Gson or by the setter,
     * before this is called.
     */
    public String getCustom_msg_id() {
        if(custom_msg_id.size() > 0) {
            return custom_msg_id.get(0);
        }
        return "";
    }

    public void setCustom_msg_id(ArrayList<String> custom_msg_id) {
        this.custom_msg_id = custom_msg_id;
    }
}
