/*
 * Holds just the email of the signed-in user, for display.
 */
package com.example.registerlogin.data.model

data class LoggedInUserView(
    val email: String
)
