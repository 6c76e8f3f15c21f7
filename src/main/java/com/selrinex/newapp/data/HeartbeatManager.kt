package com.selrinex.newapp.data

import android.content.Context

/** While a user is logged in, POST /heartbeat at once and then once a minute, from one background thread. */
object HeartbeatManager {
    private const val INTERVAL_MS = 60_000L
    private var thread: Thread? = null

    @Synchronized
    fun start(context: Context) {
        val app = context.applicationContext
        if (thread?.isAlive == true || !UserStore.isLoggedIn(app)) return
        thread = Thread {
            while (true) {
                val token = UserStore.token(app) ?: break
                // A failed beat waits for the next one.
                runCatching { UserStore.platform(app, "/heartbeat", "POST", "{}".toByteArray(), token) }
                try { Thread.sleep(INTERVAL_MS) } catch (_: InterruptedException) { break }
            }
        }.apply { isDaemon = true; start() }
    }

    /** Ends the beat loop; UserStore.clear calls it on log out. */
    @Synchronized
    fun stop() {
        thread?.interrupt()
        thread = null
    }
}
