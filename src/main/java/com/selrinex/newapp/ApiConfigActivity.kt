package com.selrinex.newapp

import android.app.AlertDialog
import android.os.Bundle
import android.widget.EditText
import android.widget.ScrollView
import android.widget.Toast
import androidx.activity.ComponentActivity
import com.selrinex.newapp.data.ChatStore
import com.selrinex.newapp.data.Http
import org.json.JSONObject

/** Base URL, key and model of the OpenAI-compatible server, with the server's model list to pick from. */
class ApiConfigActivity : ComponentActivity() {
    private lateinit var baseUrl: EditText
    private lateinit var key: EditText
    private lateinit var model: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val (savedUrl, savedKey, savedModel) = ChatStore.api(this)
        setContentView(ScrollView(this).apply {
            addView(pageRoot("API 配置", "OpenAI 兼容接口，Base URL 写到版本号，如 https://…/v1") {
                baseUrl = field(it, "Base URL", savedUrl)
                key = field(it, "API Key", savedKey)
                model = field(it, "模型", savedModel)
                addAction(it, "获取模型", "从服务器读取可用的模型列表") { fetchModels() }
                addAction(it, "保存", "保存配置并返回") { save() }
            })
        })
    }

    private fun fetchModels() {
        val url = baseUrl.text.toString().trim().trimEnd('/') + "/models"
        val apiKey = key.text.toString().trim()
        Thread {
            val ids = runCatching {
                val data = JSONObject(String(Http.call(url, token = apiKey))).getJSONArray("data")
                Array(data.length()) { data.getJSONObject(it).getString("id") }
            }
            runOnUiThread {
                ids.onSuccess { models ->
                    AlertDialog.Builder(this).setTitle("选择模型")
                        .setItems(models) { _, which -> model.setText(models[which]) }
                        .setNegativeButton("取消", null).show()
                }.onFailure { Toast.makeText(this, "获取模型失败：${it.message}", Toast.LENGTH_LONG).show() }
            }
        }.start()
    }

    private fun save() {
        val values = listOf(baseUrl, key, model).map { it.text.toString().trim() }
        if (values.any { it.isEmpty() }) {
            Toast.makeText(this, "Base URL、API Key 和模型都不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        ChatStore.setApi(this, values[0], values[1], values[2])
        Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show()
        finish()
    }
}
