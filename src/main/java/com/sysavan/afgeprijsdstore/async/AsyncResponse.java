/*
 * Callback through which background tasks return their result string and provider code.
 */
package com.sysavan.afgeprijsdstore.async;

public interface AsyncResponse {
    void processFinish(String output, int provider);
}
