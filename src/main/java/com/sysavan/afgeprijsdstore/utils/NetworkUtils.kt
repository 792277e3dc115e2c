/*
 * Checks whether the internet is reachable by requesting an address that answers HTTP 204, while
 * the calling thread waits on a shared flag. resolveDns starts RemoteDnsCheck on a background
 * AsyncTask, sleeps in 500 ms steps until the task sets dnsOkay or the wait runs out, then cancels
 * the task on timeout and returns the flag. One instance is shared through getInstance.
 */
package com.sysavan.afgeprijsdstore.utils

import android.content.Context
import android.os.AsyncTask
import android.util.Log

import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager

import okhttp3.Request

class NetworkUtils private constructor(context: Context) {

    private val DNS_SLEEP_WAIT = 500

    private var dnsOkay = false

    /**
     * Synchronized so that two callers never run checks that write the same flag at the same time.
     */
    @Synchronized
    fun resolveDns(): Boolean {
        val remoteDnsCheck = RemoteDnsCheck()
        var totalWaitTime = 0
        remoteDnsCheck.execute()
        try {
            // The condition holds at 0, 500, 1000 and 1500, so there can be up to four sleeps,
            // about 2000 ms, before giving up.
            while (!dnsOkay && totalWaitTime <= 1500) { // max Time is 1500 millis
                // Poll in steps of DNS_SLEEP_WAIT until the check succeeds or the time is up.
                Log.d("RemoteDnsCheck", "sleeping")
                Thread.sleep(DNS_SLEEP_WAIT.toLong())
                totalWaitTime += DNS_SLEEP_WAIT
                Log.d("RemoteDnsCheck", "slept")
            }
        } catch (e: InterruptedException) {
        }

        // If the DNS is not resolved then we time out and we return false.
        if (!dnsOkay) {
            Log.d("resolveDns", "cancelling")
            remoteDnsCheck.cancel(true)
            Log.d("resolveDns", "cancelled")
        }
        return dnsOkay
    }

    private inner class RemoteDnsCheck : AsyncTask<Void, Void, Void>() {

        override fun doInBackground(vararg voids: Void): Void? {
            try {
                Log.d("RemoteDnsCheck", "starting")
                // Clears the flag so that a success from an earlier run is not counted.
                dnsOkay = false
                val okHttpClient = AfgeprijsdApiManager.getOkHttpClient()
                val request = Request.Builder()
                        .url("http://google.com/generate_204")
                        .build()
                val response = okHttpClient.newCall(request).execute()
                Log.e("Network utils", "doInBackground: Code is " + response.code())
                // Only an exact 204 counts; any other code or any exception leaves the flag false.
                if (response.code() == 204) {
                    Log.d("RemoteDnsCheck", "got addr")
                    dnsOkay = true
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.d("RemoteDnsCheck", "UnknownHostException")
            }

            return null
        }
    }


    // singleton pattern for the network resolving
    companion object {
        private var ntUtils: NetworkUtils? = null

        /**
         * Creates the instance on the first call; later calls return that same instance whatever
         * context is passed.
         */
        fun getInstance(context: Context): NetworkUtils {
            if (ntUtils == null) {
                ntUtils = NetworkUtils(context.applicationContext)
            }
            return ntUtils!!
        }
    }
}
