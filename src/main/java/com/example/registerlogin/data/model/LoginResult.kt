/*
 * Carries one login outcome: an optional user view, integer error and logout flag.
 */
package com.example.registerlogin.data.model

data class LoginResult(
    val success: LoggedInUserView? = null,
    val error: Int? = null,
    val logout: Boolean? = null
)
