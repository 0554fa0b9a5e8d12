/*
 * Downloads an update APK on a single worker thread, checks it against values fixed in this class,
 * and hands it to the platform package installer as an Expo module. Callers must run download
 * before install: only a download that passes every check is kept in cachedApk, and install
 * rejects with not_verified without one. The busy flag stops download and install from
 * overlapping, and cancel works by setting the cancelled flag and disconnecting activeConnection.
 * Install results arrive later through a receiver that only accepts intents carrying this
 * instance's nonce, and they are forwarded as onInstallStatus events. Download progress goes out
 * as onProgress events.
 */
package unnamed

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Lädt ein Update-APK, prüft es gegen lokal festgelegte Werte und installiert es:
 *
 *  - der Host ist fest eingebaut und wird nicht aus latest.json übernommen;
 *  - das Signierzertifikat wird mit dem eingebetteten SHA-256-Wert verglichen;
 *  - sha256 und size müssen zu den geladenen Bytes passen, Paketname,
 *    Versionscode und Signatur zu den Paketinfos des APKs;
 *  - installiert wird ausschließlich über PackageInstaller.Session.
 */
class GhostUpdateModule : Module() {
  /**
   * With one thread, downloads run one after another and off the calling thread. OnDestroy shuts
   * it down.
   */
  private val worker = Executors.newSingleThreadExecutor()
  /**
   * Set by cancel and checked by the download loop before each read. Each download resets it at
   * the start.
   */
  private val cancelled = AtomicBoolean(false)
  /**
   * Only one download or install may run at a time. Every path that takes the flag sets it back to
   * false when it is done.
   */
  private val busy = AtomicBoolean(false)

  /**
   * Holds the connection of the running download, so cancel can disconnect it from another thread
   * and break a blocked read.
   */
  @Volatile private var activeConnection: HttpURLConnection? = null
  /**
   * Set only after downloadApk passes all checks. Failed downloads, cleanup and clearCache set it
   * back to null, and install reads it.
   */
  @Volatile private var cachedApk: ApkDownload? = null
  /**
   * Created and registered on the first install, then reused for later installs.
   */
  private var installReceiver: InstallStatusReceiver? = null
  /**
   * Made once per module instance from 16 random bytes, written as 32 lowercase hex characters. It
   * goes into the install status intent, and the receiver ignores broadcasts that carry a
   * different value.
   */
  private val nonce: String = SecureRandom().let { random ->
    ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
  }

  override fun definition() = ModuleDefinition {
    Name("GhostUpdate")

    // shutdownNow interrupts a running download on the worker thread; the install status receiver
    // is unregistered, so that the application context no longer holds this module.
    OnDestroy {
      worker.shutdownNow()
      installReceiver?.let { getContext()?.unregisterReceiver(it) }
      installReceiver = null
    }

    Events("onProgress", "onInstallStatus")

    // Versionscode und -name der installierten App
    AsyncFunction("installed") {
      // Returns null to JavaScript when no React context is attached.
      val context = getContext() ?: return@AsyncFunction null
      val info = try {
        @Suppress("DEPRECATION")
        context.packageManager.getPackageInfo(context.packageName, 0)
      } catch (failure: PackageManager.NameNotFoundException) {
        null
      } ?: return@AsyncFunction null
      // From API 28 on, the long version code is read. Older releases only offer the int field.
      // The value is sent as a Double because JavaScript numbers are doubles.
      val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        info.longVersionCode
      } else {
        @Suppress("DEPRECATION")
        info.versionCode.toLong()
      }
      mapOf("versionCode" to versionCode.toDouble(), "versionName" to (info.versionName ?: ""))
    }

    // SHA-256 des erwarteten Signierzertifikats der APKs.
    AsyncFunction("pinnedCert") { PINNED_CERT_SHA256 }

    // Darf diese App andere Apps installieren?
    AsyncFunction("canInstall") { getContext()?.let { canInstallPackages(it) } ?: false }

