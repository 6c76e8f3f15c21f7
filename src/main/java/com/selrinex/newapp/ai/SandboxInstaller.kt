/*
 * Installs and maintains a Linux userland under the app's private files directory, then runs
 * commands inside it. ensureInstalled copies the bundled init script, downloads and unpacks a
 * distribution rootfs when the health check fails, and then provisions python3 either from a
 * prebuilt bundle or through apt run inside the sandbox. Every download goes through downloadFile.
 * Both tar extractors parse 512-byte headers by hand: GNU and PAX extension headers rename the
 * next entry, and two path checks keep writes inside the destination. runInSandbox starts the init
 * script with the sandbox, rootfs, native-library and project directories, and a Progress callback
 * receives the status text and percentages.
 */
package com.selrinex.newapp.ai

import android.content.Context
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream

/**
 * Termux 风格沙箱：APK 内打包 PRoot + 脚本；首次使用时下载发行版 rootfs。
 */
object SandboxInstaller {
    // Ubuntu base：清华镜像与官方源
    private const val UBUNTU_ARM64 =
        "https://mirrors.tuna.tsinghua.edu.cn/ubuntu-cdimage/ubuntu-base/releases/24.04/release/ubuntu-base-24.04.4-base-arm64.tar.gz"
    /**
     * Third and last entry in DISTRO_SOURCES, tried only after the two sources before it fail.
     */
    private const val UBUNTU_ARM64_BACKUP =
        "https://cdimage.ubuntu.com/ubuntu-base/releases/24.04/release/ubuntu-base-24.04.4-base-arm64.tar.gz"
    // Debian slim rootfs（经 gh-proxy）
    private const val DEBIAN_SLIM_PROXY =
        "https://gh-proxy.com/https://raw.githubusercontent.com/debuerreotype/docker-debian-artifacts/dist-arm64v8/stable/slim/oci/blobs/rootfs.tar.gz"
    // python-build-standalone arm64 包（经 gh-proxy）
    private const val PYTHON_BUNDLE =
        "https://gh-proxy.com/https://github.com/astral-sh/python-build-standalone/releases/download/20260901/cpython-3.12.14+20260901-aarch64-unknown-linux-gnu-install_only_stripped.tar.gz"
    // apt 回退时写入的清华 Debian 源
    private const val DEBIAN_CN_SOURCES =
        "\nTypes: deb\nURIs: http://mirrors.tuna.tsinghua.edu.cn/debian\nSuites: stable stable-updates\nComponents: main\nSigned-By: /usr/share/keyrings/debian-archive-keyring.pgp\n\nTypes: deb\nURIs: http://mirrors.tuna.tsinghua.edu.cn/debian-security\nSuites: stable-security\nComponents: main\nSigned-By: /usr/share/keyrings/debian-archive-keyring.pgp\n"

    // 按顺序尝试：Debian slim（gh-proxy）→ 清华镜像 Ubuntu → 官方 Ubuntu
    private val DISTRO_SOURCES = listOf(DEBIAN_SLIM_PROXY, UBUNTU_ARM64, UBUNTU_ARM64_BACKUP)

    /**
     * READY means isHealthy passed. REPAIR_NEEDED means the native library exists and the rootfs
     * holds something but is unhealthy. NEEDS_DOWNLOAD covers everything else.
     */
    enum class SandboxStatus { READY, NEEDS_DOWNLOAD, REPAIR_NEEDED }

    /**
     * Root of all sandbox state: the rootfs, the init script and the temporary archives all live
     * beneath it.
     */
    fun sandboxDir(context: Context): File = File(context.filesDir, "sandbox")
    /** proot 等原生库所在目录。 */
    fun nativeDir(context: Context): File = File(context.applicationInfo.nativeLibraryDir)
    fun rootfsDir(context: Context): File = File(sandboxDir(context), "rootfs")
    fun initScript(context: Context): File = File(sandboxDir(context), "init-sandbox.sh")
    /**
     * getExternalFilesDir returns null when shared storage is unavailable, so the path falls back
     * to a folder in internal storage.
     */
    fun externalDir(context: Context): File = context.getExternalFilesDir(null) ?: File(context.filesDir, "external")
    /**
     * runInSandbox passes this directory by default as the project argument; its doc says it is
     * bound to /workspace.
     */
    fun projectDir(context: Context): File = File(context.getExternalFilesDir(null) ?: context.filesDir, "workspaces/current")

