/*
 * Plain mutable holder of two nullable strings, fid and uri_full, without annotations.
 */
package com.sysavan.afgeprijsdstore.models

class UploadedImageObject {
    var fid: String? = null
    var uri_full: String? = null

}
