// Stand-in for Google Tag Manager v3's Container: an empty container; refresh() fetches nothing.
package com.google.tagmanager;

public class Container {

    public void refresh() {
    }
}
