/*
 * Plain holder for a supermarket chain: id, name and an optional list of stores, each with id,
 * name and address parts.
 */
package com.sysavan.afgeprijsdstore.models

class ManagerMarketChain {

    var chainID: Int = 0
    var chainName: String? = null
    var stores: List<StoresBean>? = null

    class StoresBean {
        var mktID: Int = 0
        var market: String? = null
        var address: String? = null
        var zipcode: String? = null
        var city: String? = null
    }
}
