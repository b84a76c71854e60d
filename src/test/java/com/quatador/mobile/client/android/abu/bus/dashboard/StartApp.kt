/*
 * Boots the app as a launcher would and reports what the main screen shows, both as a text outline
 * and as a PNG. The class hook calls TestEnvironment.startServer() before the single test. start()
 * then builds SplashActivity, hands the intent it started to MainActivity and drains the main
 * looper. Finally it prints the visible view tree through the recursive print() and renders the
 * decor view into a bitmap.
 */
package com.quatador.mobile.client.android.abu.bus.dashboard

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.TestEnvironment
import java.io.File
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The README's start command (`mvn -B -q test -Dtest=StartApp`; not one of the tests): boots the app in
 * Robolectric through the manifest's launcher to the main screen, prints what the screen shows and
 * writes a screenshot to app/target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    companion object {
        @JvmStatic
        @BeforeClass
        fun servers() {
            // Runs once before any test of the class; the printed value is whatever startServer()
            // returns.
            println("Data stand-in: " + TestEnvironment.startServer())
        }
    }

    @Test
    fun start() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The main screen is built from the exact intent the splash screen started, so
        // MainActivity gets the same extras and data it would on a device.
        val next = shadowOf(splash).nextStartedActivity
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().visible().get()
        // Runs the tasks posted during setup so that the printed tree and the screenshot show the
        // screen after that work.
        ShadowLooper.idleMainLooper()
        println("Screen: " + main.javaClass.name + " (title: " + main.title + ")")
        print(main.window.decorView, "")

        val root = main.window.decorView
        // A view that was never laid out has zero width or height, which createBitmap rejects, so
        // each side is kept at least 1 px.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: " + file.absolutePath)
    }

    private fun print(view: View, indent: String) {
        // A view that is not VISIBLE is skipped together with its whole subtree, because children
        // are only visited further down.
        if (view.visibility != View.VISIBLE) return
        // A TextView with non-blank text is quoted. Otherwise a content description is shown in
        // parentheses, so a blank TextView that has a description falls through to it.
        val label = when {
            view is TextView && !view.text.isNullOrBlank() -> "\"" + view.text + "\""
            view.contentDescription != null -> "(" + view.contentDescription + ")"
            else -> ""
        }
        // Unlabelled, non-clickable views such as plain containers are not printed, but their
        // children still are, each level indented two more spaces.
        if (label.isNotEmpty() || view.isClickable) {
            println(indent + view.javaClass.simpleName + (if (view.isClickable) " [control] " else " ") + label)
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it), "$indent  ") }
    }
}
