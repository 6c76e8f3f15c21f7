package com.selrinex.newapp

import android.os.Bundle
import androidx.activity.ComponentActivity
import com.selrinex.newapp.data.UserStore

/** The logged-in user, and log out. */
class ProfileActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(pageRoot("我的账户", "已登录平台") {
            addAction(it, UserStore.username(this).orEmpty(), "当前登录的用户")
            addAction(it, "退出登录", "清除本机保存的登录状态") {
                UserStore.clear(this)
                finish()
            }
        })
    }
}
