/*
 * Holds a nullable login error flag that defaults to false.
 */
package com.example.registerlogin.ui.home.viewmodel.states

data class LoginErrorState(
    val isError: Boolean? = false
)
