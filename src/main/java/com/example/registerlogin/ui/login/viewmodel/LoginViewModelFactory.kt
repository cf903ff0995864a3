/*
 * Builds LoginViewModel on a fresh chain of PrefsStore, local data source and repository for each
 * call. Every chain shares the one store passed in.
 */
package com.example.registerlogin.ui.login.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.example.registerlogin.data.datasources.LoginLocalDataSourceImpl
import com.example.registerlogin.data.prefsstore.PrefsStore
import com.example.registerlogin.data.repository.LoginRepositoryImpl

class LoginViewModelFactory(
    private val prefsStore: PrefsStore
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts supertypes of LoginViewModel, such as ViewModel itself.
        // Any other class throws.
        if (modelClass.isAssignableFrom(LoginViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return LoginViewModel(LoginRepositoryImpl(LoginLocalDataSourceImpl(prefsStore))) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
