// Stand-in for the OpenAI-compatible LLM server (a model can't be rebuilt here). It refuses a wrong
// key (401) and an unknown model; a last user message "$ CMD" with tools offered gets a run_command
// tool call for CMD; a last tool message gets an answer that quotes its output; any other message
// gets an answer built from its text.
package stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject

class LlmStub(private val key: String, private val models: List<String> = listOf("stub-chat", "stub-coder")) : StubServer() {
    /** The base URL as the app takes it, ending at the API version. */
    val baseUrl: String get() = "$url/v1"

    override fun handle(exchange: HttpExchange): Pair<Int, Any> {
        if (bearer(exchange) != key) return 401 to JSONObject().put("error", JSONObject().put("message", "invalid api key"))
        return when (exchange.requestURI.path) {
            "/v1/models" -> 200 to JSONObject().put("object", "list")
                .put("data", JSONArray(models.map { JSONObject().put("id", it).put("object", "model") }))
            "/v1/chat/completions" -> {
                val request = bodyJson(exchange)
                if (request.optString("model") !in models) 404 to JSONObject().put("error", JSONObject().put("message", "unknown model"))
                else 200 to completion(request)
            }
            else -> 404 to error("not found")
        }
    }

    /**
     * Only model, messages and tools are read. Other fields are ignored, so stream never gives
     * server-sent events here, unlike the OpenAI API.
     */
    private fun completion(request: JSONObject): JSONObject {
        val messages = request.getJSONArray("messages")
        val last = messages.getJSONObject(messages.length() - 1)
        val role = last.optString("role")
        val text = if (last.isNull("content")) "" else last.optString("content")
        val message = JSONObject().put("role", "assistant")
        if (role == "user" && text.startsWith("$ ") && request.has("tools")) {
            val function = JSONObject().put("name", "run_command")
                .put("arguments", JSONObject().put("command", text.removePrefix("$ ")).toString())
            message.put("content", JSONObject.NULL).put("tool_calls", JSONArray()
                .put(JSONObject().put("id", "call_${messages.length()}").put("type", "function").put("function", function)))
        } else {
            message.put("content", if (role == "tool") "命令输出：\n${text.trim()}" else "你说的是「$text」，共 ${text.length} 个字。")
        }
        val finish = if (message.has("tool_calls")) "tool_calls" else "stop"
        return JSONObject().put("object", "chat.completion").put("model", request.getString("model"))
            .put("choices", JSONArray().put(JSONObject().put("index", 0).put("message", message).put("finish_reason", finish)))
    }
}
