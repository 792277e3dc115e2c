/*
 * Plain holder of three nullable string fields, all starting as null.
 */
package com.sysavan.afgeprijsdstore.models

class PushUserObject {

    var ua_id: String? = null

    var userID: String? = null

    var node_title: String? = null
}
