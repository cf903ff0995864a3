/*
 * Serializable pair of email and password, passed between screens as an intent extra.
 */
package com.example.registerlogin.data.model

import java.io.Serializable

data class Credentials(
    val email: String,
    val password: String
) : Serializable
