package com.selrinex.newapp

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The app's start on this machine: MainActivity under Robolectric, its host here. It prints what
 * the screen shows and draws it into target/start.png. Not a test; the README's start command runs it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start : AppTest() {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Two seconds lets delayed work such as dialogs appear before drawing.
        idle(2000)
        val root = activity.window.decorView
        // After setup the decor view has a laid-out size. NATIVE graphics mode makes the draw
        // produce real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("MainActivity shows: " + activity.texts().filter { it.isNotBlank() })
        // A dialog has its own window, which the bitmap does not include, so its texts are printed
        // here.
        ShadowAlertDialog.getLatestAlertDialog()?.let { println("Dialog: " + it.window!!.decorView.texts().filter { t -> t.isNotBlank() }) }
        println("Screen drawn into " + File("target/start.png").absolutePath)
    }
}
