/*
 * Holds a shared store identifier as a global static string.
 */
package com.sysavan.afgeprijsdstore.utils;

public class Constants {
    public static String NOFOODWASTED_BOX_SUPERMARKET = "2740760";
}
