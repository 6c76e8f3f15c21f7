package com.selrinex.newapp.data

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sessions in one JSON file in the app's files dir, oldest first, and the API settings
 * (base URL ending at the API version, key, model) in the app's preferences.
 */
object ChatStore {
    /** messages are OpenAI-style message objects, tool calls included; mode is "chat" or "apk". */
    class Session(val id: String, var title: String, val mode: String, val messages: MutableList<JSONObject>)

    private fun file(context: Context) = File(context.filesDir, "sessions.json")
    private fun prefs(context: Context) = context.getSharedPreferences("api", Context.MODE_PRIVATE)

    @Synchronized
    fun all(context: Context): List<Session> {
        val array = file(context).takeIf { it.isFile }?.let { JSONArray(it.readText()) } ?: JSONArray()
        return (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            val messages = o.getJSONArray("messages")
            Session(o.getString("id"), o.getString("title"), o.getString("mode"),
                MutableList(messages.length()) { messages.getJSONObject(it) })
        }
    }

    fun get(context: Context, id: String): Session? = all(context).find { it.id == id }

    @Synchronized
    private fun write(context: Context, sessions: List<Session>) {
        val array = JSONArray()
        sessions.forEach {
            array.put(JSONObject().put("id", it.id).put("title", it.title).put("mode", it.mode)
                .put("messages", JSONArray(it.messages)))
        }
        file(context).writeText(array.toString())
    }

    /** Saves a new or changed session in its place; a new one goes last. */
    @Synchronized
    fun save(context: Context, session: Session) {
        val sessions = all(context).toMutableList()
        val i = sessions.indexOfFirst { it.id == session.id }
        if (i < 0) sessions += session else sessions[i] = session
        write(context, sessions)
    }

    fun createSession(context: Context, title: String, mode: String): Session =
        Session(System.currentTimeMillis().toString(36) + (1000..9999).random(), title, mode, mutableListOf())
            .also { save(context, it) }

    @Synchronized
    fun renameSession(context: Context, id: String, title: String) {
        get(context, id)?.let { it.title = title; save(context, it) }
    }

    @Synchronized
    fun deleteSession(context: Context, id: String) = write(context, all(context).filter { it.id != id })

    fun workspaceDir(context: Context, id: String): File =
        File(context.getExternalFilesDir(null) ?: context.filesDir, "workspaces/$id")

    fun ensureWorkspace(context: Context, id: String): File = workspaceDir(context, id).apply { mkdirs() }

    fun api(context: Context): Triple<String, String, String> = prefs(context).let {
        Triple(it.getString("base_url", "")!!, it.getString("key", "")!!, it.getString("model", "")!!)
    }

    fun setApi(context: Context, baseUrl: String, key: String, model: String) {
        prefs(context).edit().putString("base_url", baseUrl).putString("key", key).putString("model", model).apply()
    }
}
