package com.selrinex.newapp

import android.app.Activity
import android.app.AlertDialog
import android.app.AppOpsManager
import android.content.Intent
import android.widget.EditText
import androidx.core.content.FileProvider
import com.selrinex.newapp.ai.SandboxInstaller
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/**
 * The host's device as a phone comes: external storage and a native library dir, which
 * Robolectric starts without, and all-files access not yet granted.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Robolectric gives each test a new application and new storage directories.
     */
    val app get() = RuntimeEnvironment.getApplication()!!

    /** A rootfs that SandboxInstaller.isHealthy accepts, and the PRoot stand-in as the native library. */
    fun installSandbox() {
        val rootfs = SandboxInstaller.rootfsDir(app)
        // Each file is created empty and executable. Only its presence matters to the health
        // check.
        listOf(".installed-v2", "usr/bin/dpkg", "usr/bin/apt-get", "usr/bin/dash", "usr/bin/python3", "bin/sh").forEach {
            File(rootfs, it).apply { parentFile!!.mkdirs(); writeText(""); setExecutable(true) }
        }
        // The path is relative to the working directory, so tests must run from the project root.
        // copyTo throws if the target exists, so install once per test.
        File("stubs/libproot-xed.so").copyTo(File(SandboxInstaller.nativeDir(app), "libproot-xed.so")).setExecutable(true)
    }

    @Before
    fun device() {
        // Without this, the public Downloads directory used by the export and download tests has
        // nowhere to point.
        ShadowEnvironment.addExternalDir("emulated/0")
        app.applicationInfo.nativeLibraryDir = File(app.filesDir, "native").apply { mkdirs() }.path
        // MODE_ERRORED means all-files access is not granted, so the home asks for it.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ERRORED)
        // Each test has new storage dirs, but FileProvider keeps the first one's roots for the process.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }
}

/** Runs the main looper for the given time, or until it is idle. */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Waits for background threads: runs the main looper until the condition holds, for 20 s at most. */
fun waitUntil(what: String, condition: () -> Boolean) {
    // Both conditions are checked after the deadline test, so a condition that turns true at the
    // last moment still passes.
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        // Runs main-thread work posted by background threads before each check.
        idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        // Gives background threads time between checks.
        Thread.sleep(20)
    }
}

/**
 * Depth-first, so list order follows layout order and indexOf compares positions on screen.
 */
fun View.texts(): List<String> = when (this) {
    is TextView -> listOf(text.toString())
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

fun Activity.texts() = window.decorView.texts()

/**
 * Returns the first match, depth-first. With repeated texts such as "⋮", that is the topmost one.
 */
fun View.find(text: String): TextView? = when {
    this is TextView && this.text.toString() == text -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
    else -> null
}

/** Clicks the view that shows this text, or its nearest clickable parent, as a user would. */
fun View.click(text: String) {
    var view: View = find(text) ?: error("no view shows \"$text\" in ${texts()}")
    // Walks up to the nearest parent with a click listener, as a tap on a label reaches its row.
    while (!view.hasOnClickListeners()) view = view.parent as? View ?: error("\"$text\" is not clickable")
    view.performClick()
    idle()
}

fun Activity.click(text: String) = window.decorView.click(text)

/**
 * setup() takes the activity through create, start and resume.
 */
inline fun <reified T : Activity> launch(intent: Intent? = null): T = Robolectric.buildActivity(T::class.java, intent).setup().get()

/**
 * Each call takes the next started intent, so each one is read once.
 */
fun Activity.started(): Intent = shadowOf(this).nextStartedActivity ?: error("no activity started")

fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() ?: error("no dialog")

/**
 * Null when no dialog has been shown.
 */
fun dialogTitle() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title?.toString() }

fun AlertDialog.press(button: Int) {
    getButton(button).performClick()
    idle()
}

/**
 * Only the latest toast is read, so an earlier toast still matches until a new one appears.
 */
fun toast(): String? = ShadowToast.getTextOfLatestToast()

/** Types the values into the inputs, in order. */
fun View.fill(vararg values: String) {
    fun inputs(v: View): List<EditText> = when (v) {
        is EditText -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { inputs(v.getChildAt(it)) }
        else -> emptyList()
    }
    // zip stops at the shorter list. Extra inputs are left unchanged and extra values are ignored.
    inputs(this).zip(values).forEach { (input, value) -> input.setText(value) }
}

fun Activity.fill(vararg values: String) = window.decorView.fill(*values)
