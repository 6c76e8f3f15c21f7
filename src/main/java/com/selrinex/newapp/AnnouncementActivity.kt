package com.selrinex.newapp

import android.os.Bundle
import android.widget.ScrollView
import androidx.activity.ComponentActivity
import com.selrinex.newapp.data.UserStore
import org.json.JSONArray

/** The platform's announcements; no login needed. */
class AnnouncementActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val page = pageRoot("平台公告", "全站公告，无需登录即可查看") {}
        setContentView(ScrollView(this).apply { addView(page) })
        Thread {
            val result = runCatching { JSONArray(String(UserStore.platform(this, "/announcements"))) }
            runOnUiThread {
                result.onSuccess { items ->
                    if (items.length() == 0) addSection(page, "暂无公告")
                    for (i in 0 until items.length()) {
                        val item = items.getJSONObject(i)
                        addAction(page, item.optString("title"), item.optString("time") + "\n" + item.optString("content"))
                    }
                }.onFailure { addSection(page, "公告加载失败：${it.message}") }
            }
        }.start()
    }
}
