/*
 * Pairs a From with latitude, longitude and address, keeping the coordinates as strings.
 */
package com.dalmeren.hm.model

data class Location(
        val from: From,
        val latitude: String,
        val longitude: String,
        val currentAddress: String
)
