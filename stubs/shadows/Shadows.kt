// Robolectric shadows, registered for every run in robolectric.properties, so that
// getPackageArchiveInfo reads a v2-signed APK's package, version and signer on the JVM.
package stubs

import android.content.pm.SigningInfo
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer

/** Feeds the digester from a positional FileChannel read instead of Android's mmap DirectByteBuffer. */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ShadowMemoryMappedFileDataSource {
  @RealObject lateinit var real: Any

  @Implementation
  fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
    val channel = FileInputStream(ReflectionHelpers.getField<FileDescriptor>(real, "mFd")).channel
    val start = ReflectionHelpers.getField<Long>(real, "mFilePosition") + offset
    val buffer = ByteBuffer.allocate(size)
    while (buffer.hasRemaining() && channel.read(buffer, start + buffer.position()) > 0) Unit
    buffer.flip()
    ReflectionHelpers.callInstanceMethod<Any>(digester, "consume", ClassParameter.from(ByteBuffer::class.java, buffer))
  }
}

/** Empty, so the real SigningInfo answers with the APK's signing details. */
@Implements(SigningInfo::class)
class ShadowSigningInfo