    /**
     * The .installed-v2 marker is written only after a complete extraction in ensureRootfs, so an
     * interrupted install is never reported healthy even when many files exist.
     */
    fun isHealthy(context: Context): Boolean {
        val rootfs = rootfsDir(context)
        if (!File(rootfs, ".installed-v2").isFile) return false
        if (!File(nativeDir(context), "libproot-xed.so").isFile) return false
        // rootfs must contain dpkg and apt-get
        if (!File(rootfs, "usr/bin/dpkg").isFile || !File(rootfs, "usr/bin/apt-get").isFile) return false
        // at least ONE shell must be executable (dash, bash, or busybox)
        return probeExecutable(File(rootfs, "usr/bin/dash")) ||
            probeExecutable(File(rootfs, "usr/bin/bash")) ||
            probeExecutable(File(rootfs, "bin/busybox"))
    }

    /**
     * Any exception, for example a security exception from the file check, counts as not
     * executable instead of failing the health check.
     */
    private fun probeExecutable(file: File): Boolean {
        return try {
            file.isFile && file.canExecute()
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Checks run in order, so a healthy install is READY even though it would also meet the
     * REPAIR_NEEDED condition.
     */
    fun status(context: Context): SandboxStatus = when {
        isHealthy(context) -> SandboxStatus.READY
        // list() returns null for an unreadable directory, and the == true comparison treats that
        // the same as an empty one.
        File(nativeDir(context), "libproot-xed.so").isFile && rootfsDir(context).run {
            isDirectory && (list()?.isNotEmpty() == true)
        } -> SandboxStatus.REPAIR_NEEDED
        else -> SandboxStatus.NEEDS_DOWNLOAD
    }

    /**
     * Synchronized on the SandboxInstaller object, so overlapping calls run one after another and
     * never extract into the same rootfs at once.
     */
    @Synchronized
    fun ensureInstalled(context: Context, progress: Progress? = null) {
        progress?.onMessage("准备环境目录")
        val base = sandboxDir(context)
        base.mkdirs()
        rootfsDir(context).mkdirs()
        // copyAsset keeps any existing non-empty script, so this copy only happens on the first
        // install or after the script was removed or emptied.
        copyAsset(context, "sandbox/init-sandbox.sh", initScript(context), executable = true)
        // The rootfs must come first, because python is installed into it and the apt fallback
        // runs inside it.
        ensureRootfs(context, base, progress)
        // Provision a usable python3 automatically.
        ensurePythonRuntime(context, progress)
    }

    /**
     * 安装可运行 python3。直链下载 python-build-standalone arm64 包解压到 /usr/local/python3，
     * 并在 /usr/bin 建软链。直链不通就回退到沙箱内 apt 装系统 python3。
     * 失败不抛异常，只通过 progress 报告。
     */
    private fun ensurePythonRuntime(context: Context, progress: Progress?) {
        val rootfs = rootfsDir(context)
        if (File(rootfs, "usr/bin/python3").isFile) return          // 已有系统 python
        val localPy = File(rootfs, "usr/local/python3")
        // A bundle unpacked by an earlier run only needs its /usr/bin links recreated, with no
        // download.
        if (File(localPy, "python/bin/python3").isFile) {
            linkPythonIntoUsrBin(rootfs, localPy); return
        }

        // Holds one error text per failed route, joined into the final failure message.
        val msgs = mutableListOf<String>()

        // --- 首选：直链下载 arm64 python（不经 apt）---
        progress?.onMessage("下载 Python 运行时（约 29MB）")
        try {
            // The archive sits in the sandbox directory, outside the rootfs. FileOutputStream
            // truncates it, so leftovers from a failed attempt are overwritten.
            val archive = File(sandboxDir(context), "python-bundle.tar.gz")
            downloadFile(PYTHON_BUNDLE, archive, progress)
            progress?.onMessage("正在解压 Python 运行时")
            localPy.mkdirs()
            extractPythonBundle(archive, localPy, progress)
            archive.delete()
            if (File(localPy, "python/bin/python3").isFile) {
                // The second argument false grants execute to all users, not only the owner.
                File(localPy, "python/bin/python3").setExecutable(true, false)
                linkPythonIntoUsrBin(rootfs, localPy)
                File(localPy, ".installed").writeText("python3 direct install")
                progress?.onMessage("Python 运行时就绪")
                return
            }
            // Throwing here sends a bundle with an unexpected layout through the same catch as a
            // network error, so the apt route is tried next.
            throw IllegalStateException("解压布局异常：未找到 python/bin/python3")
        } catch (e: Throwable) {
            msgs += "直链: ${e.message}"
        }

        // --- 回退：沙箱内 apt 装系统 python3 ---
        progress?.onMessage("直链安装失败，改用 apt…")
        try {
            val sources = File(rootfs, "etc/apt/sources.list.d/debian.sources")
            // The source list is replaced only when that file already exists; a rootfs without it
            // keeps its own sources.
            if (sources.isFile) sources.writeText(DEBIAN_CN_SOURCES.trim() + "\n")
            // Uses the default project directory, because the command needs only the rootfs.
            val (code, out) = runInSandbox(
                context,
                "export DEBIAN_FRONTEND=noninteractive; apt-get update -qq && apt-get install -y --no-install-recommends python3",
            )
            // Both conditions are required: a zero exit code that leaves no python3 binary still
            // counts as failure.
            if (code == 0 && File(rootfs, "usr/bin/python3").isFile) {
                progress?.onMessage("Python 运行时就绪（apt）")
                return
            }
            // Keeps the last 300 characters of output and strips ANSI colour escape sequences (ESC
            // [ digits and semicolons, then m) so the message stays readable.
            throw IllegalStateException("apt exit=${code}: ${out.takeLast(300).replace(Regex("\u001B\\[[0-9;]*m"), "").trim()}")
        } catch (e: Throwable) {
            msgs += "apt: ${e.message}"
        }

        // This method never throws. A python failure is only reported, and ensureInstalled still
        // returns normally.
        progress?.onMessage("Python 安装失败。${msgs.joinToString("；")}（可稍后在沙箱内手动重试）")
    }

    /** 在 rootfs 的 /usr/bin 下为 python3、python3.12、pip3 建指向 /usr/local/python3/python/bin 的软链。 */
    private fun linkPythonIntoUsrBin(rootfs: File, localPy: File) {
        // Link targets are absolute paths meant to resolve inside the sandbox, not against the
        // host rootfs directory. Any error is swallowed.
        try {
            val usrBin = File(rootfs, "usr/bin")
            usrBin.mkdirs()
            // The try wraps the whole loop, so an exception on one name leaves the remaining names
            // unlinked. Names that already exist are skipped.
            for (name in listOf("python3", "python3.12", "pip3")) {
                val link = File(usrBin, name)
                if (!link.exists()) java.nio.file.Files.createSymbolicLink(link.toPath(), java.nio.file.Path.of("/usr/local/python3/python/bin/$name"))
            }
        } catch (_: Throwable) {
        }
    }

    /** 执行一条 sh -c 命令，返回 (exitCode, 输出)。安装期与对话终端共用，project 绑定为 /workspace。 */
    fun runInSandbox(context: Context, command: String, project: File = projectDir(context)): Pair<Int, String> {
        // Argument order is the init script, the sandbox, rootfs, native and project directories,
        // then sh -c with the command. Stderr is merged into stdout, and the working directory is
        // the sandbox.
        val process = ProcessBuilder(
            listOf(
                "/system/bin/sh",
                initScript(context).absolutePath,
                sandboxDir(context).absolutePath,
                rootfsDir(context).absolutePath,
                nativeDir(context).absolutePath,
                project.absolutePath,
                "sh", "-c", command,
            ),
        ).directory(sandboxDir(context)).redirectErrorStream(true).start()
        val sb = StringBuilder()
        // Output is drained on a separate thread so a full pipe cannot stall the child process
        // while waitFor blocks.
        val t = Thread { try { process.inputStream.bufferedReader().useLines { lines -> lines.forEach { l -> sb.appendLine(l) } } } catch (_: Exception) {} }
        t.start()
        val code = process.waitFor()
        // Waits at most one second for the reader after the process exits; the returned text is
        // whatever was collected by then.
        t.join(1000)
        return code to sb.toString()
    }

    /** 下载编译工具链 .tar.gz（条目相对 rootfs，如 usr/local/jre17/…、opt/toolchain-pack/compiler/…）并解压进 rootfs。 */
    fun deployToolchain(context: Context, url: String, progress: Progress? = null) {
        // The finally block deletes this fixed-name archive whether deployment succeeds or throws.
        val archive = File(sandboxDir(context), "toolchain.tar.gz")
        try {
            progress?.onMessage("正在下载编译工具链")
            downloadFile(url, archive, progress)
            progress?.onMessage("正在解压到沙箱")
            // Entry paths are relative to the rootfs, so the toolchain lands directly at its
            // intended location inside the sandbox.
            extractTarGz(archive, rootfsDir(context), progress)
            progress?.onMessage("部署完成")
        } finally {
            archive.delete()
        }
    }

    /**
     * Reinstalls the rootfs from scratch whenever isHealthy fails; a healthy install returns at
     * once after reporting 100.
     */
    private fun ensureRootfs(context: Context, base: File, progress: Progress?) {
        val rootfs = rootfsDir(context)
        if (isHealthy(context)) {
            progress?.onProgress(100)
            progress?.onMessage("沙箱已就绪")
            return
        }
        progress?.onMessage("沙箱缺失或损坏，正在安装系统镜像")
        // Wipes the whole existing rootfs, including any python or toolchain installed into it, so
        // extraction starts clean.
        rootfs.deleteRecursively()
        rootfs.mkdirs()
        // One fixed archive name is used whichever distribution source succeeds.
        val archive = File(base, "ubuntu-base-arm64.tar.gz")
        archive.delete()
        downloadWithFallback(context, archive, progress)
        progress?.onMessage("正在解压系统镜像")
        progress?.onProgress(8)
        extractTarGz(archive, rootfs, progress)
        archive.delete()
        // The marker is written last, so it exists only after download and extraction both
        // finished without throwing.
        File(rootfs, ".installed-v2").writeText("rootfs installed v2")
        progress?.onProgress(100)
        progress?.onMessage("环境就绪")
    }

    /**
     * Tries each source in DISTRO_SOURCES in order and returns on the first one that yields a
     * large enough file. If all fail, it throws with the last error seen.
     */
    private fun downloadWithFallback(context: Context, target: File, progress: Progress?) {
        var lastError: Exception? = null
        for (source in DISTRO_SOURCES) {
            try {
                progress?.onMessage("正在下载 Ubuntu 24.04 (arm64)")
                downloadFile(source, target, progress)
                // Anything of 10,000,000 bytes or less is rejected; for example, a 5 KB error page
                // served with status 200 moves on to the next source.
                if (target.isFile && target.length() > 10_000_000) return
                lastError = IllegalStateException("unexpected small download")
            } catch (e: Exception) {
                lastError = e
                target.delete()
            }
        }
        throw IllegalStateException("failed to download Ubuntu rootfs: ${lastError?.message}")
    }

    /**
     * Streams one URL into target. Only 2xx responses are accepted, redirects are followed, and
     * the percentage runs from 8 to 98 when the length is known.
     */
    private fun downloadFile(urlString: String, target: File, progress: Progress?) {
        target.parentFile?.mkdirs()
        val connection = (URL(urlString).openConnection() as HttpURLConnection).apply {
            connectTimeout = 25_000
            readTimeout = 120_000
            setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)")
            instanceFollowRedirects = true
        }
        // The connect and status check sit inside try so the connection is closed before the error
        // is rethrown.
        val (total, stream) = try {
            connection.connect()
            val code = connection.responseCode
            if (code !in 200..299) throw IllegalStateException("HTTP $code for $urlString")
            // contentLengthLong is -1 when the server sends no length, which disables the
            // percentage callbacks below.
            connection.contentLengthLong to connection.inputStream
        } catch (e: Throwable) {
            connection.disconnect()
            throw e
        }
        try {
            stream.use { input ->
                // 百分比（8..98）变化时才回调
                BufferedOutputStream(FileOutputStream(target)).use { output ->
                    val buffer = ByteArray(65536)
                    var read: Int
                    var done = 0L
                    var lastPct = -1
                    while (input.read(buffer).also { read = it } != -1) {
                        output.write(buffer, 0, read)
                        done += read
                        if (total > 0) {
                            // Multiplying before dividing keeps precision in Long arithmetic. For
                            // example, 50 MB done of 100 MB gives 8 + 45 = 53.
                            val pct = (8 + 90 * done / total).toInt().coerceIn(8, 98)
                            if (pct != lastPct) { lastPct = pct; progress?.onProgress(pct) }
                        }
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Copies a bundled asset to target once and makes it world-readable; executable files also get
     * world execute and write plus a shell chmod 755.
     */
    private fun copyAsset(context: Context, assetPath: String, target: File, executable: Boolean) {
        // An existing non-empty target is left untouched, even if the asset has changed.
        if (target.exists() && target.length() > 0L) return
        target.parentFile?.mkdirs()
        context.assets.open(assetPath).use { input ->
            FileOutputStream(target).use { output -> input.copyTo(output) }
        }
        target.setReadable(true, false)
        if (executable) {
            target.setExecutable(true, false)
            target.setWritable(true, false)
            try {
                // The path is single-quoted for the shell. The wait is capped at five seconds and
                // any failure is ignored, since the Java setters already ran.
                val chmod = ProcessBuilder("/system/bin/sh", "-c", "chmod 755 '${target.absolutePath}'")
                    .redirectErrorStream(true).start()
                chmod.waitFor(5, TimeUnit.SECONDS)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Hand-written tar reader. Fields are read at these offsets: name 0 (100 bytes), mode 100,
     * size 124, type 156, link 157, prefix 345. Progress maps uncompressed bytes written against
     * the compressed archive length onto 98 to 100, clamped at 100.
     */
    private fun extractTarGz(archive: File, destination: File, progress: Progress?) {
        val total = archive.length()
        var done = 0L
        var lastPct = -1
        // GNU 长名（'L'/'K'）与 PAX（'x'）扩展头给下一个条目改名
        var longName: String? = null
        var longLink: String? = null
        archive.inputStream().buffered().use { fileStream ->
            GZIPInputStream(fileStream).use { input ->
                val header = ByteArray(512)
                while (true) {
                    readFully(input, header) ?: break
                    // Two all-zero 512-byte blocks mark the end of a tar archive; stopping at the
                    // first is enough.
                    if (header.all { it == 0.toByte() }) break
                    val name = header.copyOfRange(0, 100).decodeToString().trimEnd('\u0000')
                    val prefix = header.copyOfRange(345, 500).decodeToString().trimEnd('\u0000')
                    // A pending long name replaces both the name and the prefix fields.
                    val fullName = longName ?: if (prefix.isBlank()) name else "$prefix/$name"
                    val size = parseOctal(header, 124, 12)
                    val mode = parseOctal(header, 100, 8)
                    val type = header[156].toInt().toChar()
                    val linkName = longLink ?: header.copyOfRange(157, 257).decodeToString().trimEnd('\u0000')
                    if (type == 'L' || type == 'K' || type == 'x') {
                        // The extension payload is read as data, then the stream is padded up to
                        // the next 512-byte boundary.
                        val data = ByteArray(size.toInt()).also { readFully(input, it) }.decodeToString().trimEnd('\u0000')
                        // Padding example: size 700 gives 700 % 512 = 188, then 512 − 188 = 324
                        // bytes. Size 1024 gives 512 % 512 = 0.
                        skipExactly(input, (512 - size % 512) % 512)
                        when (type) {
                            'L' -> longName = data
                            'K' -> longLink = data
                            // PAX 记录格式："<长度> <key>=<value>"
                            else -> data.lines().map { it.substringAfter(' ') }.forEach {
                                if (it.startsWith("path=")) longName = it.removePrefix("path=")
                                if (it.startsWith("linkpath=")) longLink = it.removePrefix("linkpath=")
                            }
                        }
                        continue
                    }
                    // Clearing these after use means an extension header affects only the one
                    // entry that follows it.
                    longName = null
                    longLink = null
                    // normalize folds away segments such as ../, so an entry that climbs out of
                    // destination fails the lexical prefix check.
                    val outFile = File(destination, fullName).normalize()
                    if (!outFile.path.startsWith(destination.path + File.separator) && outFile.path != destination.path) {
                        throw IllegalArgumentException("invalid archive path")
                    }
                    // The lexical check cannot see symlinks created earlier in the archive, so
                    // checkInside also resolves the parent's real path.
                    checkInside(destination, outFile)
                    when (type) {
                        '5' -> outFile.mkdirs()
                        '2' -> {
                            outFile.parentFile?.mkdirs()
                            try {
                                if (outFile.exists()) outFile.delete()
                                // The link target is stored exactly as recorded, so absolute
                                // targets point into the sandbox's view of the filesystem.
                                java.nio.file.Files.createSymbolicLink(outFile.toPath(), java.nio.file.Paths.get(linkName))
                            } catch (_: Exception) {
                                // symlink 创建失败时忽略
                            }
                        }
                        '0', Char(0) -> {
                            outFile.parentFile?.mkdirs()
                            FileOutputStream(outFile).use { output ->
                                done += copyExactly(input, output, size)
                            }
                            outFile.setReadable(true, false)
                            // 64 is octal 0100, the owner execute bit. When it is set, the file
                            // becomes executable for everyone.
                            if (mode and 64L != 0L) {
                                outFile.setExecutable(true, false)
                            }
                        }
                        '1' -> copyHardLink(destination, linkName, outFile)
                        else -> skipExactly(input, size)
                    }
                    // Directories and links have size 0, so they need no padding here.
                    skipExactly(input, (512 - size % 512) % 512)
                    if (total > 0) {
                        // For example, done equal to half of total gives 98 + 1 = 99.
                        val pct = (98 + (2 * done / total)).toInt().coerceIn(98, 100)
                        if (pct != lastPct) {
                            lastPct = pct
                            progress?.onProgress(pct)
                        }
                    }
                }
            }
        }
    }

    /**
     * 解压 Python 运行时 tarball（python-build-standalone）。
     * 处理 GNU long-name（'L'/'K'）与 PAX（'x'/'g'）扩展头；跳过 python/share/terminfo 与 python/share/man。
     */
    private fun extractPythonBundle(archive: File, destination: File, progress: Progress?) {
        // Like extractTarGz, but it also honours the PAX size key and consumes global 'g' headers.
        // It skips man and terminfo data, copies a file when a symlink cannot be created, and
        // wraps write errors with the entry name. Progress is checked only every 200 entries.
        val total = archive.length()
        var fileCount = 0
        var done = 0L
        var lastPct = -1
        // GNU ('L'/'K') 与 PAX ('x') 的扩展头作用于下一个条目（path/linkpath/size）
        var pendingPath: String? = null
        var pendingLinkPath: String? = null
        var pendingSize: Long? = null
        archive.inputStream().buffered().use { fileStream ->
            GZIPInputStream(fileStream).use { input ->
                val header = ByteArray(512)
                while (true) {
                    readFully(input, header) ?: break
                    // 遇到全零块即视为归档结尾
                    if (header.all { it == 0.toByte() }) break
                    val type = header[156].toInt().toChar()
                    // A 'g' payload is read and padded past but matches no branch below, so global
                    // settings are discarded.
                    if (type == 'K' || type == 'L' || type == 'x' || type == 'g') {
                        val extSize = parseOctal(header, 124, 12)
                        val data = ByteArray(extSize.toInt())
                        readFully(input, data)
                        skipExactly(input, (512L - extSize % 512L) % 512L)
                        when (type) {
                            'K', 'L' -> pendingPath = String(data, Charsets.UTF_8).trimEnd('\u0000')
                            'x' -> for (line in String(data, Charsets.UTF_8).split("\n", "\u0000")) {
                                val l = line.trim('\u0000')
                                if (l.isBlank()) continue
                                val sp = l.indexOf(' ')
                                // Lines without a length prefix before a space are ignored.
                                if (sp <= 0) continue
                                // PAX 记录格式："<长度> <key>=<value>"
                                val record = l.substring(sp + 1)
                                val eq = record.indexOf('=')
                                if (eq <= 0) continue
                                val value = record.substring(eq + 1).replace("\u0000", "").trim()
                                when (record.substring(0, eq)) {
                                    "path" -> pendingPath = value
                                    "size" -> pendingSize = value.toLongOrNull()
                                    "linkpath" -> pendingLinkPath = value
                                }
                            }
                        }
                        continue
                    }
                    // 基础头：固定偏移字段 + 八进制 size；名字带 prefix，可被扩展头覆盖
                    val baseName = tarString(header, 0, 100)
                    val prefix = tarString(header, 345, 155)
                    val fullName = pendingPath ?: if (prefix.isBlank()) baseName else "$prefix/$baseName"
                    val size = pendingSize ?: parseOctal(header, 124, 12)
                    val mode = parseOctal(header, 100, 8)
                    val linkTarget = pendingLinkPath ?: tarString(header, 157, 100)
                    // Pending values are cleared before any continue below, so they never leak
                    // into a later entry.
                    pendingPath = null; pendingSize = null; pendingLinkPath = null

                    // Skipped entries bypass the padding skip at the end of the loop, so both data
                    // and padding are consumed here. Directories carry no data.
                    if (fullName.startsWith("python/share/terminfo") || fullName.startsWith("python/share/man")) {
                        if (type != '5') {
                            skipExactly(input, size)
                            skipExactly(input, (512L - size % 512L) % 512L)
                        }
                        continue
                    }
                    val outFile = File(destination, fullName).normalize()
                    if (!outFile.path.startsWith(destination.path + File.separator) && outFile.path != destination.path) {
                        throw IllegalArgumentException("invalid archive path")
                    }
                    checkInside(destination, outFile)
                    when (type) {
                        '5' -> if (!outFile.isDirectory) outFile.mkdirs()   // 仅无则建
                        '2' -> {
                            val parent = outFile.parentFile
                            if (parent != null && !parent.isDirectory) parent.mkdirs()  // 补父目录
                            try { if (outFile.exists()) outFile.delete() } catch (_: Exception) {}
                            // On failure, the target is resolved against the link's parent folder
                            // and copied, but only if it is a regular file. Otherwise the whole
                            // extraction aborts with the entry name.
                            try { java.nio.file.Files.createSymbolicLink(outFile.toPath(), java.nio.file.Paths.get(linkTarget)) } catch (e: Exception) {
                                // symlink 失败则复制目标文件替代
                                var symlinkDone = false
                                try {
                                    val target = File(outFile.parentFile, linkTarget)
                                    if (target.isFile) {
                                        target.copyTo(outFile, overwrite = true)
                                        symlinkDone = true
                                    }
                                } catch (_: Throwable) { }
                                if (!symlinkDone) throw IllegalStateException("symlink $fullName -> $linkTarget: ${e.message}")
                            }
                        }
                        '0', Char(0) -> {
                            val parent = outFile.parentFile
                            if (parent != null && !parent.isDirectory) {
                                if (!parent.mkdirs()) throw IllegalStateException("mkdir failed: ${parent.path}")
                            }
                            try {
                                FileOutputStream(outFile).use { output ->
                                    copyExactly(input, output, size)
                                }
                                // Counts uncompressed bytes, while total is the compressed size,
                                // so the percentage can reach the clamp at 100 early.
                                done += size
                            } catch (e: Exception) {
                                throw IllegalStateException("write $fullName: ${e.message}", e)
                            }
                            outFile.setReadable(true, false)
                            if (mode and 64L != 0L) outFile.setExecutable(true, false)
                        }
                        '1' -> copyHardLink(destination, linkTarget, outFile)
                        else -> skipExactly(input, size)
                    }
                    skipExactly(input, (512L - size % 512L) % 512L)
                    // Counts every entry that reaches this point, including directories and links,
                    // but not skipped man or terminfo entries.
                    fileCount++
                    // 每 200 个条目更新一次进度
                    if (total > 0 && fileCount % 200 == 0) {
                        val pct = (98 + 2 * done / total).toInt().coerceIn(98, 100)
                        if (pct != lastPct) { lastPct = pct; progress?.onProgress(pct) }
                    }
                }
            }
        }
    }

    /** 条目的父目录解析符号链接后仍须在解压目录内，否则写入会经链接落到目录外。 */
    private fun checkInside(destination: File, outFile: File) {
        // Rejects entries whose real parent folder lies outside destination. For example, if lib
        // was extracted as a symlink to an outside folder, an entry lib/x resolves out and is
        // refused.
        if (outFile.path == destination.path) return
        // The non-null assertion holds because an outFile other than destination lies under it
        // after the lexical check.
        val parent = outFile.parentFile!!.canonicalPath + File.separator
        if (!parent.startsWith(destination.canonicalPath + File.separator)) {
            throw IllegalArgumentException("invalid archive path")
        }
    }

    /** 硬链接条目：复制归档里已解出的目标文件（目标须在解压目录内）。 */
    private fun copyHardLink(destination: File, linkName: String, outFile: File) {
        // The link name is taken relative to the extraction root, as tar stores it, and
        // canonicalized so symlinks cannot lead outside.
        val source = File(destination, linkName).canonicalFile
        if (!source.path.startsWith(destination.canonicalPath + File.separator)) {
            throw IllegalArgumentException("invalid archive path")
        }
        // The link becomes an independent copy. The source must already have been extracted
        // earlier in the archive; otherwise copyTo throws.
        source.copyTo(outFile, overwrite = true)
        outFile.setReadable(true, false)
        // Execute permission follows the source file's state on disk, not the tar mode field.
        if (source.canExecute()) outFile.setExecutable(true, false)
    }

    /** 读固定偏移字符串字段（null 终止 / 全填充）。 */
    private fun tarString(bytes: ByteArray, start: Int, len: Int): String {
        // Stops at the first NUL or at the end of the field, so fully filled fields without a
        // terminator are still read correctly.
        var end = start
        val max = start + len
        while (end < max && bytes[end] != 0.toByte()) end++
        return String(bytes.copyOfRange(start, end), Charsets.UTF_8)
    }

    /**
     * Trims spaces and NULs and treats a blank field as 0. For example, "00000001750 " parses to
     * 1×512 + 7×64 + 5×8 = 1000.
     */
    private fun parseOctal(bytes: ByteArray, offset: Int, length: Int): Long {
        val raw = bytes.copyOfRange(offset, offset + length).decodeToString()
        val clean = raw.trim(' ', '\u0000').ifBlank { "0" }
        return clean.trim().toLong(8)
    }

    /**
     * Returns null only on end of stream exactly at the start of a block, which ends the archive
     * loop. A partial block throws instead.
     */
    private fun readFully(input: java.io.InputStream, buffer: ByteArray): ByteArray? {
        var offset = 0
        while (offset < buffer.size) {
            val read = input.read(buffer, offset, buffer.size - offset)
            if (read < 0) {
                return if (offset == 0) null else throw IllegalStateException("truncated tar")
            }
            offset += read
        }
        return buffer
    }

    /**
     * Reads at most 8192 bytes or the remaining count at a time, so it never consumes bytes of the
     * following header. On success, written equals size.
     */
    private fun copyExactly(input: java.io.InputStream, output: java.io.FileOutputStream, size: Long): Long {
        var remaining = size
        val buffer = ByteArray(8192)
        var written = 0L
        while (remaining > 0) {
            val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
            if (read < 0) throw IllegalStateException("truncated tar entry")
            output.write(buffer, 0, read)
            remaining -= read
            written += read
        }
        return written
    }

    /**
     * A size of zero or less does nothing. Each iteration either skips a positive count or reads
     * one byte, which also detects end of stream.
     */
    private fun skipExactly(input: java.io.InputStream, size: Long) {
        var remaining = size
        while (remaining > 0) {
            val skipped = input.skip(remaining)
            if (skipped <= 0) {
                // Gzip 流可能一次 skip 不够；退化为 read 丢弃
                val read = input.read()
                if (read < 0) throw IllegalStateException("truncated tar")
                remaining--
            } else {
                remaining -= skipped
            }
        }
    }

    /**
     * Receives installation status text and percentages. Downloads report 8 to 98 and extraction
     * reports 98 to 100; onProgress may repeat a value, but consecutive repeats within one loop
     * are suppressed.
     */
    interface Progress {
        fun onMessage(text: String)
        fun onProgress(percent: Int)
    }
}
