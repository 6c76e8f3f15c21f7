/*
 * Exercises the home screen. It covers the greeting, empty state, storage-permission prompt and AI
 * status; new sessions in chat and project mode; the history list with open, rename, export and
 * delete; and the workspace browser with import, open and delete. Sessions and files are set up
 * through ChatStore before MainActivity is launched. Results are then checked in ChatStore, on
 * disk and in the started intents.
 */
package com.selrinex.newapp

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.provider.DocumentsContract
import android.view.View
import android.view.ViewGroup
import androidx.core.content.FileProvider
import com.selrinex.newapp.data.ChatStore
import java.io.File
import java.util.Calendar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.LlmStub

class HomeTest : AppTest() {

    @Test
    fun homeShowsGreetingSessionsAndEachAiStatus() {
        LlmStub("key").use { llm ->
            val home = launch<MainActivity>()
            // Runs the main looper for a second so work posted at start has run before the screen
            // is read.
            idle(1000)
            // Expected greeting by hour of day: 14:00 expects 下午好, and 03:00 falls to the else
            // branch.
            val greeting = when (Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
                in 5..11 -> "早上好"; in 12..17 -> "下午好"; in 18..23 -> "晚上好"; else -> "夜深了"
            }
            assertTrue(home.texts().first().startsWith(greeting))
            assertTrue(home.texts().containsAll(listOf("最近还没有对话", "0", "未配置")))
            // The prompt appears because AppTest sets all-files access to MODE_ERRORED.
            assertEquals("需要存储权限", shadowOf(dialog()).title)
            home.click("设置")
            // Each row stores an API and taps the status card. A right key, a wrong key and a
            // localhost address on port 1 must give three different statuses.
            for ((base, key, status) in listOf(
                Triple(llm.baseUrl, "key", "AI 状态正常"), Triple(llm.baseUrl, "wrong", "检测失败"),
                Triple("http://127.0.0.1:1/v1", "key", "检测超时"))) {
                ChatStore.setApi(app, base, key, "stub-chat")
                home.click("连接状态")
                waitUntil(status) { status in home.texts() }
            }
        }
    }

