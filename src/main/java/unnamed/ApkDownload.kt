package unnamed

import java.io.File

/** An update APK in the cache folder that passed every check of the download. */
data class ApkDownload(
  val apkFile: File,
  val sha256: String,
  val versionCode: Long,
  val versionName: String
)
