// Stand-in for the update server ghostbee.io, which can't be had here: a small HTTPS static file
// server for /download/<name> from stubs/server/www on 127.0.0.1:443, with a self-signed
// certificate for ghostbee.io in ghostbee.p12. JVM settings (jdk.net.hosts.file, the trust store)
// point the name at this machine.
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object UpdateServer {
  val folder = File("stubs/server/www")

  /** Started once a JVM, on first use; a test may add contexts of its own. */
  val server: HttpsServer by lazy {
    val password = "ghostbee".toCharArray()
    val keys = KeyStore.getInstance("PKCS12")
    File("stubs/server/ghostbee.p12").inputStream().use { keys.load(it, password) }
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
      .apply { init(keys, password) }.keyManagers
    HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
      httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
      executor = Executors.newCachedThreadPool()
      createContext("/download/") { exchange ->
        val file = File(folder, exchange.requestURI.path.removePrefix("/download/"))
        exchange.use {
          if (!file.isFile) return@use it.sendResponseHeaders(404, -1)
          it.sendResponseHeaders(200, file.length())
          file.inputStream().use { input -> input.copyTo(it.responseBody) }
        }
      }
      start()
    }
  }
}
