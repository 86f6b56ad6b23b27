/*
 * Robolectric tests of what the app shows and keeps after a start. Each test begins from a reset
 * AppHarness, launches the app, takes the next started activity and checks which screen it is.
 * Some also check what the start left behind: the cached strings file, the signed-in user's email
 * or a localized string. Whatever a test needs the start to find (a login, the connectivity shape,
 * the cached strings or the saved language) is set before launch() is called.
 */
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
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
        // Passing requires strings.json in the app's cache directory to contain at least an "ok"
        // key after the start, on an install where no test wrote it.
        assertTrue(File(RuntimeEnvironment.getApplication().cacheDir, "strings.json").readText().contains("\"ok\""))
    }

    @Test
    fun loggedInUserIsRefreshedAndOpensMain() {
        AppHarness.loginAs(1, "token-anna")
        AppHarness.launch()
        val next = AppHarness.nextActivity()
        assertTrue(next is MainActivity)
        // loginAs gets only an id and a token, so this email can only have come from the user
        // being reloaded during the start.
        assertEquals("anna@example.com", io.veldetro.software.brilic.utils.BrilicApplication.user.email)
    }

    @Test
    fun wifiOnlyDeviceOpensMain() {
        // A tablet with no mobile radio: no network info of that type, Wi-Fi connected.
        val cm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        val wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        // Mobile info is removed and Wi-Fi made both present and active, so the start must reach
        // Main without any mobile network entry.
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null)
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi)
        cm.setActiveNetworkInfo(wifi)
        AppHarness.loginAs(1, "token-anna")
        AppHarness.launch()
        assertTrue(AppHarness.nextActivity() is MainActivity)
    }

    @Test
    fun startAfterLanguageSwitchShowsTheNewLanguage() {
        // German chosen; the cached strings are still those of the language before.
        val app = RuntimeEnvironment.getApplication()
        // The cache holds the English text for "save" while the saved language is German, so the
        // check below passes only if the start replaces the cached strings.
        File(app.cacheDir, "strings.json").writeText("""{"save": "Save"}""")
        // commit() writes the preference at once, so it is stored before launch() runs.
        app.getSharedPreferences("app_prefs", 0).edit().putString("language", "de").commit()
        AppHarness.loginAs(1, "token-anna")
        AppHarness.launch()
        assertTrue(AppHarness.nextActivity() is MainActivity)
        assertEquals("Speichern", io.veldetro.software.brilic.utils.localize("save"))
    }
}
