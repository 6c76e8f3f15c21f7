/*
 * Takes one user through the account flow against a local PlatformStub. It covers an empty
 * registration, a refused login for an unknown name, a successful registration, heartbeats after
 * the home screen resumes, the profile and logout, and a second login. The app finds the server
 * through the platform_url entry in the user preferences, written before MainActivity is built.
 */
package com.selrinex.newapp

import com.selrinex.newapp.data.UserStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import stubs.PlatformStub

class AccountTest : AppTest() {
    @Test
    fun registerProfileHeartbeatAndLogOut() {
        PlatformStub().use { platform ->
            app.getSharedPreferences("user", 0).edit().putString("platform_url", platform.url).commit()
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            val home = controller.get()
            home.click("账户")
            val auth = launch<AuthActivity>(home.started())
            assertEquals(AuthActivity::class.java.name, auth.componentName.className)
            auth.click("注册")
            // No fields have been filled yet, so registering is refused with this toast.
            assertEquals("请输入用户名和密码", toast())
            auth.fill("alice", "pw")
            auth.click("登录")
            waitUntil("unknown user refused") { toast() == "失败：用户名或密码错误" }
            assertFalse(UserStore.isLoggedIn(app))
            auth.click("注册")
            waitUntil("registered") { auth.isFinishing }

            // Two pause/resume cycles must still give one beat, and the 300 ms sleep checks that
            // no second beat arrives soon after. This shows resuming does not add a loop while one
            // is running.
            repeat(2) { controller.pause().resume() }
            waitUntil("heartbeat") { platform.beats["alice"] == 1 }
            Thread.sleep(300)
            assertEquals(1, platform.beats["alice"])

            home.click("账户")
            val profile = launch<ProfileActivity>(home.started())
            assertTrue("alice" in profile.texts())
            profile.click("退出登录")
            assertTrue(profile.isFinishing)
            // After logout the account entry opens login again instead of the profile.
            home.click("账户")
            assertEquals(AuthActivity::class.java.name, home.started().component!!.className)

            // Logged in again, a new beat loop starts: the old one ended at log out.
            val again = launch<AuthActivity>()
            again.fill("alice", "pw")
            again.click("登录")
            waitUntil("logged in") { again.isFinishing }
            // After the fresh login, one resume is enough to bring alice's count from 1 to 2.
            controller.pause().resume()
            waitUntil("new heartbeat") { platform.beats["alice"] == 2 }
            UserStore.clear(app)
        }
    }
}
