/*
 * Inflates, inside a context wrapped in the app theme, every XML file found in the layout resource
 * folder. Each file name without .xml is looked up as a field of R.layout by reflection. Any
 * layout that throws adds one line to the failure message instead of stopping the loop.
 */
package io.veldetro.software.brilic

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.FrameLayout
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LayoutsTest {

    @Before
    fun setUp() = AppHarness.reset()

    /** Every layout inflates in the app's theme: its view classes, styleables and drawables exist. */
    @Test
    fun everyLayoutInflatesInTheAppTheme() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
        // The path is relative to the working directory, so the test must run from the module
        // folder; otherwise list() returns null and the !! throws.
        val layouts = File("src/main/res/layout").list()!!.map { it.removeSuffix(".xml") }
        val failed = layouts.mapNotNull { name ->
            try {
                // The inflated view is attached to a throwaway FrameLayout so the root's layout
                // params are built; in the catch, the cause is reported when there is one.
                LayoutInflater.from(context).inflate(R.layout::class.java.getField(name).getInt(null), FrameLayout(context), true)
                null
            } catch (e: Exception) {
                "$name: ${e.cause ?: e}"
            }
        }
        assertTrue(failed.joinToString("\n"), failed.isEmpty())
    }
}
