/*
 * Login form state: nullable error string ids per field, plus validity flag.
 */
package com.example.registerlogin.ui.login.viewmodel.states

data class LoginFormState(
    val emailError: Int? = null,
    val passwordError: Int? = null,
    val isDataValid: Boolean? = false
)
