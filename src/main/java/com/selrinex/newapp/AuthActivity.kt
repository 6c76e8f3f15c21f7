package com.selrinex.newapp

import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import androidx.activity.ComponentActivity
import com.selrinex.newapp.data.UserStore
import org.json.JSONObject

/** Log in or register on the platform; on success the user is saved and the screen closes. */
class AuthActivity : ComponentActivity() {
    private lateinit var username: EditText
    private lateinit var password: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(pageRoot("登录平台", "登录后可发布应用，并保持在线") {
            username = field(it, "用户名")
            password = field(it, "密码").apply {
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            addAction(it, "登录", "使用已有账号") { submit("/login") }
            addAction(it, "注册", "创建新账号并登录") { submit("/register") }
        })
    }

    private fun submit(path: String) {
        val name = username.text.toString().trim()
        val pass = password.text.toString()
        if (name.isEmpty() || pass.isEmpty()) {
            Toast.makeText(this, "请输入用户名和密码", Toast.LENGTH_SHORT).show()
            return
        }
        Thread {
            val result = runCatching {
                JSONObject(String(UserStore.platform(this, path, "POST", UserStore.json("username" to name, "password" to pass))))
            }
            runOnUiThread {
                result.onSuccess {
                    UserStore.save(this, it.getString("username"), it.getString("token"))
                    Toast.makeText(this, "欢迎，${it.getString("username")}", Toast.LENGTH_SHORT).show()
                    finish()
                }.onFailure { Toast.makeText(this, "失败：${it.message}", Toast.LENGTH_LONG).show() }
            }
        }.start()
    }
}
