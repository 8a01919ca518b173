/*
 * Holds the login state, license and expiry details for the current user.
 */
package com.example.data.auth

/**
 * All fields are immutable with defaults, so the empty constructor gives a logged-out guest with
 * no token, and updates go through copy().
 */
data class JaheshAuthSession(
    val isLoggedIn: Boolean = false,
    val token: String? = null,
    val licenseKey: String? = null,
    val username: String = "",
    val fullName: String = "",
    val phone: String = "",
    val daysRemaining: Int = 0,
    val startDate: String? = null,
    val expiresAt: String? = null,
    val isExpired: Boolean = false,
    val status: String = "guest",
    val productTitle: String = "اپلیکیشن هوشمند جهش نمونه",
    val lastVerifiedTime: Long = 0L
)
