/*
 * Checks announcements and the app market against a PlatformStub. The app is pointed at the stub
 * through the user preferences before each activity launches. Data is seeded straight over HTTP
 * with Http.call, while the screens are driven as a user would drive them.
 */
package com.selrinex.newapp

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import androidx.core.content.FileProvider
import com.selrinex.newapp.data.ChatStore
import com.selrinex.newapp.data.Http
import com.selrinex.newapp.data.UserStore
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.PlatformStub

class PlatformTest : AppTest() {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own server,
     * closed in stop.
     */
    private val platform = PlatformStub()

    @Before
    fun pointAtStub() {
        // The URL must be stored before any activity starts, since the screens read it from the
        // user preferences.
        app.getSharedPreferences("user", 0).edit().putString("platform_url", platform.url).commit()
    }

    @org.junit.After
    fun stop() = platform.close()

    @Test
    fun announcementsShowWhatIsPosted() {
        val empty = launch<AnnouncementActivity>()
        waitUntil("empty") { "暂无公告" in empty.texts() }
        Http.call(platform.url + "/announcements", "POST", UserStore.json("title" to "维护通知", "content" to "今晚维护"))
        val page = launch<AnnouncementActivity>()
        waitUntil("announcement") { "维护通知" in page.texts() }
        assertTrue(page.texts().any { it.endsWith("今晚维护") })
    }

    @Test
    fun marketPublishesAndDownloads() {
        val market = launch<MarketActivity>()
        market.click("发布作品")
        // Without a login, publishing opens the login screen.
        assertEquals(AuthActivity::class.java.name, market.started().component!!.className)

        val login = JSONObject(String(Http.call(platform.url + "/register", "POST", UserStore.json("username" to "bob", "password" to "pw"))))
        UserStore.save(app, "bob", login.getString("token"))
        // Five bytes, so the market row must show 5 B.
        val apk = byteArrayOf(80, 75, 3, 4, 9)
        val picked = File(ChatStore.ensureWorkspace(app, "s"), "demo.apk").apply { writeBytes(apk) }
        market.click("发布作品")
        shadowOf(market).receiveResult(shadowOf(market).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(FileProvider.getUriForFile(app, "com.selrinex.newapp.fileprovider", picked)))
        idle()
        // Confirms the publish dialog. The entry then appears as demo, the picked file's name
        // without .apk.
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        waitUntil("published") { "demo" in market.texts() }
        assertTrue("bob · 5 B" in market.texts())

        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // Downloading twice must save the second copy as demo(1).apk and leave demo.apk unchanged.
        repeat(2) { market.click("下载") }
        waitUntil("downloads") { File(downloads, "demo(1).apk").isFile }
        assertArrayEquals(apk, File(downloads, "demo.apk").readBytes())
    }
}
