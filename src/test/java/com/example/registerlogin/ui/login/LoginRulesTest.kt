/*
 * Tests the login rules directly on LoginViewModel and LoginRepositoryImpl, built over the real
 * preferences file without any activity. One test checks the password length boundary and the
 * field errors that loginFailed sets. The other checks which stored values getInitState needs to
 * return credentials rather than an error.
 */
package com.example.registerlogin.ui.login

import com.example.registerlogin.data.datasources.LoginLocalDataSourceImpl
import com.example.registerlogin.data.model.Credentials
import com.example.registerlogin.data.prefsstore.PrefsStoreImpl
import com.example.registerlogin.data.repository.LoginRepositoryImpl
import com.example.registerlogin.data.utils.Result
import com.example.registerlogin.ui.login.viewmodel.LoginViewModel
import com.example.registerlogin.ui.login.viewmodel.states.LoginFormState
import com.lanvelor.registermail.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LoginRulesTest {

    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("REGISTER_SHARED_PREFS", 0)
    /**
     * The same store-to-repository chain that LoginViewModelFactory builds.
     */
    private val repository = LoginRepositoryImpl(LoginLocalDataSourceImpl(PrefsStoreImpl(prefs)))

    @Test
    fun passwordOfFourCharactersPassesAndFailedFieldsGetTheirErrors() {
        val viewModel = LoginViewModel(repository)
        // Four characters pass, while three fail in the activity test, so the boundary lies
        // between them.
        viewModel.login("user@mail.example", "abcd")
        assertNotNull(viewModel.loginResult.value?.success)

        // Null then true sets only the password error. True then false puts the combined message
        // in the first slot and nothing in the second.
        viewModel.loginFailed(null, true)
        assertEquals(LoginFormState(null, R.string.login_password_error), viewModel.loginFormState.value)
        viewModel.loginFailed(true, false)
        assertEquals(LoginFormState(R.string.login_email_password_incorrect, null), viewModel.loginFormState.value)
    }

    @Test
    fun initStateNeedsTheFlagAndStoredCredentials() {
        prefs.edit().putBoolean("KEEP", true).commit()
        // The flag without stored credentials is an error.
        assertTrue(repository.getInitState() is Result.Error)

        prefs.edit().putBoolean("KEEP", false).putString("EMAIL", "user@mail.example").putString("PASSWORD", "secret").commit()
        // Stored credentials with the flag off are an error too.
        assertTrue(repository.getInitState() is Result.Error)

        prefs.edit().putBoolean("KEEP", true).commit()
        // Only the flag together with both values gives Success, with those credentials.
        assertEquals(Result.Success(Credentials("user@mail.example", "secret")), repository.getInitState())
    }
}
