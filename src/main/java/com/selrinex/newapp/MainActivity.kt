/*
 * Builds the app's home screen and three generated pages (workspace browser, chat history,
 * settings) inside one scrolling content view, and switches between them with showPage. The home
 * children stay in place and are hidden while a generated page is appended as the overlay; going
 * home removes the overlay and shows them again. Session data is read from ChatStore. The folder
 * being browsed in each session's workspace is kept in workspaceBrowse, so it is still there when
 * a page is rebuilt. Import and delete rebuild the page through refreshWorkspacePage, while rename
 * and session delete reset current to HOME and call showPage again, since showPage ignores a
 * request for the page already shown. The API health ping and the workspace export run on plain
 * threads and post their results back with runOnUiThread.
 */
package com.selrinex.newapp

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.OpenableColumns
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.selrinex.newapp.data.ChatStore
import com.selrinex.newapp.data.HeartbeatManager
import com.selrinex.newapp.databinding.ActivityMainBinding
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate; onResume checks isInitialized before touching it.
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * The generated page currently appended to pageContent, or null on the home page; showPage
     * removes it before adding another, so at most one overlay is attached.
     */
    private var overlay: LinearLayout? = null
    /**
     * Page shown now. showPage returns early for the same non-home page, so callers that need a
     * rebuild set this to HOME first.
     */
    private var current = Page.HOME
    private enum class Page { HOME, WORKSPACE, HISTORY, SETTINGS }

    /** 每个会话工作区当前浏览到的目录路径（无记录 = 根目录） */
    private val workspaceBrowse = mutableMapOf<String, String>()

    /**
     * Runs each time the activity returns to the front, for example after ChatActivity, so the
     * home counters and the history list pick up sessions changed elsewhere.
     */
    override fun onResume() {
        super.onResume()
        // Every step below uses the views, so nothing is done if onCreate has not assigned the
        // binding yet.
        if (!::binding.isInitialized) return
        refreshHome()
        HeartbeatManager.start(this)
        // Resetting current to HOME defeats showPage's same-page early return, so the history list
        // is rebuilt rather than skipped.
        if (current == Page.HISTORY) {
            current = Page.HOME
            showPage(Page.HISTORY)
        }
    }

    /**
     * The latest session is taken as the last element of ChatStore.all; with no sessions the count
     * reads 0 and placeholder texts are shown.
     */
    private fun refreshHome() {
        val sessions = ChatStore.all(this)
        val session = sessions.lastOrNull()
        binding.historyCount.text = sessions.size.toString()
        binding.recentTitle.text = session?.title ?: "最近还没有对话"
        binding.recentSubtitle.text = if (session != null) "${session.messages.size} 条消息 · 点击继续" else "新建一个 Agent 任务开始协作"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Picks the greeting by hour of day, e.g. 14 falls in 12..17 and gets the afternoon text;
        // hours 0 to 4 reach the else branch.
        val hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
        binding.greeting.text = when (hour) {
            in 5..11 -> "早上好，开始创造吧"
            in 12..17 -> "下午好，继续推进吧"
            in 18..23 -> "晚上好，收尾一下吧"
            else -> "夜深了，灵感还在吗"
        }
        bindNavigation()
        binding.newTask.setOnClickListener { showNewSessionDialog() }
        binding.recentItem.setOnClickListener { openLatest() }
        binding.viewAll.setOnClickListener { showPage(Page.HISTORY) }
        binding.apiPanel.setOnClickListener { openApiConfig() }
        binding.avatar.setOnClickListener { onAvatarClicked() }
        refreshHome()
        // The dialog does not block the steps below, so the health check starts whether or not
        // permission is granted.
        ensureStoragePermission()                          // 启动时检查文件访问权限
        runAiHealthCheck()
        animate(binding.pageContent)
    }

    /**
     * 启动时检查文件访问权限。
     * Android 11+ 必须手动授予 MANAGE_EXTERNAL_STORAGE（「所有文件访问」），
     * 否则沙箱无法读取 /sdcard/ 下的文件。
     */
    private fun ensureStoragePermission() {
        // From Android 11 the all-files access flag is checked; on older versions only
        // READ_EXTERNAL_STORAGE is checked.
        val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
        }
        // No dialog once access is granted; otherwise the prompt returns on every onCreate until
        // it is.
        if (granted) return

        val message = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            "终端沙箱需要访问全部文件。请在系统设置中允许「所有文件访问」。"
        } else {
            "终端沙箱需要读写存储以访问 /sdcard。请在系统设置或文件管理器中授予存储权限。"
        }

        // Not cancelable by back or tapping outside, so the user must pick 去授权 or 稍后; 稍后 only
        // closes the dialog.
        AlertDialog.Builder(this)
            .setTitle("需要存储权限")
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("去授权") { _, _ -> openStorageSettings() }
            .setNegativeButton("稍后", null)
            .show()
    }

    /**
     * From Android 11 opens the system all-files access screen for this package; below that asks
     * for read and write storage at runtime. Any exception, such as no activity handling the
     * settings intent, opens the app details page instead.
     */
    private fun openStorageSettings() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:$packageName")
                    )
                )
            } else {
                // Android 10 及以下：直接请求存储权限
                requestPermissions(
                    arrayOf(
                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    REQUEST_CODE_STORAGE
                )
            }
        } catch (e: Exception) {
            // fallback: 跳应用设置页
            startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName")
                )
            )
        }
    }

    /**
     * navWorkspace leads to HOME and navProjects to WORKSPACE, so nav view names and page names do
     * not line up one to one.
     */
    private fun bindNavigation() {
        binding.navWorkspace.setOnClickListener { showPage(Page.HOME) }
        binding.navProjects.setOnClickListener { showPage(Page.WORKSPACE) }
        binding.navHistory.setOnClickListener { showPage(Page.HISTORY) }
        binding.navApi.setOnClickListener { showPage(Page.SETTINGS) }
    }

    /**
     * Highlights the chosen nav item, then either restores the home children or hides them and
     * appends a freshly built page.
     */
    private fun showPage(page: Page) {
        // HOME always runs again, so tapping home scrolls to the top and replays the entry
        // animation.
        if (current == page && page != Page.HOME) return
        current = page
        val active = when (page) {
            Page.HOME -> binding.navWorkspace
            Page.WORKSPACE -> binding.navProjects
            Page.HISTORY -> binding.navHistory
            Page.SETTINGS -> binding.navApi
        }
        // Inactive items are dimmed to 52% alpha with no background; only the active one gets
        // bg_selected.
        arrayOf(binding.navWorkspace, binding.navProjects, binding.navHistory, binding.navApi).forEach {
            it.alpha = if (it == active) 1f else .52f
            it.background = if (it == active) getDrawable(R.drawable.bg_selected) else null
        }
        // Short pop on the active item: scale up to 1.08 in 150 ms, then back to 1 in 220 ms.
        active.animate().scaleX(1.08f).scaleY(1.08f).setDuration(150).withEndAction {
            active.animate().scaleX(1f).scaleY(1f).setDuration(220).start()
        }.start()
        if (page == Page.HOME) {
            // The overlay is removed before the loop below, so only the original home children are
            // made visible again.
            overlay?.let { binding.pageContent.removeView(it) }
            overlay = null
            for (i in 0 until binding.pageContent.childCount) {
                binding.pageContent.getChildAt(i).visibility = View.VISIBLE
            }
            binding.pageScroll.scrollTo(0, 0)
            animate(binding.pageContent)
            return
        }
        // Hides every child, a previous overlay included; that overlay is then removed before the
        // new one is added.
        for (i in 0 until binding.pageContent.childCount) {
            binding.pageContent.getChildAt(i).visibility = View.GONE
        }
        // Pages are built anew on each call, so they always reflect the current ChatStore data and
        // browse paths.
        val overlayPage = when (page) {
            Page.WORKSPACE -> workspacePage()
            Page.HISTORY -> historyPage()
            else -> settingsPage()
        }
        overlay?.let { binding.pageContent.removeView(it) }
        overlay = overlayPage
        binding.pageContent.addView(overlayPage)
        animate(overlayPage)
    }

    /**
     * Forces a rebuild of the workspace page by getting past showPage's same-page check.
     */
    private fun refreshWorkspacePage() {
        current = Page.HOME
        showPage(Page.WORKSPACE)
    }

    /**
     * 每个会话的工作区是一个独立目录，可逐级浏览，
     * 支持导入文件、用外部应用打开和删除。
     */
    private fun workspacePage(): LinearLayout = pageRoot(
        "工作区",
        "每个对话拥有独立的工作区，文件互不干扰"
    ) {
        // With no sessions the page shows only a hint section and no workspace rows.
        val sessions = ChatStore.all(this)
        if (sessions.isEmpty()) {
            addSection(it, "还没有对话，去新建一个吧")
            return@pageRoot
        }
        sessions.forEach { session ->
            val workspace = ChatStore.ensureWorkspace(this, session.id)
            // 解析当前浏览路径
            val browsePath = workspaceBrowse[session.id] ?: workspace.absolutePath
            // The stored path is kept only while it is a directory whose canonical path starts
            // with the workspace's canonical path. For a workspace at /w/s1, a stored /w/s1/src is
            // kept, while a deleted folder or a stored /w falls back to the root.
            val browseDir = File(browsePath).let { f ->
                if (f.isDirectory && f.canonicalPath.startsWith(workspace.canonicalPath)) f
                else workspace
            }

            // Each session gets its own header, path bar, optional back row and file list, one
            // after another on the same page.
            addSection(it, "对话：${session.title}")

            // ── 路径栏 + 操作按钮 ──
            val bar = LinearLayout(it.context).apply {
                orientation = LinearLayout.VERTICAL
                background = getDrawable(R.drawable.bg_panel)
                setPadding(dp(16), dp(15), dp(16), dp(15))

                // Shows the absolute path of the folder being browsed, not the workspace root.
                addView(label(TextView(this@MainActivity), "📁 ${browseDir.absolutePath}", 11f, Color.rgb(125, 132, 146), false))

                val row = LinearLayout(this@MainActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    setPadding(0, dp(10), 0, 0)
                }
                // Imports go into browseDir, so files land in the folder being viewed.
                row.addView(chip(it, "＋ 导入文件") { startImportTo(browseDir) })
                row.addView(chip(it, "用文件管理器打开") {
                    openDirectoryExternally(browseDir)
                }.apply {
                    layoutParams = LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(8) }
                })
                addView(row, LinearLayout.LayoutParams(-2, -2))
            }
            it.addView(bar, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })

            // ── 返回上级目录按钮（不在根目录时显示）──
            if (browseDir != workspace) {
                // Shown only below the root. It fades in from alpha 0 over 200 ms once added.
                val back = LinearLayout(it.context).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    background = getDrawable(R.drawable.bg_panel)
                    setPadding(dp(16), dp(13), dp(16), dp(13))
                    alpha = 0f
                    val tv = TextView(this@MainActivity).apply {
                        text = "↩ 返回上级"; textSize = 14f
                        setTextColor(Color.rgb(82, 103, 232))
                        setTypeface(typeface, Typeface.BOLD)
                    }
                    addView(tv)
                    // Stores the parent folder, or the root if there is none, then rebuilds; the
                    // prefix check on rebuild keeps the result inside the workspace.
                    setOnClickListener {
                        workspaceBrowse[session.id] = browseDir.parentFile?.absolutePath
                            ?: workspace.absolutePath
                        refreshWorkspacePage()
                    }
                }
                it.addView(back, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(12) })
                back.animate().alpha(1f).setDuration(200).start()
            }

            // ── 文件与目录列表 ──
            val entries = browseDir.listFiles()?.sortedWith(
                compareBy<File>({ !it.isDirectory }, { it.name.lowercase() })
            ) ?: emptyList()

            // Entries are sorted with folders first, because !isDirectory is false for folders and
            // false sorts before true, then by lowercase name. For example, [b.txt, Src, a.txt]
            // becomes [Src, a.txt, b.txt]. A null listing, as for an unreadable folder, counts as
            // empty and shows the placeholder row.
            if (entries.isEmpty()) {
                addFile(it, "（空工作区）", "还没有文件，点上方导入")
            }

            entries.forEach { entry ->
                if (entry.isDirectory) {
                    // 目录行：点击进入
                    val dir = LinearLayout(it.context).apply {
                        orientation = LinearLayout.VERTICAL
                        background = getDrawable(R.drawable.bg_panel)
                        setPadding(dp(16), dp(15), dp(16), dp(15))
                        // Starts transparent and 12 px lower; the staggered animation after
                        // addView brings it into place.
                        alpha = 0f; translationY = 12f
                        val nameTv = TextView(this@MainActivity).apply {
                            text = "📁 ${entry.name}"; textSize = 15f
                            setTextColor(Color.rgb(16, 19, 26))
                            setTypeface(typeface, Typeface.BOLD)
                        }
                        addView(label(nameTv, "📁 ${entry.name}", 15f, Color.rgb(16, 19, 26), true))
                        val hint = TextView(this@MainActivity).apply {
                            // Counts direct entries only, not nested ones; a null listing shows 0.
                            val children = entry.listFiles()?.size ?: 0
                            text = "文件夹 · ${children} 项 · 点击进入"; textSize = 12f
                            setTextColor(Color.rgb(125, 132, 146))
                            setPadding(0, dp(5), 0, dp(8))
                        }
                        addView(hint)
                        // 只有目录才显示进入按钮，文件没有
                        val actions = LinearLayout(this@MainActivity).apply {
                            orientation = LinearLayout.HORIZONTAL
                            // The 进入 chip and a tap on the row both store this folder as the
                            // browse path and rebuild the page.
                            addView(chip(it, "进入") {
                                workspaceBrowse[session.id] = entry.absolutePath
                                refreshWorkspacePage()
                            })
                            // Deletion always goes through confirmDeleteEntry's dialog; the chip
                            // is tinted red to set it apart.
                            addView(chip(it, "删除") { confirmDeleteEntry(entry) }.apply {
                                layoutParams = LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(8) }
                                setTextColor(Color.rgb(200, 60, 60))
                            })
                        }
                        addView(actions, LinearLayout.LayoutParams(-2, -2))
                        setOnClickListener {
                            workspaceBrowse[session.id] = entry.absolutePath
                            refreshWorkspacePage()
                        }
                    }
                    it.addView(dir, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(12) })
                    // The start delay is the parent's child count times 40 ms, counted after this
                    // row is added, so each later row starts later; a row that makes the fifth
                    // child waits 200 ms.
                    dir.animate().alpha(1f).translationY(0f).setStartDelay(it.childCount * 40L).setDuration(280).start()
                } else {
                    // 文件行：点击用外部应用打开，无“进入”按钮
                    val fileRow = LinearLayout(it.context).apply {
                        orientation = LinearLayout.VERTICAL
                        background = getDrawable(R.drawable.bg_panel)
                        setPadding(dp(16), dp(15), dp(16), dp(15))
                        alpha = 0f; translationY = 12f
                        val nameTv = TextView(this@MainActivity).apply {
                            text = entry.name; textSize = 15f
                            setTextColor(Color.rgb(16, 19, 26))
                            setTypeface(typeface, Typeface.BOLD)
                        }
                        addView(label(nameTv, entry.name, 15f, Color.rgb(16, 19, 26), true))
                        val detail = TextView(this@MainActivity).apply {
                            // Size comes from File.length() in bytes and is passed to formatSize
                            // for display.
                            text = "${formatSize(entry.length())} · 点击用外部应用打开"
                            textSize = 12f; setTextColor(Color.rgb(125, 132, 146))
                            setPadding(0, dp(5), 0, dp(8))
                        }
                        addView(detail)
                        val actions = LinearLayout(this@MainActivity).apply {
                            orientation = LinearLayout.HORIZONTAL
                            addView(chip(it, "打开") { openFileExternally(entry) })
                            addView(chip(it, "删除") { confirmDeleteEntry(entry) }.apply {
                                layoutParams = LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(8) }
                                setTextColor(Color.rgb(200, 60, 60))
                            })
                        }
                        addView(actions, LinearLayout.LayoutParams(-2, -2))
                        // Tapping anywhere on a file row does the same as the 打开 chip.
                        setOnClickListener { openFileExternally(entry) }
                    }
                    it.addView(fileRow, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(12) })
                    // Same staggered fade and slide as the folder rows.
                    fileRow.animate().alpha(1f).translationY(0f).setStartDelay(it.childCount * 40L).setDuration(280).start()
                }
            }
        }
    }

    // ===== 导入文件 =====
    private var pendingImportDir: File? = null
    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * the Activity Result API requires. The target folder is read from pendingImportDir, which
     * startImportTo sets just before launching. A cancelled picker gives an empty list, so nothing
     * is copied and the page is only refreshed; a null target drops the result without refreshing.
     */
    private val importLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        val targetDir = pendingImportDir ?: return@registerForActivityResult
        // Recreates the target folder if it was removed while the picker was open.
        targetDir.mkdirs()
        uris.forEach { uri ->
            var target: File? = null
            // Each uri is handled on its own, so one failed copy shows a toast and the rest still
            // import.
            runCatching {
                // If the provider gives no display name, a timestamped name is used. Two nameless
                // files in the same millisecond still get different names through uniqueName. Only
                // the last segment of the name is kept, so the file stays in the target folder.
                val name = queryDisplayName(uri)?.let { File(it).name } ?: "import_${System.currentTimeMillis()}"
                // A null stream writes nothing and shows no toast. The target is recorded before
                // the copy so a failure partway through can delete the partial file.
                contentResolver.openInputStream(uri)?.use { input ->
                    File(targetDir, uniqueName(targetDir, name)).also { target = it }.outputStream().use { out -> input.copyTo(out) }
                }
            }.onFailure {
                // Removes a partly written file; if the failure came before target was set, there
                // is nothing to delete.
                target?.delete()
                Toast.makeText(this, "导入失败：${it.message}", Toast.LENGTH_SHORT).show()
            }
        }
        // Rebuilds the page so new files show up in the list.
        refreshWorkspacePage()
    }

    /**
     * Stores the destination for the result callback, then opens the picker allowing any MIME type
     * and several files.
     */
    private fun startImportTo(targetDir: File) {
        pendingImportDir = targetDir
        importLauncher.launch(arrayOf("*/*"))
    }


    /** 用系统应用打开文件（图片/代码/PDF 等） */
    private fun openFileExternally(file: File) {
        runCatching {
            val ext = file.extension.lowercase()
            val mime = android.webkit.MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(ext) ?: "*/*"
            val uri = androidx.core.content.FileProvider.getUriForFile(
                this, "$packageName.fileprovider", file
            )
            startActivity(Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mime)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }.let { Intent.createChooser(it, "打开 ${file.name}") })
        }.onFailure {
            Toast.makeText(this, "没有应用能打开这个文件", Toast.LENGTH_SHORT).show()
        }
    }

    /** 用系统文件管理器打开目录 */
    private fun openDirectoryExternally(dir: File) {
        // 尝试用 documents provider 打开
        runCatching {
            // The document id for the external storage provider is "primary:" plus the relative
            // path, so "/storage/emulated/0/a/b" becomes "primary:a/b". Any path outside that
            // prefix keeps its full absolute form after "primary:".
            val documentId = "primary:" + dir.absolutePath
                .removePrefix("/storage/emulated/0/")
            // Asks an app to show the folder through the external storage documents provider as a
            // directory; if no activity accepts it, startActivity throws and the toast shows the
            // path.
            startActivity(
                Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(
                        android.provider.DocumentsContract.buildDocumentUri(
                            "com.android.externalstorage.documents", documentId
                        ),
                        "vnd.android.document/directory"
                    )
                }
            )
        }.onFailure {
            // 降级：提示用户
            Toast.makeText(this, "请在文件管理器中打开：${dir.absolutePath}", Toast.LENGTH_LONG).show()
        }
    }

    /** 确认删除文件或目录 */
    private fun confirmDeleteEntry(entry: File) {
        // walkTopDown also yields the folder itself, hence minus one; a folder holding a.txt and
        // sub/b.txt gives 4 entries and reports 3 items.
        val isDir = entry.isDirectory
        val children = if (isDir) entry.walkTopDown().count() - 1 else 0
        val message = if (isDir) "确定删除文件夹 ${entry.name}？共 $children 项内容，此操作不可撤销。"
                      else "确定删除 ${entry.name}？此操作不可撤销。"

        AlertDialog.Builder(this)
            .setTitle(if (isDir) "删除文件夹" else "删除文件")
            .setMessage(message)
            .setPositiveButton("删除") { _, _ ->
                runCatching {
                    // The page is rebuilt whatever the outcome, so an entry that could not be
                    // deleted stays listed.
                    if (isDir) entry.deleteRecursively() else entry.delete()
                }
                refreshWorkspacePage()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Choice 0 starts a plain chat session; choice 1 goes through the toolchain check first.
     */
    private fun showNewSessionDialog() {
        val options = arrayOf("普通对话", "项目模式（APK 构建）")
        AlertDialog.Builder(this)
            .setTitle("新建会话")
            .setItems(options) { _, which ->
                if (which == 0) launchSession("chat") else startProjectSession()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * The session is created in ChatStore before ChatActivity opens, and its id is passed as the
     * "session_id" extra.
     */
    private fun launchSession(mode: String) {
        val title = if (mode == "apk") "项目会话" else "新对话"
        val session = ChatStore.createSession(this, title, mode)
        startActivity(Intent(this, ChatActivity::class.java).putExtra("session_id", session.id))
    }

    private fun startProjectSession() {
        // Both checks must pass for a project session to be created without a prompt.
        val (javaOk, compilerOk) = toolchainStatus()
        if (javaOk && compilerOk) {
            launchSession("apk")
            return
        }

        // One bullet line for each missing part, so the message lists only what is absent.
        val missing = buildString {
            if (!javaOk) append("• Java 17 运行时（未安装）\n")
            if (!compilerOk) append("• 编译工具链（未安装）\n")
        }

        // 沙箱 rootfs 是否已初始化
        val sandboxReady = File(filesDir, "sandbox/rootfs/bin/sh").isFile
        val hint = if (!sandboxReady) {
            "沙箱尚未初始化：请先创建任意会话让 AI 执行一次终端命令，再到 设置→下载环境 部署。"
        } else {
            "检测到以下组件未安装：\n$missing\n请到 设置→下载环境 下载部署后再创建项目会话。"
        }

        // The user can go to the download screen, create a project-mode session anyway, or cancel.
        AlertDialog.Builder(this)
            .setTitle("编译工具链未就绪")
            .setMessage(hint)
            .setPositiveButton("去下载环境") { _, _ -> openDownloadEnvironment() }
            .setNegativeButton("仍要创建") { _, _ -> launchSession("apk") }
            .setNeutralButton("取消", null)
            .show()
    }

    /**
     * Lists sessions newest first by reversing ChatStore.all. Tapping a row opens the chat, a long
     * press asks to delete, and the ⋮ button offers export and rename.
     */
    private fun historyPage() = pageRoot(
        "对话历史", "每条消息和会话都会持续保存在本地"
    ) {
        addAction(it, "＋  新建对话", "选择普通对话或项目模式") { showNewSessionDialog() }
        ChatStore.all(this).reversed().forEach { session ->
            val modeSuffix = if (session.mode == "apk") " · 项目模式" else ""
            // 整行卡片
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                background = getDrawable(R.drawable.bg_panel)
                setPadding(dp(16), dp(15), dp(8), dp(15))
                alpha = 0f; translationY = 12f
            }
            // 标题 + 消息数区域
            val infoArea = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                // Zero width with weight 1 lets the text area take the remaining width, keeping
                // the menu button at the right edge.
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                addView(label(TextView(this@MainActivity),
                    "${session.title}$modeSuffix", 15f, Color.rgb(16, 19, 26), true))
                addView(TextView(this@MainActivity).apply {
                    text = "${session.messages.size} 条消息"; textSize = 12f
                    setTextColor(Color.rgb(125, 132, 146))
                    setPadding(0, dp(5), 0, 0)
                })
            }
            // 三点菜单按钮
            val menuBtn = TextView(this@MainActivity).apply {
                text = "⋮"; textSize = 20f
                setTextColor(Color.rgb(125, 132, 146))
                setPadding(dp(14), dp(8), dp(14), dp(8))
            }
            row.addView(infoArea)
            row.addView(menuBtn, LinearLayout.LayoutParams(-2, -2))

            row.setOnClickListener {
                press(row)
                startActivity(Intent(this, ChatActivity::class.java).putExtra("session_id", session.id))
            }
            // Returning true consumes the long press, so the row's click listener does not also
            // fire.
            row.setOnLongClickListener { press(row); confirmDeleteSession(session); true }
            menuBtn.setOnClickListener {
                press(menuBtn)
                val opts = arrayOf("导出工作区到 Download", "修改标题")
                AlertDialog.Builder(this)
                    .setTitle(session.title)
                    .setItems(opts) { _, w ->
                        when (w) {
                            0 -> exportWorkspace(session)
                            1 -> showRenameDialog(session)
                        }
                    }
                    .setNegativeButton("取消", null)
                    .show()
            }
            // The animation is started before addView, so the delay uses the child count before
            // this row is added.
            row.animate().alpha(1f).translationY(0f).setStartDelay(it.childCount * 40L).setDuration(280).start()
            it.addView(row, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(12) })
        }
    }

    /**
     * The workspace may be null or missing, in which case the dialog leaves out the file summary
     * and the checkbox has nothing to delete.
     */
    private fun confirmDeleteSession(session: ChatStore.Session) {
        val ws = ChatStore.workspaceDir(this, session.id)
        val info = if (ws != null && ws.exists()) {
            // The count excludes the workspace folder itself, and the size sums regular files
            // only.
            val files = ws.walkTopDown().count() - 1
            val size = ws.walkTopDown().filter { it.isFile }.map { it.length() }.sum()
            "\n\n该会话工作区包含 $files 个文件（${formatSize(size)}）。"
        } else ""
        // A one-element array serves as a mutable cell shared by the checkbox listener and the
        // delete button's lambda.
        val checked = booleanArrayOf(false)
        AlertDialog.Builder(this)
            .setTitle("删除会话")
            .setMessage("确定删除「${session.title}」？\n删除后聊天记录不可恢复。$info")
            .setView(android.widget.CheckBox(this).apply {
                text = "同时删除会话工作区"; setPadding(dp(8), 0, 0, 0)
                setOnCheckedChangeListener { _, on -> checked[0] = on }
            })
            .setPositiveButton("删除") { _, _ ->
                ChatStore.deleteSession(this, session.id)
                // The workspace is removed only when the box is ticked. The checked array is
                // updated by the box's listener and read here, when 删除 is pressed.
                if (checked[0] && ws != null && ws.exists()) ws.deleteRecursively()
                // Rebuilds the history page so the deleted session disappears.
                Toast.makeText(this, "已删除", Toast.LENGTH_SHORT).show()
                current = Page.HOME
                showPage(Page.HISTORY)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Blank or whitespace-only titles are ignored; the dialog still closes and the title stays as
     * it was.
     */
    private fun showRenameDialog(session: ChatStore.Session) {
        val editView = android.widget.EditText(this).apply {
            setText(session.title)
            // Puts the cursor after the current title.
            setSelection(text.length)
            setPadding(dp(20), dp(14), dp(20), dp(14))
        }
        AlertDialog.Builder(this)
            .setTitle("修改标题")
            .setView(editView)
            .setPositiveButton("保存") { _, _ ->
                val newTitle = editView.text.toString().trim()
                if (newTitle.isNotEmpty()) {
                    ChatStore.renameSession(this, session.id, newTitle)
                    current = Page.HOME
                    showPage(Page.HISTORY)
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Exports only when the workspace exists and has entries. A null listing also counts as empty,
     * because `null != false` is true.
     */
    private fun exportWorkspace(session: ChatStore.Session) {
        val src = ChatStore.workspaceDir(this, session.id)
        if (src == null || !src.exists() || src.listFiles()?.isEmpty() != false) {
            Toast.makeText(this, "工作区为空，没有可导出的内容", Toast.LENGTH_SHORT).show()
            return
        }
        val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // Avoids overwriting: if "Demo" exists in Download, it tries "Demo(1)", then "Demo(2)",
        // and so on.
        var dest = File(downloadDir, sanitizeFileName(session.title))
        var counter = 1
        while (dest.exists()) {
            dest = File(downloadDir, "${sanitizeFileName(session.title)}($counter)")
            counter++
        }
        // The copy runs off the main thread and the result is shown on the UI thread.
        // copyRecursively throws on errors by default, which makes ok false.
        Thread {
            val ok = runCatching { src.copyRecursively(dest) }.isSuccess
            runOnUiThread {
                if (ok) {
                    AlertDialog.Builder(this)
                        .setTitle("导出成功")
                        .setMessage("工作区已复制到：\n${dest.absolutePath}")
                        .setPositiveButton("好", null)
                        .show()
                } else {
                    Toast.makeText(this, "导出失败", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Replaces each of \ / : * ? " < > | with _, keeps the first 60 characters, and uses a default
     * name if the result is blank; e.g. "a/b:c" becomes "a_b_c" and "   " becomes 未命名会话.
     */
    private fun sanitizeFileName(name: String) =
        name.replace(Regex("[\\\\/:*?\"<>|]"), "_").take(60).ifBlank { "未命名会话" }

    /**
     * Request code passed with the runtime storage permission request in openStorageSettings.
     */
    private val REQUEST_CODE_STORAGE = 1001
    private fun openApiConfig() { startActivity(Intent(this, ApiConfigActivity::class.java)) }
    /**
     * Opens the login screen when no user is logged in, otherwise the profile screen.
     */
    private fun onAvatarClicked() {
        if (!com.selrinex.newapp.data.UserStore.isLoggedIn(this)) {
            startActivity(Intent(this, AuthActivity::class.java))
        } else {
            startActivity(Intent(this, ProfileActivity::class.java))
        }
    }

    private fun settingsPage() = pageRoot("API 与模型", "配置连接、获取模型并让 Agent 开始工作") {
        addAction(it, "打开 API 配置", "编辑 Base URL、Key 和模型列表") { openApiConfig() }
        // Reruns the same check as at startup and updates the status card views.
        addAction(it, "连接状态", "启动时自动发送检测消息") { runAiHealthCheck() }
        addAction(it, "应用市场", "浏览、下载 AI 构建的应用，或发布你的作品") {
            startActivity(Intent(this, MarketActivity::class.java))
        }
        addAction(it, "平台公告", "全站公告，无需登录即可查看") {
            startActivity(Intent(this, AnnouncementActivity::class.java))
        }
        addAction(it, "下载环境（编译工具链）", "粘贴网盘分享链接，下载并部署编译链到沙箱") {
            openDownloadEnvironment()
        }
    }

    private fun openDownloadEnvironment() {
        startActivity(Intent(this, DownloadEnvironmentActivity::class.java))
    }

    /**
     * Same row as addAction; used here for the empty-workspace placeholder.
     */
    private fun addFile(root: LinearLayout, title: String, subtitle: String) = addAction(root, title, subtitle)
    /**
     * Sets the status views to "checking" and pulses the card first, so a result always replaces
     * visible feedback.
     */
    private fun runAiHealthCheck() {
        binding.aiStatusText.text = "检测中"; binding.aiStatusDetail.text = "正在连接模型"
        binding.aiStatusDot.setImageResource(R.drawable.ic_status_checking)
        binding.aiStatusCard.animate().scaleX(1.02f).scaleY(1.02f).setDuration(260).withEndAction { binding.aiStatusCard.animate().scaleX(1f).scaleY(1f).setDuration(260).start() }.start()
        // The triple is used as base URL, key and model, as the request below shows. If any is
        // blank, no request is made and "未配置" appears after 900 ms.
        val api = ChatStore.api(this)
        if (api.first.isBlank() || api.second.isBlank() || api.third.isBlank()) {
            binding.aiStatusText.postDelayed({ binding.aiStatusText.text = "未配置"; binding.aiStatusDetail.text = "请先配置 API 与模型"; binding.aiStatusDot.setImageResource(R.drawable.ic_status_failed) }, 900); return
        }
        Thread {
            // null 表示请求异常（超时或网络错误）
            val ok = runCatching {
                // Trailing slashes are trimmed before the path is added, so "…/v1/" becomes
                // "…/v1/chat/completions". The request uses an 8 s connect timeout and a 12 s read
                // timeout.
                val conn = (URL(api.first.trimEnd('/') + "/chat/completions").openConnection() as HttpURLConnection).apply { requestMethod = "POST"; doOutput = true; connectTimeout = 8000; readTimeout = 12000; setRequestProperty("Authorization", "Bearer ${api.second}"); setRequestProperty("Content-Type", "application/json") }
                // Sends a minimal body: one user message "ping" with max_tokens 1.
                conn.outputStream.use { it.write(JSONObject().put("model", api.third).put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", "ping"))).put("max_tokens", 1).toString().toByteArray()) }
                // A 2xx code gives true and any other code gives false. Any exception, such as a
                // timeout, unknown host or malformed URL, makes the result null, which the UI
                // shows as 检测超时.
                conn.responseCode.also { conn.disconnect() } in 200..299
            }.getOrNull()
            runOnUiThread {
                if (ok == null) {
                    binding.aiStatusText.text = "检测超时"; binding.aiStatusDetail.text = "请检查网络连接"; binding.aiStatusDot.setImageResource(R.drawable.ic_status_failed)
                } else {
                    binding.aiStatusText.text = if (ok) "AI 状态正常" else "检测失败"; binding.aiStatusDetail.text = if (ok) "模型连接可用" else "请检查配置或网络"; binding.aiStatusDot.setImageResource(if (ok) R.drawable.ic_status_ok else R.drawable.ic_status_failed)
                }
            }
        }.start()
    }
    /**
     * Opens the latest session, or, when there are none, switches to the history page through the
     * nav button's click.
     */
    private fun openLatest() { ChatStore.all(this).lastOrNull()?.let { startActivity(Intent(this, ChatActivity::class.java).putExtra("session_id", it.id)) } ?: binding.navHistory.performClick() }
    /**
     * Fades the view in from alpha 0 while sliding it up 18 px to its place over 380 ms.
     */
    private fun animate(view: View) { view.alpha = 0f; view.translationY = 18f; android.animation.AnimatorSet().apply { playTogether(android.animation.ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f), android.animation.ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 18f, 0f)); duration = 380; start() } }
}
