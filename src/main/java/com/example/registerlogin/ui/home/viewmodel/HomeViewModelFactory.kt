/*
 * Builds HomeViewModel instances over a preferences-backed login repository. The repository is
 * created once per factory, while each view model gets its own new HomeRepositoryImpl.
 */
package com.example.registerlogin.ui.home.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.example.registerlogin.data.datasources.LoginLocalDataSourceImpl
import com.example.registerlogin.data.prefsstore.PrefsStore
import com.example.registerlogin.data.repository.HomeRepositoryImpl
import com.example.registerlogin.data.repository.LoginRepositoryImpl

class HomeViewModelFactory(
    private val prefsStore: PrefsStore
) : ViewModelProvider.Factory {

    private val loginDataSource = LoginLocalDataSourceImpl(prefsStore)
    private val loginRepository = LoginRepositoryImpl(loginDataSource)

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any requested class that HomeViewModel cannot be assigned to falls through to the
        // exception.
        if (modelClass.isAssignableFrom(HomeViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return HomeViewModel(HomeRepositoryImpl(), loginRepository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
