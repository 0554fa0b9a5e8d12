package unnamed

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import example.ExampleHost
import expo.modules.kotlin.CodedException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.UpdateServer
import java.io.File
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService

@RunWith(RobolectricTestRunner::class)
class GhostUpdateModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Synchronized, so events sent from other threads can be added while a test reads the list.
   */
  private val events = Collections.synchronizedList(mutableListOf<Pair<String, Map<String, Any?>?>>())
  private val host = ExampleHost.load { name, body -> events += name to body }
  /**
   * The folder that holds update.apk; cleanup and a final install status are expected to remove
   * it.
   */
  private val cache = File(app.cacheDir, "ghost-update")
  private val installer = app.packageManager.packageInstaller

  init {
    // Starts the server before any test downloads.
    UpdateServer.server
  }

  @After
  fun tearDown() = host.destroy()

  private fun call(function: String, vararg args: Any?) = ExampleHost.await(host.call("GhostUpdate", function, *args))

  /**
   * Gives "code: message" for a rejection, or null when the call resolves.
   */
  private fun rejection(function: String, vararg args: Any?): String? =
    try { call(function, *args); null } catch (failure: CodedException) { "${failure.code}: ${failure.message}" }

  /**
   * Keeps only the code, so "cert: APK is signed by another key" becomes "cert".
   */
  private fun code(function: String, vararg args: Any?) = rejection(function, *args)?.substringBefore(':')

  private fun served(name: String) = File(UpdateServer.folder, name).readBytes()

  /**
   * Lowercase hex of 64 characters; an uppercase hash is refused as "hash".
   */
  private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

  /** Downloads a served file with its own size and hash unless others are given; gives the rejection code. */
  private fun download(name: String, size: Int? = null, sha256: String? = null, cert: String? = null, url: String? = null): String? {
    val bytes = served(name)
    // The size and hash default to the served bytes, so only an overridden argument or what the
    // server sends can make the download fail.
    return code("download", url ?: "https://ghostbee.io/download/$name", size ?: bytes.size, sha256 ?: sha256(bytes), cert)
  }

  /** Puts a verified APK in the module's place, as only a passed download would. */
  private fun placeVerifiedApk(sha256: String = sha256(served("app-2.apk"))) {
    // Writes app-2.apk's bytes as update.apk in the module's cache folder.
    val file = File(cache.apply { mkdirs() }, "update.apk").apply { writeBytes(served("app-2.apk")) }
    // Setting cachedApk with a wrong sha256 lets a test check that install re-hashes the file, as
    // installRefusesWhatIsNotVerified does.
    GhostUpdateModule::class.java.getDeclaredField("cachedApk").apply { isAccessible = true }
      .set(host.modules["GhostUpdate"], ApkDownload(file, sha256, 2, "2.0"))
  }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Sends a status the way the system does, through the PendingIntent of the session. */
  private fun sendStatus(sessionId: Int, status: Int, extras: Intent = Intent()) {
    // FLAG_NO_CREATE only finds a PendingIntent that already exists for this action, package and
    // request code (the session id), and gives null otherwise. FLAG_MUTABLE lets send fill in the
    // status extras.
    PendingIntent.getBroadcast(
      app, sessionId, Intent("io.ghostbee.app.update.INSTALL_STATUS").setPackage(app.packageName),
      PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE
    ).send(app, 0, extras.putExtra(PackageInstaller.EXTRA_STATUS, status))
    // The broadcast reaches the receiver only once the main looper runs.
    idle()
  }

  /**
   * The status of the latest onInstallStatus event; throws if none was sent.
   */
  private fun lastStatus() = events.last { it.first == "onInstallStatus" }.second!!["status"]

  @Test
  fun installedGivesTheRunningAppsVersion() {
    // The version code is expected as the Double 1.0, as JavaScript numbers are, so a Long 1 would
    // not be equal.
    assertEquals(mapOf("versionCode" to 1.0, "versionName" to "1.0"), call("installed"))
  }

  @Test
  fun pinnedCertGivesThePinnedValue() {
    assertEquals("A332BFBD27510C7C164EDF3FC16396FCF15678B5328CD1BF90391305EC14CC53", call("pinnedCert"))
  }

  @Test
  fun canInstallFollowsThePackageManager() {
    // Robolectric reports false until the shadow is told otherwise.
    assertEquals(false, call("canInstall"))
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    assertEquals(true, call("canInstall"))
  }

  @Test
  fun openInstallSettingsStartsTheAppsSettings() {
    assertEquals(true, call("openInstallSettings"))
    val started = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.action)
    assertEquals("package:io.ghostbee.app", started.dataString)
    // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK.
    assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }

  @Test
  fun cleanupRemovesTheCacheFolder() {
    placeVerifiedApk()
    call("cleanup")
    assertFalse(cache.exists())
    // After cleanup, install refuses with not_verified, so the APK placed earlier no longer
    // counts.
    assertEquals("not_verified", code("install"))
  }

  @Test
  fun tearingDownStopsTheWorker() {
    host.destroy()
    val worker = GhostUpdateModule::class.java.getDeclaredField("worker").apply { isAccessible = true }
    assertTrue((worker.get(host.modules["GhostUpdate"]) as ExecutorService).isShutdown)
  }

  @Test
  fun downloadReportsProgressThenRefusesTheForeignSigner() {
    // app-2.apk is 8478 bytes and matches its hash, so the download gets through and only the
    // signer check refuses it.
    assertEquals("cert: APK is signed by another key", rejection(
      "download", "https://ghostbee.io/download/app-2.apk", 8478, sha256(served("app-2.apk")), null
    ))
    val progress = events.filter { it.first == "onProgress" }
    assertEquals(mapOf("received" to 8478.0, "total" to 8478.0), progress.last().second)
    // More than one event shows that progress is reported during the download, not only at its
    // end.
    assertTrue(progress.size > 1)
  }

  @Test
  fun downloadRefusesBadArgumentsBeforeConnecting() {
    for (url in listOf(
      "https://example.com/download/app-2.apk", "http://ghostbee.io/download/app-2.apk",
      "https://ghostbee.io/download/a/b.apk", "https://ghostbee.io/download/x..apk",
      "https://ghostbee.io/download/app-2.apk?x=1", "https://ghostbee.io/download/app-2.apk#x",
      "https://user@ghostbee.io/download/app-2.apk"
    )) assertEquals(url, "url", download("app-2.apk", url = url))
    assertEquals("size", download("app-2.apk", size = 0))
    // Zero bytes and one byte over 64 MiB (67108865) are both refused.
    assertEquals("size", download("app-2.apk", size = 64 * 1024 * 1024 + 1))
    assertEquals("hash", download("app-2.apk", sha256 = sha256(served("app-2.apk")).uppercase()))
    // A well-formed cert of 64 zeros that differs from the pinned value is refused before
    // connecting.
    assertEquals("cert", download("app-2.apk", cert = "00".repeat(32)))
    val pinnedWithColons = "A332BFBD27510C7C164EDF3FC16396FCF15678B5328CD1BF90391305EC14CC53".lowercase().chunked(2).joinToString(":")
    // The pinned value, lowercased with colons, passes the argument checks, so the request goes
    // out and the server's 404 for missing.apk gives "http".
    assertEquals("http", download("app-2.apk", cert = pinnedWithColons, url = "https://ghostbee.io/download/missing.apk"))
  }

  // Robolectric keeps a parsed APK by its path for the whole JVM, so a test parses update.apk once.
  @Test
  fun downloadRefusesWhatTheServerSends() {
    placeVerifiedApk()
    assertEquals("http", download("app-2.apk", url = "https://ghostbee.io/download/missing.apk"))
    // A failed download also drops the APK placed before it.
    assertEquals("not_verified", code("install"))
    // The server sends 8478 bytes, not the 8000 that were asked for.
    assertEquals("size", download("app-2.apk", size = 8000))
    assertEquals("hash", download("app-2.apk", sha256 = "0".repeat(64)))
    assertEquals("unreadable", download("not-an-apk.apk"))
    assertEquals("downgrade", download("app-1.apk"))
  }

  @Test
  fun downloadRefusesAnotherPackage() {
    assertEquals("package", download("other-2.apk"))
  }

  @Test
  fun cancelEndsAHeldDownloadAndBusyRefusesOthers() {
    val started = CountDownLatch(1)
    val release = CountDownLatch(1)
    UpdateServer.server.createContext("/download/held.apk") { exchange ->
      exchange.sendResponseHeaders(200, 1000)
      exchange.responseBody.apply { write(ByteArray(100)); flush() }
      started.countDown()
      release.await()
      exchange.close()
    }
    try {
      // Not awaited, so the download stays pending while the handler holds the response after 100
      // of 1000 bytes.
      val held = host.call("GhostUpdate", "download", "https://ghostbee.io/download/held.apk", 1000, "0".repeat(64), null)
      started.await()
      assertEquals("busy", download("app-2.apk"))
      placeVerifiedApk()
      // While a download runs, both download and install are refused, even with a verified APK in
      // place.
      assertEquals("busy", code("install"))
      call("cancel")
      // The held call rejects with cancelled.
      assertEquals("cancelled", runCatching { ExampleHost.await(held) }.exceptionOrNull().let { (it as CodedException).code })
    } finally {
      // Lets the server thread finish even when an assertion failed.
      release.countDown()
    }
  }

  @Test
  fun installCommitsTheSessionAndReportsSuccess() {
    placeVerifiedApk()
    // install resolves with no value.
    assertEquals(null, call("install"))
    val session = installer.allSessions.single()
    assertEquals("io.ghostbee.app", session.appPackageName)
    idle()
    // Robolectric's commit reports by itself, with no status; the module reads that as failure.
    assertEquals("failure", lastStatus())
    // The failure report dropped the APK, so one is placed again before the success report.
    placeVerifiedApk()
    sendStatus(session.sessionId, PackageInstaller.STATUS_SUCCESS)
    assertEquals("success", lastStatus())
    assertFalse(cache.exists())

    // Tearing down unregisters the receiver, so a later status no longer reaches the module.
    host.destroy()
    val count = events.size
    sendStatus(session.sessionId, PackageInstaller.STATUS_SUCCESS)
    // The event count stays the same after destroy.
    assertEquals(count, events.size)
  }

  @Test
  fun installStatusPendingKeepsTheApkAndOtherStatuses() {
    placeVerifiedApk()
    call("install")
    val sessionId = installer.allSessions.single().sessionId
    idle()
    // The APK is placed again after Robolectric's own failure report.
    placeVerifiedApk()
    val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
    // The module starts the confirm intent from EXTRA_INTENT, with FLAG_ACTIVITY_NEW_TASK.
    sendStatus(sessionId, PackageInstaller.STATUS_PENDING_USER_ACTION, Intent().putExtra(Intent.EXTRA_INTENT, confirm))
    val started = shadowOf(app).nextStartedActivity
    assertEquals(confirm.action, started.action)
    assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    assertEquals("pending", lastStatus())
    assertTrue(cache.exists())

    val count = events.size
    // The same action sent as a plain broadcast, not through the session's PendingIntent, is
    // ignored: no event, and the APK stays.
    app.sendBroadcast(Intent("io.ghostbee.app.update.INSTALL_STATUS").setPackage(app.packageName)
      .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
    idle()
    assertEquals(count, events.size)
    assertTrue(cache.exists())

    sendStatus(sessionId, PackageInstaller.STATUS_FAILURE_ABORTED, Intent().putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "user said no"))
    // An aborted status passes its status code and the system's message on in the event.
    assertEquals(mapOf("status" to "aborted", "code" to PackageInstaller.STATUS_FAILURE_ABORTED, "message" to "user said no"),
      events.last { it.first == "onInstallStatus" }.second)
    assertFalse(cache.exists())
  }

  @Test
  fun installRefusesWhatIsNotVerified() {
    assertEquals("not_verified", code("install"))
    placeVerifiedApk(sha256 = "0".repeat(64))
    // install re-hashes the file against the recorded hash and refuses the mismatch before opening
    // any session.
    assertEquals("hash", code("install"))
    assertTrue(installer.allSessions.isEmpty())
  }
}
