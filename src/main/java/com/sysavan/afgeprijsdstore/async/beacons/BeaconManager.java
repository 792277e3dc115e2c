/*
 * Keeps process-wide static beacon state. It holds the list that GetStoreBeacons loads, plus the
 * scenario, trigger and details ids and the trigger number that GetBeaconScenario writes from its
 * latest lookup.
 */
package com.sysavan.afgeprijsdstore.async.beacons;

import java.util.ArrayList;

public class BeaconManager {

    private static ArrayList<Beacon> beacons;
    public static String scenario_id = "";
    public static String trigger_id = "";
    public static String details_id = "";
    public static String last_beacon_id = "";
    public static String trigger_no = "";
    public static String rnd_message_id = "";

    public static void setBeacons(ArrayList<Beacon> beacons) {
        BeaconManager.beacons = beacons;
    }

    public static ArrayList<Beacon> getBeacons() {
        return beacons;
    }
}
