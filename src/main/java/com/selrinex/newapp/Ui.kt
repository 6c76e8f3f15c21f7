package com.selrinex.newapp

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File

// Page building and file naming helpers that MainActivity's pages and the other screens share.

fun Activity.chip(root: LinearLayout, text: String, action: () -> Unit) = TextView(root.context).apply {
    this.text = text; textSize = 13f; setTextColor(Color.rgb(16, 19, 26))
    setTypeface(typeface, Typeface.BOLD)
    background = getDrawable(R.drawable.bg_soft)
    setPadding(dp(14), dp(8), dp(14), dp(8))
    setOnClickListener { press(it); action() }
}

fun Activity.queryDisplayName(uri: Uri): String? = runCatching {
    contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
}.getOrNull()

/**
 * The counter goes before the last dot, so "a.txt" becomes "a(1).txt", then "a(2).txt". A
 * leading dot, as in ".env", is not treated as an extension, so it becomes ".env(1)". The
 * suffix is always built from the original name, never stacked.
 */
fun uniqueName(dir: File, name: String): String {
    var candidate = name
    var i = 1
    while (File(dir, candidate).exists()) {
        val dot = name.lastIndexOf('.')
        candidate = if (dot > 0) name.substring(0, dot) + "(" + i + ")" + name.substring(dot)
                    else name + "(" + i + ")"
        i++
    }
    return candidate
}

/**
 * Uses binary units. For example, 1536 bytes gives "1.5 KB" and 1048576 bytes gives "1.0 MB".
 * Anything under 1024 is shown in plain bytes.
 */
fun formatSize(bytes: Long): String = when {
    bytes >= 1024 * 1024 -> "%.1f MB".format(bytes / 1024f / 1024f)
    bytes >= 1024 -> "%.1f KB".format(bytes / 1024f)
    else -> "$bytes B"
}
fun Activity.pageRoot(title: String, subtitle: String, content: (LinearLayout) -> Unit) =
    LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(18), dp(20), dp(24))
        addView(label(TextView(context), title, 25f, Color.rgb(16, 19, 26), true))
        addView(TextView(context).apply { text = subtitle; textSize = 13f; setTextColor(Color.rgb(125, 132, 146)); setPadding(0, dp(7), 0, dp(20)) })
        content(this)
    }
fun Activity.addSection(root: LinearLayout, text: String) = root.addView(label(TextView(root.context), text, 13f, Color.rgb(125, 132, 146), false), LinearLayout.LayoutParams(-1, dp(34)))
fun Activity.addAction(root: LinearLayout, title: String, subtitle: String, action: () -> Unit = {}) = LinearLayout(root.context).apply {
    orientation = LinearLayout.VERTICAL; background = getDrawable(R.drawable.bg_panel)
    setPadding(dp(16), dp(15), dp(16), dp(15)); alpha = 0f; translationY = 12f
    // The highlight is reset after 260 ms, and the action runs at once, without waiting for
    // the animation.
    setOnClickListener { press(it); background = getDrawable(R.drawable.bg_selected); postDelayed({ background = getDrawable(R.drawable.bg_panel) }, 260); action() }
    addView(label(TextView(context), title, 15f, Color.rgb(16, 19, 26), true))
    addView(TextView(context).apply { text = subtitle; textSize = 12f; setTextColor(Color.rgb(125, 132, 146)); setPadding(0, dp(5), 0, 0) })
    root.addView(this, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(12) })
    animate().alpha(1f).translationY(0f).setStartDelay(root.childCount * 60L).setDuration(320).start()
}
fun press(view: View) { view.animate().scaleX(.97f).scaleY(.97f).setDuration(80).withEndAction { view.animate().scaleX(1f).scaleY(1f).setDuration(220).start() }.start() }
/**
 * Converts dp to pixels with the current density, truncating. For example, 16 dp at density
 * 2.75 gives 44 px.
 */
fun Context.dp(v: Int) = (v * resources.displayMetrics.density).toInt()
fun label(v: TextView, s: String, size: Float, color: Int, bold: Boolean) = v.apply { text = s; textSize = size; setTextColor(color); if (bold) setTypeface(typeface, Typeface.BOLD) }

/**
 * 项目（APK 构建）会话依赖编译工具链：
 * ① Java 17 运行时 → <沙箱>/usr/local/jre17/bin/java
 * ② 编译工具链     → <沙箱>/opt/toolchain-pack/compiler/
 * 两者任一缺失都弹出提示，引导用户去“设置 → 下载环境”部署。
 */
fun Context.toolchainStatus(): Pair<Boolean, Boolean> {
    val rootfs = File(filesDir, "sandbox/rootfs")
    val javaOk = File(rootfs, "usr/local/jre17/bin/java").isFile
    val compilerOk = File(rootfs, "opt/toolchain-pack/compiler").isDirectory
    return javaOk to compilerOk
}

/** A labelled one-line input, as the other screens' forms use. */
fun Activity.field(root: LinearLayout, hint: String, value: String = ""): android.widget.EditText {
    root.addView(label(TextView(this), hint, 13f, Color.rgb(125, 132, 146), false))
    return android.widget.EditText(this).apply {
        setText(value); this.hint = hint; setSingleLine()
        root.addView(this, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(12) })
    }
}
