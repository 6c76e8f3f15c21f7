package com.selrinex.newapp

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import com.selrinex.newapp.data.UserStore
import java.io.File
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** The platform's app market: browse and download APKs, or publish one as the logged-in user. */
class MarketActivity : ComponentActivity() {
    private lateinit var apps: LinearLayout

    private val picker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) askName(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val page = pageRoot("应用市场", "浏览、下载 AI 构建的应用，或发布你的作品") {
            addAction(it, "发布作品", "选择一个 APK 发布到市场（需要登录）") { publish() }
        }
        apps = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        page.addView(apps)
        setContentView(ScrollView(this).apply { addView(page) })
        load()
    }

    private fun load() = Thread {
        val result = runCatching { JSONArray(String(UserStore.platform(this, "/apps"))) }
        runOnUiThread {
            apps.removeAllViews()
            result.onSuccess { items ->
                if (items.length() == 0) addSection(apps, "市场里还没有应用")
                for (i in 0 until items.length()) {
                    val app = items.getJSONObject(i)
                    addAction(apps, app.getString("name"), "${app.optString("author")} · ${formatSize(app.optLong("size"))}")
                        .addView(chip(apps, "下载") { download(app) })
                }
            }.onFailure { addSection(apps, "市场加载失败：${it.message}") }
        }
    }.start()

    private fun download(app: JSONObject) = Thread {
        val result = runCatching {
            val bytes = UserStore.platform(this, "/apps/${app.getString("id")}/apk")
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
            File(dir, uniqueName(dir, app.getString("name") + ".apk")).apply { writeBytes(bytes) }
        }
        runOnUiThread {
            result.onSuccess { Toast.makeText(this, "已下载到：${it.absolutePath}", Toast.LENGTH_LONG).show() }
                .onFailure { Toast.makeText(this, "下载失败：${it.message}", Toast.LENGTH_LONG).show() }
        }
    }.start()

    private fun publish() {
        if (!UserStore.isLoggedIn(this)) {
            startActivity(Intent(this, AuthActivity::class.java))
            return
        }
        picker.launch(arrayOf("*/*"))
    }

    private fun askName(uri: Uri) {
        val nameView = EditText(this).apply {
            setText(queryDisplayName(uri)?.substringBeforeLast('.').orEmpty())
            setPadding(dp(20), dp(14), dp(20), dp(14))
        }
        AlertDialog.Builder(this)
            .setTitle("应用名称")
            .setView(nameView)
            .setPositiveButton("发布") { _, _ ->
                val name = nameView.text.toString().trim()
                if (name.isEmpty()) Toast.makeText(this, "名称不能为空", Toast.LENGTH_SHORT).show()
                else upload(uri, name)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun upload(uri: Uri, name: String) = Thread {
        val result = runCatching {
            val bytes = contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            UserStore.platform(this, "/apps?name=" + URLEncoder.encode(name, "UTF-8"), "POST", bytes,
                UserStore.token(this), "application/vnd.android.package-archive")
        }
        runOnUiThread {
            result.onSuccess { Toast.makeText(this, "已发布「$name」", Toast.LENGTH_SHORT).show(); load() }
                .onFailure { Toast.makeText(this, "发布失败：${it.message}", Toast.LENGTH_LONG).show() }
        }
    }.start()
}
