// Stand-in for the platform (the maker's server, which isn't known): accounts, heartbeats,
// announcements and the app market, kept in memory. POST /announcements lets a try post one.
package stubs

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class PlatformStub : StubServer() {
    private val passwords = ConcurrentHashMap<String, String>()
    private val tokens = ConcurrentHashMap<String, String>()
    /** Heartbeats received, by user; a user who has sent one counts as online. */
    val beats = ConcurrentHashMap<String, Int>()
    private val announcements = CopyOnWriteArrayList<JSONObject>()
    private class App(val id: String, val name: String, val author: String, val apk: ByteArray)
    private val apps = CopyOnWriteArrayList<App>()

    override fun handle(exchange: HttpExchange): Pair<Int, Any> {
        val path = exchange.requestURI.path
        val user = bearer(exchange)?.let { tokens[it] }
        return when ("${exchange.requestMethod} $path") {
            "POST /register", "POST /login" -> {
                val body = bodyJson(exchange)
                val name = body.optString("username")
                val password = body.optString("password")
                when {
                    name.isBlank() || password.isEmpty() -> 400 to error("用户名和密码不能为空")
                    path == "/register" && passwords.putIfAbsent(name, password) != null -> 409 to error("用户名已被占用")
                    passwords[name] != password -> 401 to error("用户名或密码错误")
                    else -> 200 to JSONObject().put("token", UUID.randomUUID().toString().also { tokens[it] = name }).put("username", name)
                }
            }
            "POST /heartbeat" -> if (user == null) 401 to error("未登录") else {
                beats.merge(user, 1, Int::plus)
                200 to JSONObject().put("online", beats.size)
            }
            "GET /announcements" -> 200 to JSONArray(announcements)
            "POST /announcements" -> bodyJson(exchange).let {
                announcements += JSONObject().put("title", it.getString("title")).put("content", it.getString("content"))
                    .put("time", SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date()))
                200 to JSONObject()
            }
            "GET /apps" -> 200 to JSONArray(apps.map { JSONObject().put("id", it.id).put("name", it.name).put("author", it.author).put("size", it.apk.size) })
            "POST /apps" -> {
                val name = exchange.requestURI.rawQuery.orEmpty().split('&').firstOrNull { it.startsWith("name=") }
                    ?.let { URLDecoder.decode(it.removePrefix("name="), "UTF-8") }
                when {
                    user == null -> 401 to error("未登录")
                    name.isNullOrBlank() -> 400 to error("缺少应用名称")
                    else -> 200 to JSONObject().put("id", (apps.size + 1).toString().also { apps += App(it, name, user, exchange.requestBody.readBytes()) })
                }
            }
            else -> apps.find { path == "/apps/${it.id}/apk" }?.let { 200 to it.apk } ?: (404 to error("not found"))
        }
    }
}
