/*
 * Checks the toolchain download page. A tar.gz with a Java 17 tree and a compiler jar is built,
 * served locally and deployed into the sandbox rootfs. Before that, the test expects a refusal
 * while the sandbox is missing, a toast for an empty link, and a failed deployment on HTTP 404
 * that leaves no jre17 directory. Afterwards, project mode opens a chat directly.
 */
package com.selrinex.newapp

import com.selrinex.newapp.data.ChatStore
import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

class DownloadEnvironmentTest : AppTest() {
    @Test
    fun deploysTheToolchainFromALink() {
        val pack = File(app.cacheDir, "pack").apply {
            File(this, "usr/local/jre17/bin").mkdirs(); File(this, "usr/local/jre17/bin/java").writeText("java")
            // A hard link and a 120-character file name, longer than the basic tar header's
            // 100-byte name field, go into the archive so extraction has to handle both. The javac
            // and long-name checks below read them back.
            Files.createLink(File(this, "usr/local/jre17/bin/javac").toPath(), File(this, "usr/local/jre17/bin/java").toPath())
            File(this, "usr/local/jre17/lib/${"m".repeat(120)}").apply { parentFile.mkdirs() }.writeText("module")
            File(this, "opt/toolchain-pack/compiler").mkdirs(); File(this, "opt/toolchain-pack/compiler/ecj.jar").writeText("ecj")
        }
        val archive = File(app.cacheDir, "pack.tar.gz")
        // Uses the host's tar command; a non-zero exit fails the test before the server starts.
        assertEquals(0, ProcessBuilder("tar", "czf", archive.path, "-C", pack.path, "usr", "opt").start().waitFor())
        object : StubServer() {
            override fun handle(exchange: HttpExchange) =
                if (exchange.requestURI.path == "/pack.tar.gz") 200 to archive.readBytes() else 404 to error("not found")
        }.use { server ->
            val page = launch<DownloadEnvironmentActivity>()
            page.fill("${server.url}/pack.tar.gz")
            page.click("下载并部署")
            assertTrue(toast()!!.startsWith("沙箱尚未初始化"))

            installSandbox()
            page.fill("")
            page.click("下载并部署")
            assertEquals("请先粘贴下载链接", toast())
            page.fill("${server.url}/missing.tar.gz")
            page.click("下载并部署")
            waitUntil("404") { page.texts().any { it.contains("部署失败：HTTP 404") } }
            assertFalse(File(app.filesDir, "sandbox/rootfs/usr/local/jre17").exists())

            page.fill("${server.url}/pack.tar.gz")
            page.click("下载并部署")
            waitUntil("deployed") { page.texts().any { it.contains("Java 17：已安装\n编译工具链：已安装") } }
            val jre = File(app.filesDir, "sandbox/rootfs/usr/local/jre17")
            assertEquals("java", File(jre, "bin/javac").readText())
            assertEquals("module", File(jre, "lib/${"m".repeat(120)}").readText())

            val home = launch<MainActivity>()
            home.click("＋ 新建会话")
            shadowOf(dialog()).clickOnItem(1)
            // With the toolchain deployed, item 1 opens ChatActivity instead of the not-ready
            // dialog seen in HomeTest.
            assertEquals(ChatActivity::class.java.name, home.started().component!!.className)
            assertEquals("apk", ChatStore.all(app).single().mode)
        }
    }
}
