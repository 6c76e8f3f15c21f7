package com.selrinex.newapp.data

import android.content.Context
import org.json.JSONObject

/** The logged-in platform user (username and token) and the platform's base URL, in the app's preferences. */
object UserStore {
    private fun prefs(context: Context) = context.getSharedPreferences("user", Context.MODE_PRIVATE)

    /** The platform's base URL; it defaults to this machine. */
    fun platformUrl(context: Context): String = prefs(context).getString("platform_url", "http://127.0.0.1:8080")!!

    fun username(context: Context): String? = prefs(context).getString("username", null)
    fun token(context: Context): String? = prefs(context).getString("token", null)
    fun isLoggedIn(context: Context) = token(context) != null

    fun save(context: Context, username: String, token: String) {
        prefs(context).edit().putString("username", username).putString("token", token).apply()
    }

    fun clear(context: Context) {
        prefs(context).edit().remove("username").remove("token").apply()
        HeartbeatManager.stop()
    }

    /** A call to the platform, with the user's token when one is given. */
    fun platform(context: Context, path: String, method: String = "GET", body: ByteArray? = null,
                 token: String? = null, contentType: String = "application/json"): ByteArray =
        Http.call(platformUrl(context).trimEnd('/') + path, method, body, token, contentType)

    fun json(vararg pairs: Pair<String, String>) = JSONObject(pairs.toMap()).toString().toByteArray()
}
