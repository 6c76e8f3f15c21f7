/*
 * Checks the API settings screen. Saving with any blank field is refused and nothing is stored. A
 * wrong key shows the server's error message, and the right key opens a chooser whose pick is
 * saved with the URL and key. The home screen then reports a healthy status from those settings.
 */
package com.selrinex.newapp

import com.selrinex.newapp.data.ChatStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.LlmStub

class ApiConfigTest : AppTest() {
    @Test
    fun fetchesModelsRefusesBlankFieldsAndSaves() {
        LlmStub("key").use { llm ->
            val config = launch<ApiConfigActivity>()
            config.fill("", "key", "stub-chat")
            config.click("保存")
            assertEquals("Base URL、API Key 和模型都不能为空", toast())
            assertEquals("", ChatStore.api(app).first)
            assertFalse(config.isFinishing)

            config.fill(llm.baseUrl, "wrong")
            config.click("获取模型")
            waitUntil("failure") { toast() == "获取模型失败：invalid api key" }
            config.fill(llm.baseUrl, "key")
            config.click("获取模型")
            waitUntil("model list") { dialogTitle() == "选择模型" }
            assertEquals(listOf("stub-chat", "stub-coder"), shadowOf(dialog()).items.map { it.toString() })
            // Item 1 is stub-coder, so the saved triple must hold it and not the stub-chat typed
            // earlier.
            shadowOf(dialog()).clickOnItem(1)
            config.click("保存")
            assertTrue(config.isFinishing)
            assertEquals(Triple(llm.baseUrl, "key", "stub-coder"), ChatStore.api(app))

            val home = launch<MainActivity>()
            waitUntil("status") { "AI 状态正常" in home.texts() }
        }
    }
}
