/*
 * Holds a user's username, full name and phone, each defaulting to empty.
 */
package com.example.data.auth

data class JaheshUser(
    val username: String = "",
    val fullName: String = "",
    val phone: String = ""
)