    @Test
    fun newSessionOpensChatAndProjectModeChecksTheToolchain() {
        val home = launch<MainActivity>()
        home.click("＋ 新建会话")
        shadowOf(dialog()).clickOnItem(0)
        val session = ChatStore.all(app).single()
        assertEquals("chat", session.mode)
        val intent = home.started()
        assertEquals(ChatActivity::class.java.name, intent.component!!.className)
        assertEquals(session.id, intent.getStringExtra("session_id"))

        home.click("＋ 新建会话")
        shadowOf(dialog()).clickOnItem(1)
        // Without a deployed toolchain, project mode shows this dialog. The apk session is still
        // created, as the list check below shows.
        assertEquals("编译工具链未就绪", shadowOf(dialog()).title)
        dialog().press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf("chat", "apk"), ChatStore.all(app).map { it.mode })
    }

    @Test
    fun historyOpensRenamesExportsAndDeletes() {
        val a = ChatStore.createSession(app, "A", "chat")
        val b = ChatStore.createSession(app, "B", "apk")
        b.messages += JSONObject().put("role", "user").put("content", "hi")
        ChatStore.save(app, b)
        val emptyWorkspace = ChatStore.ensureWorkspace(app, a.id)
        File(ChatStore.ensureWorkspace(app, b.id), "f.txt").writeText("f")
        val home = launch<MainActivity>()
        home.click("历史")
        val texts = home.texts()
        assertTrue(texts.indexOf("B · 项目模式") < texts.indexOf("A"))
        assertEquals(listOf("1 条消息", "0 条消息"), texts.filter { it.endsWith("条消息") })
        home.click("A")
        assertEquals(a.id, home.started().getStringExtra("session_id"))

        fun rename(title: String) {
            // find returns the first match in depth-first order, which is B's row, so these menus
            // act on B.
            home.click("⋮")
            shadowOf(dialog()).clickOnItem(1)
            dialog().window!!.decorView.fill(title)
            dialog().press(DialogInterface.BUTTON_POSITIVE)
        }
        // A blank title is ignored and the old title stays.
        rename("  ")
        assertEquals("B", ChatStore.get(app, b.id)!!.title)
        rename("B2")
        assertEquals("B2", ChatStore.get(app, b.id)!!.title)

        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // The second export of B2 must go to B2(1) rather than overwrite the first.
        repeat(2) {
            home.click("⋮"); shadowOf(dialog()).clickOnItem(0)
            waitUntil("export") { dialogTitle() == "导出成功" }
            dialog().dismiss()
        }
        assertEquals("f", File(downloads, "B2/f.txt").readText())
        assertEquals("f", File(downloads, "B2(1)/f.txt").readText())

        (home.window.decorView.find("A")!!.parent.parent as ViewGroup).getChildAt(1).performClick()
        shadowOf(dialog()).clickOnItem(0)
        // An empty workspace gives a toast instead of the export dialog.
        assertEquals("工作区为空，没有可导出的内容", toast())

        (home.window.decorView.find("B2 · 项目模式")!!.parent.parent as View).performLongClick()
        // Ticking this box deletes B's workspace along with B. A is deleted without it, so A's
        // empty workspace must remain.
        dialog().window!!.decorView.find("同时删除会话工作区")!!.performClick()
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        (home.window.decorView.find("A")!!.parent.parent as View).performLongClick()
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(ChatStore.all(app).isEmpty())
        assertFalse(ChatStore.workspaceDir(app, b.id).exists())
        assertTrue(emptyWorkspace.exists())
    }

    @Test
    fun workspaceBrowsesImportsOpensAndDeletes() {
        val session = ChatStore.createSession(app, "W", "chat")
        val workspace = ChatStore.ensureWorkspace(app, session.id)
        File(workspace, "b.txt").writeText("b")
        File(workspace, "dir").mkdir()
        File(workspace, "dir/inner.txt").writeText("i")
        val home = launch<MainActivity>()
        home.click("工作区")
        // Folders are listed before files and shown with a folder prefix.
        assertTrue(home.texts().indexOf("📁 dir") < home.texts().indexOf("b.txt"))
        home.click("📁 dir")
        assertTrue("inner.txt" in home.texts())
        home.click("↩ 返回上级")
        assertTrue("b.txt" in home.texts())
        home.click("用文件管理器打开")
        val docId = DocumentsContract.getDocumentId(home.started().data)
        // The file-manager intent points at the workspace through a document id on primary
        // storage.
        assertTrue(docId, docId.startsWith("primary:") && docId.endsWith("/${workspace.name}"))

        val picked = File(ChatStore.ensureWorkspace(app, "picked"), "a.txt").apply { writeText("a") }
        val uri = FileProvider.getUriForFile(app, "com.selrinex.newapp.fileprovider", picked)
        // Importing a.txt twice keeps the first copy's name and saves the second as a(1).txt.
        repeat(2) {
            home.click("＋ 导入文件")
            val request = shadowOf(home).nextStartedActivityForResult.intent
            shadowOf(home).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
            idle()
        }
        assertEquals("a", File(workspace, "a(1).txt").readText())

        home.click("打开")
        // The started intent carries the viewing intent in EXTRA_INTENT, and its content URI must
        // serve the file's bytes.
        val open = home.started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("content", open.data!!.scheme)
        assertEquals("a", app.contentResolver.openInputStream(open.data!!)!!.use { String(it.readBytes()) })

        // Each 删除 is confirmed in a dialog; the checks below expect the two removed entries to be
        // dir and a(1).txt.
        repeat(2) {
            home.click("删除")
            dialog().press(DialogInterface.BUTTON_POSITIVE)
        }
        assertFalse(File(workspace, "dir").exists())
        assertFalse(File(workspace, "a(1).txt").exists())
    }
}
