package com.selrinex.newapp.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** One HTTP call to the LLM server or the platform; a non-2xx answer throws with the server's error text. */
object Http {
    fun call(url: String, method: String = "GET", body: ByteArray? = null, token: String? = null,
             contentType: String = "application/json"): ByteArray {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method; connectTimeout = 10_000; readTimeout = 120_000
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) { doOutput = true; setRequestProperty("Content-Type", contentType) }
        }
        try {
            body?.let { b -> conn.outputStream.use { it.write(b) } }
            val code = conn.responseCode
            if (code in 200..299) return conn.inputStream.use { it.readBytes() }
            // Errors come as {"error": "..."} (platform) or {"error": {"message": "..."}} (OpenAI style).
            val text = conn.errorStream?.use { String(it.readBytes()) }.orEmpty()
            val error = runCatching { JSONObject(text).get("error").let { (it as? JSONObject)?.optString("message") ?: it.toString() } }
            throw IOException(error.getOrNull() ?: "HTTP $code")
        } finally {
            conn.disconnect()
        }
    }
}
