/*
 * Represents an authentication outcome: success with a session, an expired license, or an error.
 */
package com.example.data.auth

sealed class AuthResult {
    data class Success(val session: JaheshAuthSession, val message: String) : AuthResult()
    /**
     * Expired carries no session object, only the days value and a renewal link.
     */
    data class Expired(val daysRemaining: Int, val renewUrl: String, val message: String) : AuthResult()
    data class Error(val message: String, val isProductMismatch: Boolean = false) : AuthResult()
}
