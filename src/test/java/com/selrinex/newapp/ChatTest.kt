/*
 * Drives chat sessions against LlmStub. It covers plain replies, commands written as "$ CMD" that
 * run in the session workspace through the sandbox, a rootfs download failure passed back through
 * the model, and no sending when no API is configured. Sessions are created from the home screen's
 * new-session dialog, and results are read back from ChatStore as well as from the screen.
 */
package com.selrinex.newapp

import com.selrinex.newapp.ai.SandboxInstaller
import com.selrinex.newapp.data.ChatStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.LlmStub

class ChatTest : AppTest() {

    private fun newChat(home: MainActivity): ChatActivity {
        home.click("＋ 新建会话")
        shadowOf(dialog()).clickOnItem(0)
        return launch(home.started())
    }

    private fun ChatActivity.send(text: String) {
        fill(text)
        click("发送")
    }

    /**
     * Null unless the last stored message is an assistant reply with text. An assistant message
     * that only carries tool calls has null content and is skipped, so waits on it keep polling.
     */
    private fun lastReply(id: String) = ChatStore.get(app, id)!!.messages.lastOrNull()
        ?.takeIf { it.optString("role") == "assistant" && !it.isNull("content") }?.getString("content")

    @Test
    fun chatAnswersAndRunsTerminalCommandsInTheSessionWorkspace() {
        LlmStub("key").use { llm ->
            ChatStore.setApi(app, llm.baseUrl, "key", "stub-chat")
            installSandbox()
            val home = launch<MainActivity>()
            val chat = newChat(home)
            val id = ChatStore.all(app).single().id
            // Whitespace-only input adds no message to the session.
            chat.send("   ")
            assertTrue(ChatStore.get(app, id)!!.messages.isEmpty())

            chat.send("你好")
            waitUntil("answer") { lastReply(id) != null }
            // The first message becomes the session title.
            assertEquals("你好", ChatStore.get(app, id)!!.title)
            assertTrue(lastReply(id)!! in chat.texts())

            chat.send("$ echo hi > a.txt && ls")
            waitUntil("command") { lastReply(id)?.contains("a.txt") == true }
            assertEquals("hi\n", File(ChatStore.workspaceDir(app, id), "a.txt").readText())
            val messages = ChatStore.get(app, id)!!.messages
            // The second-to-last message is the tool result holding the ls output. The last is the
            // model's answer quoting it.
            assertEquals("a.txt", messages[messages.size - 2].getString("content").trim())
            assertTrue(chat.texts().containsAll(listOf("$ echo hi > a.txt && ls", lastReply(id))))
            home.click("历史")
            // Six messages: two for the greeting, then the command, the tool call, the tool result
            // and the answer.
            assertTrue("6 条消息" in home.texts())
        }
    }

    @Test
    fun sandboxStatusAndAFailedRootfsDownloadGoBackToTheModel() {
        LlmStub("key").use { llm ->
            assertEquals(SandboxInstaller.SandboxStatus.NEEDS_DOWNLOAD, SandboxInstaller.status(app))
            installSandbox()
            assertEquals(SandboxInstaller.SandboxStatus.READY, SandboxInstaller.status(app))
            // With the rootfs removed after READY, the next command leads to a download attempt.
            // Its failure text must come back in the model's reply, because LlmStub quotes tool
            // output.
            SandboxInstaller.rootfsDir(app).deleteRecursively()
            ChatStore.setApi(app, llm.baseUrl, "key", "stub-chat")
            val chat = newChat(launch())
            val id = ChatStore.all(app).single().id
            chat.send("$ ls")
            waitUntil("answer") { lastReply(id) != null }
            assertTrue(lastReply(id)!!.contains("failed to download Ubuntu rootfs"))
        }
    }

    @Test
    fun withNoApiTheChatSaysSoAndSendsNothing() {
        val chat = newChat(launch())
        chat.send("你好")
        assertTrue("还没有配置 API 与模型" in chat.texts())
        assertTrue(ChatStore.all(app).single().messages.isEmpty())
    }
}