    // Öffnet die Einstellung "Unbekannte Apps installieren" für diese App;
    // der Activity-Start läuft auf dem Hauptthread.
    AsyncFunction("openInstallSettings") {
      val context = getContext() ?: return@AsyncFunction false
      // The per-app unknown-sources screen only exists from API 26 on. Older releases fall back to
      // this app's details page.
      val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
      } else {
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
      }.apply {
        data = Uri.parse("package:${context.packageName}")
        // This flag is required because the activity is started from the application context, not
        // from an activity.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      context.startActivity(intent)
      true
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("download") { url: String, size: Double, sha256: String,
                                certSha256: String?, promise: Promise ->
      if (!busy.compareAndSet(false, true)) {
        promise.reject("busy", "a download is already running", null)
        return@AsyncFunction
      }
      // Reset here so a cancel left over from an earlier download does not stop this one.
      cancelled.set(false)
      val context = getContext()
      if (context == null) {
        // Released here because the worker never runs, so its finally block would not release it.
        busy.set(false)
        promise.reject("unavailable", "no context", null)
        return@AsyncFunction
      }

      // The call returns at once. The promise is resolved or rejected later on the worker thread.
      worker.execute {
        try {
          // size arrives from JavaScript as a Double. toLong drops any fraction, so 1048576.0
          // becomes 1048576.
          val apk = downloadApk(context, url, size.toLong(), sha256, certSha256)
          cachedApk = apk
          promise.resolve(
            mapOf("versionCode" to apk.versionCode.toDouble(), "versionName" to apk.versionName)
          )
        } catch (failure: UpdateException) {
          // A failed download drops any earlier verified APK, so install cannot pick up an older
          // file.
          cachedApk = null
          promise.reject(failure.code, failure.message, null)
        } catch (failure: IOException) {
          cachedApk = null
          promise.reject("io", failure.message ?: "io error", null)
        } finally {
          // Cleared so that a later cancel does not touch a connection that has already finished.
          activeConnection = null
          busy.set(false)
        }
      }
    }

    AsyncFunction("cancel") {
      // The flag alone only stops the loop before its next read. Disconnecting also breaks a read
      // that is blocked on the network, and downloadApk then reports that IOException as
      // cancelled.
      cancelled.set(true)
      activeConnection?.disconnect()
    }

    AsyncFunction("install") { promise: Promise ->
      val apk = cachedApk
      val context = getContext()
      if (apk == null || context == null) {
        promise.reject("not_verified", "no verified APK", null)
        return@AsyncFunction
      }
      if (!busy.compareAndSet(false, true)) {
        promise.reject("busy", "a download is already running", null)
        return@AsyncFunction
      }
      try {
        // The promise resolves once the session is committed, not when installation finishes. The
        // outcome comes later as onInstallStatus.
        startInstallSession(context, apk)
        promise.resolve(null)
      } catch (failure: UpdateException) {
        promise.reject(failure.code, failure.message, failure)
      } catch (failure: Exception) {
        promise.reject("install", failure.message ?: "install failed", failure)
      } finally {
        // Das Ergebnis kommt als Broadcast; ein liegen gebliebenes busy-Flag
        // würde alle weiteren Downloads blockieren
        busy.set(false)
      }
    }

    AsyncFunction("cleanup") {
      cachedApk = null
      getContext()?.let { clearCache(it) }
    }
  }

  /**
   * code becomes the promise rejection code, for example "hash", "size" or "cert".
   */
  private class UpdateException(val code: String, message: String) : Exception(message)

  private class InstallStatusReceiver(
    private val module: GhostUpdateModule
  ) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      // Nur Statusmeldungen mit der Nonce dieses Moduls annehmen
      if (intent.getStringExtra(EXTRA_NONCE) != module.nonce) return

