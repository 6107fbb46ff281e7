// Stand-in for the app's HTTPS backends: the verification-code mail server (mail-server.example),
// the push senders (push-backend.example, push-server.example), the report server
// (fitshare.example), Cloudinary's upload API (api.cloudinary.com) with its file host
// (res.cloudinary.com), and the delete endpoint (backend.example). One HttpsServer on
// port 443 routes on Host + path; stubs/hosts maps these names to 127.0.0.1, where it listens.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.buffer
import okio.source
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

object BackendServer {
    data class Mail(val email: String, val code: String)

    // What the server received, readable by a run
    val mails: MutableList<Mail> = CopyOnWriteArrayList()
    val pushes: MutableList<Map<String, String>> = CopyOnWriteArrayList()
    val reports: MutableList<Map<String, String>> = CopyOnWriteArrayList()
    // Uploaded files by their secure_url
    val uploads: MutableMap<String, ByteArray> = ConcurrentHashMap()

    private val hosts = listOf(
        "mail-server.example", "push-backend.example", "push-server.example", "fitshare.example",
        "api.cloudinary.com", "res.cloudinary.com", "backend.example", "localhost"
    )
    private val emailPattern = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
    private var server: HttpsServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val certificate = HeldCertificate.Builder().commonName("localhost")
            .apply { hosts.forEach { addSubjectAlternativeName(it) } }.build()

        // Clients trust the certificate through the default trust store
        val trustFile = File.createTempFile("backend-trust", ".p12").apply { deleteOnExit() }
        val trustStore = KeyStore.getInstance("PKCS12")
        trustStore.load(null, null)
        trustStore.setCertificateEntry("backend", certificate.certificate)
        trustFile.outputStream().use { trustStore.store(it, "changeit".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", trustFile.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")

        val sslContext = HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext()
        // It listens where the hosts file sends the names (127.0.0.1 unless -Dhosts.file says otherwise)
        val address = InetAddress.getByName("api.cloudinary.com")
        val httpsServer = HttpsServer.create(InetSocketAddress(address, 443), 0)
        httpsServer.httpsConfigurator = HttpsConfigurator(sslContext)
        httpsServer.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        httpsServer.createContext("/") { exchange -> exchange.use { handle(it) } }
        // The dispatcher thread takes its daemon flag from the thread that starts it
        Thread { httpsServer.start() }.apply { isDaemon = true; start(); join() }
        server = httpsServer
    }

    private fun handle(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = exchange.requestURI.path
        when {
            host == "mail-server.example" && path == "/api/send_verification_code.php" -> {
                val form = readForm(exchange)
                val email = form["email"].orEmpty()
                if (emailPattern.matches(email)) {
                    mails.add(Mail(email, form["code"].orEmpty()))
                    answer(exchange, JSONObject().put("status", "success").put("message", "Verification code sent to $email"))
                } else {
                    answer(exchange, JSONObject().put("status", "error").put("message", "Invalid email address"))
                }
            }
            host == "push-backend.example" && path == "/push_api/send_notification.php" ||
                host == "push-server.example" && path == "/snapgym_api/send_notification.php" -> {
                pushes.add(readForm(exchange))
                answer(exchange, JSONObject().put("status", "success"))
            }
            host == "fitshare.example" && path == "/api/report_post.php" -> {
                reports.add(readForm(exchange))
                answer(exchange, JSONObject().put("status", "success"))
            }
            host == "api.cloudinary.com" && path.matches(Regex("/v1_1/[^/]+/(image|auto)/upload")) -> upload(exchange)
            host == "backend.example" && path == "/app_api/delete_cloudinary.php" -> {
                val removed = uploads.remove(readForm(exchange)["url"].orEmpty()) != null
                answer(exchange, JSONObject().put("status", if (removed) "success" else "error"))
            }
            host == "res.cloudinary.com" && exchange.requestMethod == "GET" -> {
                val bytes = uploads["https://res.cloudinary.com$path"]
                if (bytes == null) {
                    exchange.sendResponseHeaders(404, -1)
                } else {
                    val type = URLConnection.guessContentTypeFromName(path) ?: "application/octet-stream"
                    exchange.responseHeaders.set("Content-Type", type)
                    exchange.sendResponseHeaders(200, bytes.size.toLong())
                    exchange.responseBody.write(bytes)
                }
            }
            else -> exchange.sendResponseHeaders(404, -1)
        }
    }

    // Keeps the multipart `file` and answers where it is served
    private fun upload(exchange: HttpExchange) {
        val cloud = exchange.requestURI.path.split("/")[2]
        val boundary = exchange.requestHeaders.getFirst("Content-Type").toMediaType().parameter("boundary")!!
        var fileName: String? = null
        var bytes: ByteArray? = null
        MultipartReader(exchange.requestBody.source().buffer(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                if (disposition.contains("name=\"file\"")) {
                    fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                    bytes = part.body.readByteArray()
                }
            }
        }
        val extension = fileName.orEmpty().substringAfterLast('.', "jpg")
        val resourceType = if (extension in listOf("mp4", "mov", "webm")) "video" else "image"
        val url = "https://res.cloudinary.com/$cloud/$resourceType/upload/${UUID.randomUUID().toString().replace("-", "")}.$extension"
        uploads[url] = bytes!!
        answer(exchange, JSONObject().put("secure_url", url))
    }

    private fun readForm(exchange: HttpExchange): Map<String, String> =
        exchange.requestBody.readBytes().toString(Charsets.UTF_8).split("&").filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }

    private fun answer(exchange: HttpExchange, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
