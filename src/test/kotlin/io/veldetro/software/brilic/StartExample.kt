package io.veldetro.software.brilic

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.EditText
import io.veldetro.software.brilic.ui.auth.LoginActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): the stand-in server, then the app from its launcher, doing the host's part —
 * the activities and services it starts are created in turn. With -Dstart.email and
 * -Dstart.password it signs in on the login screen. Prints the screen that shows and writes its
 * screenshot to target/start.png. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {

    @Test
    fun start() {
        AppHarness.reset()
        var screen: Activity = AppHarness.launch()
        while (true) {
            AppHarness.startNextService()
            val email = System.getProperty("start.email")
            if (screen is LoginActivity && !email.isNullOrEmpty()) {
                screen.findViewById<EditText>(R.id.userNameInput).setText(email)
                screen.findViewById<EditText>(R.id.passwordInput).setText(System.getProperty("start.password", ""))
                screen.findViewById<android.view.View>(R.id.signInBtn).performClick()
            }
            screen = AppHarness.nextActivity(8000) ?: break
        }
        AppHarness.idleUntil(2000) { false }
        println("Showing: ${screen.javaClass.simpleName}")
        val root = screen.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png")
    }
}
