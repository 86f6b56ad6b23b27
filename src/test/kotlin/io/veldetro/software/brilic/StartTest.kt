package io.veldetro.software.brilic

import io.veldetro.software.brilic.ui.auth.LoginActivity
import io.veldetro.software.brilic.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Before
    fun setUp() = AppHarness.reset()

    @Test
    fun freshInstallCachesTranslationsAndOpensLogin() {
        AppHarness.launch()
        val next = AppHarness.nextActivity()
        assertTrue(next is LoginActivity)
        assertTrue(File(RuntimeEnvironment.getApplication().cacheDir, "strings.json").readText().contains("\"ok\""))
    }

    @Test
    fun loggedInUserIsRefreshedAndOpensMain() {
        AppHarness.loginAs(1, "token-anna")
        AppHarness.launch()
        val next = AppHarness.nextActivity()
        assertTrue(next is MainActivity)
        assertEquals("anna@example.com", io.veldetro.software.brilic.utils.BrilicApplication.user.email)
    }
}