      // A missing status extra counts as STATUS_FAILURE and is reported as "failure".
      val code = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
      val status = when (code) {
        PackageInstaller.STATUS_SUCCESS -> "success"
        // The system needs the user to confirm. Because runCatching is inline, the return inside
        // it leaves onReceive entirely, so a missing confirm intent sends no event at all. An
        // error while starting the activity is swallowed, and "pending" is still reported.
        PackageInstaller.STATUS_PENDING_USER_ACTION -> {
          @Suppress("DEPRECATION")
          val confirmIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
          } else {
            intent.getParcelableExtra(Intent.EXTRA_INTENT)
          }
          runCatching {
            context.startActivity(
              (confirmIntent ?: return).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            )
          }
          "pending"
        }
        PackageInstaller.STATUS_FAILURE_ABORTED -> "aborted"
        else -> "failure"
      }

      // When the installer gives no message, one is built from the status, for example "status
      // aborted".
      val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "status $status"
      module.sendInstallStatus(status, code, message)
      // On "pending" the file is kept. Every other status deletes the cache directory and clears
      // cachedApk.
      if (status != "pending") module.clearCache(context)
    }
  }

  companion object {

    /**
     * Stored as 64 uppercase hex characters without colons. The caller's optional value and the
     * APK signer hashes are both turned into this form before they are compared.
     */
    private const val PINNED_CERT_SHA256 =
      "A332BFBD27510C7C164EDF3FC16396FCF15678B5328CD1BF90391305EC14CC53"
    private const val EXTRA_NONCE = "io.ghostbee.app.update.NONCE"
    private const val ACTION_INSTALL_STATUS = "io.ghostbee.app.update.INSTALL_STATUS"
    /**
     * Only lowercase hex is accepted. The computed digest is lowercase too, so the byte comparison
     * after the download works, and an uppercase hash is rejected as "bad sha256".
     */
    private val SHA256_PATTERN = "^[0-9a-f]{64}$".toRegex()
    /**
     * Allows one alphanumeric character, then up to 99 more, then ".apk". A slash is not allowed,
     * so "app-1.2.apk" passes and "sub/app.apk" fails.
     */
    private val APK_NAME_PATTERN = "^[A-Za-z0-9][A-Za-z0-9._-]{0,99}\\.apk$".toRegex()
    // Zusätzlicher Download-Host; in diesem Build leer
    private val customHost = ""

    /**
     * Prints each byte as two lowercase hex digits. Negative bytes are formatted as unsigned, so
     * -1 becomes "ff".
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
  }

  /**
   * Every input is checked before any network access. The body is then streamed to a file while it
   * is hashed, and afterwards the length, hash, package name, version and signer are checked in
   * that order. Each failure throws UpdateException, and IOExceptions during the transfer are
   * rethrown as such.
   */
  private fun downloadApk(
    context: Context,
    url: String,
    size: Long,
    sha256: String,
    certSha256: String?
  ): ApkDownload {
    // ghostbee.io ist die Domain, auf der die Updates liegen
    val allowedPrefixes = listOf("https://ghostbee.io/download/") +
      if (customHost.isNotEmpty()) listOf("$customHost/download/") else emptyList()
    // Matches on the raw string, before any parsing.
    val prefix = allowedPrefixes.firstOrNull(url::startsWith)
      ?: throw UpdateException("url", "not a ghostbee.io download URL")
    // The rest after the prefix must be a bare file name, checked on the next line.
    val fileName = url.substring(prefix.length)
    if (!APK_NAME_PATTERN.matches(fileName) || ".." in fileName) {
      throw UpdateException("url", "not a ghostbee.io download URL")
    }
    // A malformed URL throws MalformedURLException, which is an IOException, so it is caught here.
    val parsed = try { URL(url) } catch (failure: IOException) {
      throw UpdateException("url", "not a ghostbee.io download URL")
    }
    // Keine Query, keine Auth-Daten, kein Fragment — und aus den geparsten Teilen
    // muss genau die geprüfte Adresse wieder rauskommen, bevor irgendwas verbunden wird
    if (parsed.query != null || parsed.ref != null || parsed.userInfo != null ||
      "${parsed.protocol}://${parsed.authority}/download/$fileName" != url
    ) {
      throw UpdateException("url", "not a ghostbee.io download URL")
    }
    // Accepts 1 to 67,108,864 bytes (64 MiB).
    if (size <= 0 || size > 64L * 1024 * 1024) {
      throw UpdateException("size", "bad size")
    }
    if (!SHA256_PATTERN.matches(sha256)) {
      throw UpdateException("hash", "bad sha256")
    }

    // Der im latest.json genannte Zertifikatswert muss, falls vorhanden, zum
    // lokal eingebetteten Wert passen; maßgeblich ist ausschließlich dieser.
    if (certSha256 != null &&
      certSha256.replace(":", "").trim().uppercase() != PINNED_CERT_SHA256
    ) {
      // The value is normalized before comparing, so "ab:cd" becomes "ABCD". A null value skips
      // this check.
      throw UpdateException("cert", "latest.json names another signing certificate")
    }

    // Needed later for the version comparison and the User-Agent header. It is fetched before
    // clearCache, so a failure here leaves earlier files in place.
    val installedInfo = try {
      @Suppress("DEPRECATION")
      context.packageManager.getPackageInfo(context.packageName, 0)
    } catch (failure: PackageManager.NameNotFoundException) {
      null
    } ?: throw UpdateException("unavailable", "no package info")

    // Removes the previous download and clears cachedApk before the same fixed file name is
    // written again.
    clearCache(context)
    val cacheDir = File(context.cacheDir, "ghost-update").apply { mkdirs() }
    val target = File(cacheDir, "update.apk")

    // Published before connecting, so cancel can also break a connect or a wait for the response.
    val connection = (URL(url).openConnection() as HttpURLConnection).also {
      activeConnection = it
    }
    // A 30x response is not followed, so it fails the HTTP 200 check below.
    connection.instanceFollowRedirects = false
    connection.useCaches = false
    connection.connectTimeout = 15_000
    connection.readTimeout = 30_000
    connection.setRequestProperty("User-Agent", "GhostBee/${installedInfo.versionName ?: ""}")
    // Asks for no compression, so the bytes counted match Content-Length and the announced size.
    connection.setRequestProperty("Accept-Encoding", "identity")

    val digest = MessageDigest.getInstance("SHA-256")
    var total = 0L
    try {
      val code = connection.responseCode
      // Jede Abweichung vom direkten 200 bricht ab, auch ein 30x-Redirect.
      if (code != HttpURLConnection.HTTP_OK) throw UpdateException("http", "HTTP $code")
      // This is -1 when the header is missing. The header check is then skipped, but the loop
      // still enforces the size.
      val contentLength = connection.contentLengthLong
      if (contentLength >= 0 && contentLength != size) {
        throw UpdateException("size", "server size $contentLength != $size")
      }
      connection.inputStream.use { stream ->
        target.outputStream().use { output ->
          val buffer = ByteArray(64 * 1024)
          var lastReport = 0L
          var lastReportAt = 0L
          while (true) {
            if (cancelled.get()) throw UpdateException("cancelled", "cancelled")
            val read = stream.read(buffer)
            if (read < 0) break
            total += read
            // Stops as soon as the count passes size. With size 1000 and a first read of 1024
            // bytes, nothing is written.
            if (total > size) throw UpdateException("size", "more bytes than announced")
            digest.update(buffer, 0, read)
            output.write(buffer, 0, read)
            val now = System.currentTimeMillis()
            // With full 64 KiB reads, an event fires every fourth read (256 KiB). On a slow link
            // it fires on the first read that comes at least 200 ms after the last event.
            if (total - lastReport >= 256 * 1024 || now - lastReportAt >= 200) {
              sendProgress(total, size)
              lastReport = total
              lastReportAt = now
            }
          }
          // Flushes the file to disk before the package manager parses it.
          output.fd.sync()
        }
      }
    } catch (failure: IOException) {
      // A disconnect from cancel shows up here as an IOException, so it is reported as cancelled,
      // not as a network error.
      if (cancelled.get()) throw UpdateException("cancelled", "cancelled")
      throw UpdateException("network", failure.message ?: "network error")
    } finally {
      connection.disconnect()
    }
    // Catches a cancel that lands after the last read.
    if (cancelled.get()) throw UpdateException("cancelled", "cancelled")

    // Catches a stream that ended early, for example 700 of 1000 bytes.
    if (total != size) throw UpdateException("size", "got $total of $size bytes")
    // Always sends a final event with received equal to total, whatever the throttling.
    sendProgress(total, size)

    // sha256 und size werden an den geladenen Bytes geprüft, ein Mismatch bricht ab.
    if (!MessageDigest.isEqual(
        digest.digest().toHex().toByteArray(),
        sha256.toByteArray()
      )
    ) {
      throw UpdateException("hash", "SHA-256 does not match")
    }

    // Signaturen des Archivs mitlesen
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      PackageManager.GET_SIGNING_CERTIFICATES
    } else {
      @Suppress("DEPRECATION")
      PackageManager.GET_SIGNATURES
    }
    // Both a RuntimeException and a null result end as "unreadable".
    val archiveInfo = try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.packageManager.getPackageArchiveInfo(
          target.path, PackageManager.PackageInfoFlags.of(flags.toLong())
        )
      } else {
        @Suppress("DEPRECATION")
        context.packageManager.getPackageArchiveInfo(target.path, flags)
      }
    } catch (failure: RuntimeException) {
      null
    } ?: throw UpdateException("unreadable", "not a readable, signed APK")

    // The package name must equal both the fixed id and this app's own package name.
    if (archiveInfo.packageName != "io.ghostbee.app" ||
      archiveInfo.packageName != context.packageName
    ) {
      throw UpdateException("package", "APK is ${archiveInfo.packageName}")
    }

    val archiveVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      archiveInfo.longVersionCode
    } else {
      @Suppress("DEPRECATION")
      archiveInfo.versionCode.toLong()
    }
    val installedVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      installedInfo.longVersionCode
    } else {
      @Suppress("DEPRECATION")
      installedInfo.versionCode.toLong()
    }
    // An equal version counts as not newer, so reinstalling the current version is rejected.
    if (archiveVersionCode <= installedVersionCode) {
      throw UpdateException("downgrade", "APK version $archiveVersionCode is not newer")
    }

    // Geprüft wird nur das aktuell genutzte Signier-Zertifikat, nicht die Historie.
    val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      // The hash covers each signer's encoded certificate bytes and is uppercased to match the
      // pinned form.
      archiveInfo.signingInfo?.apkContentsSigners
    } else {
      @Suppress("DEPRECATION")
      archiveInfo.signatures
    } ?: emptyArray()

    val signerHashes = signers.map { signature ->
      MessageDigest.getInstance("SHA-256")
        .digest(signature.toByteArray())
        .toHex()
        .uppercase()
    }
    // An APK with no signers or with more than one signer also fails here.
    if (signerHashes.size != 1 || signerHashes[0] != PINNED_CERT_SHA256) {
      throw UpdateException("cert", "APK is signed by another key")
    }

    // sha256 is kept so startInstallSession can check the file again.
    return ApkDownload(
      apkFile = target,
      sha256 = sha256,
      versionCode = archiveVersionCode,
      versionName = archiveInfo.versionName ?: ""
    )
  }

  /**
   * Before API 26 there is no per-app permission, so the answer is true.
   */
  private fun canInstallPackages(context: Context) =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

  /**
   * Streams the file into a new session while hashing it, checks the hash against the one from the
   * download, then commits with a broadcast PendingIntent. Any Throwable abandons the session and
   * is rethrown.
   */
  private fun startInstallSession(context: Context, apk: ApkDownload) {
    val source = apk.apkFile
    if (!source.isFile) throw UpdateException("not_verified", "file is gone")

    val packageInstaller = context.packageManager.packageInstaller
    val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
      setAppPackageName("io.ghostbee.app")
      setSize(source.length())
    }

    // Registered on the application context. OnDestroy unregisters it.
    if (installReceiver == null) {
      val receiver = InstallStatusReceiver(this)
      val filter = IntentFilter(ACTION_INSTALL_STATUS)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // From API 33 on, the receiver is marked not exported. Older releases restrict senders
        // with a permission string instead.
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
      } else {
        @Suppress("UnspecifiedRegisterReceiverFlag")
        context.registerReceiver(
          receiver,
          filter,
          "${context.packageName}.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION",
          null
        )
      }
      installReceiver = receiver
    }

    val sessionId = packageInstaller.createSession(params)
    val session = packageInstaller.openSession(sessionId)
    try {
      // Erneuter Hash direkt vor dem Commit, damit ein Austausch der Datei nach
      // der Prüfung bemerkt wird
      val digest = MessageDigest.getInstance("SHA-256")
      session.openWrite("ghostbee.apk", 0, source.length()).use { output ->
        source.inputStream().use { input ->
          val buffer = ByteArray(64 * 1024)
          while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
            output.write(buffer, 0, read)
          }
        }
        // Syncs the written data before commit.
        session.fsync(output)
      }
      // Both sides are lowercase hex, so a plain string comparison is enough.
      if (digest.digest().toHex() != apk.sha256) {
        throw UpdateException("hash", "file changed after verification")
      }

      // setPackage limits delivery to this app, and the nonce lets the receiver recognise this
      // instance.
      val statusIntent = Intent(ACTION_INSTALL_STATUS)
        .setPackage(context.packageName)
        .putExtra(EXTRA_NONCE, nonce)
      // Using sessionId as the request code gives each session its own PendingIntent. From API 31
      // on it must be mutable so the installer can add the status extras.
      val pendingIntent = PendingIntent.getBroadcast(
        context,
        sessionId,
        statusIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
      )
      session.commit(pendingIntent.intentSender)
      // Closed after commit. The result arrives later through InstallStatusReceiver.
      session.close()
    } catch (failure: Throwable) {
      // Discards the partial session. A failure while abandoning is swallowed, so the caller still
      // gets the original error.
      try {
        session.abandon()
      } catch (ignored: RuntimeException) {
      }
      throw failure
    }
  }

  /**
   * Uses the application context, so no reference to an activity is kept. Returns null when no
   * React context is attached.
   */
  private fun getContext() = appContext.reactContext?.applicationContext

  private fun sendProgress(received: Long, total: Long) {
    sendEvent("onProgress", mapOf("received" to received.toDouble(), "total" to total.toDouble()))
  }

  private fun sendInstallStatus(status: String, code: Int, message: String) {
    sendEvent("onInstallStatus", mapOf("status" to status, "code" to code, "message" to message))
  }

  /**
   * Clears both the in-memory reference and the directory, so a later install rejects with
   * not_verified.
   */
  private fun clearCache(context: Context) {
    cachedApk = null
    File(context.cacheDir, "ghost-update").deleteRecursively()
  }

}
