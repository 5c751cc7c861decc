/*
 * Describes one chat message as a mutable set of nullable fields, all null or false after the
 * no-argument constructor. Each secondary constructor fills senderId, timestamp and only the
 * fields for one kind: text, image or document URL, named document, location, or video. Readers
 * tell the kind from which fields are non-null and from the isImage and isDocument flags.
 */
package com.dalmeren.hm.model

class Message() {
    var message: String? = null
    var senderId: Int? = null
    var timestamp: Long? = null
    var adminId: Int? = null
    var imageUrl: String? = null
    var videoUrl: String? = null
    var documentUrl: String? = null
    var isImage: Boolean = false
    var isDocument: Boolean = false
    var docName: String? = null
    var address: String ?= null
    var mapImage: String ?= null
    var latitude: Double? = null
    var longitude: Double? = null
    constructor(message: String, senderId: Int, timestamp: Long) : this() {
        this.message = message
        this.senderId = senderId
        this.timestamp = timestamp
    }
    /**
     * url goes to imageUrl when isImage is true, otherwise to documentUrl, but isDocument stays
     * false either way.
     */
    constructor(url: String, senderId: Int, isImage: Boolean, timestamp: Long) : this() {
        if (isImage){
            this.imageUrl = url
        } else {
            this.documentUrl = url
        }
        this.senderId = senderId
        this.isImage = isImage
        this.timestamp = timestamp
    }
    // For doc message
    constructor(isDocument: Boolean, documentUrl: String, senderId: Int, timestamp: Long, docName: String) : this() {
        this.isDocument = isDocument
        this.documentUrl = documentUrl
        this.senderId = senderId
        this.timestamp = timestamp
        this.docName = docName
    }
    /**
     * Coordinates here are Doubles, unlike the strings in Location.
     */
    constructor(latitude: Double, longitude: Double, address: String, mapImage: String, senderId: Int, timestamp: Long) : this() {
        this.latitude = latitude
        this.longitude = longitude
        this.address = address
        this.mapImage = mapImage
        this.senderId = senderId
        this.timestamp = timestamp
    }
    /**
     * The (Int, String, Long) order keeps this overload distinct from the text constructor's
     * (String, Int, Long).
     */
    constructor(senderId: Int, videoUrl: String, timestamp: Long) : this() {
        this.videoUrl = videoUrl
        this.senderId = senderId
        this.timestamp = timestamp
    }
}
