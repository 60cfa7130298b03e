/*
 * StandIn starts one MockWebServer for the whole test JVM the first time it is used, and points
 * the JVM's https proxy and trust store at it. A client first sends CONNECT, which the server
 * answers before switching that socket to TLS with the held certificate. The real request then
 * arrives, is recorded, and is answered by answer. reset clears the record and swaps the answer,
 * and runUntil lets the main looper and the background calls make progress together.
 */
package solutions.bitstech.bitsmenu.player

import java.io.File
import java.security.KeyStore
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.robolectric.shadows.ShadowLooper

/**
 * The outside servers in tests: one mockwebserver that the JVM's https proxy settings lead every
 * request to, ending TLS with a certificate for the app's hosts that the JVM's trust store holds,
 * so the app's URLs stay as written. Each test sets `answer`; `requests` records what came in.
 */
object StandIn {
    /**
     * A copy-on-write list, because server threads add to it while the test thread reads it.
     */
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    /**
     * Volatile, so an answer set on the test thread is seen at once by the server's threads.
     */
    @Volatile var answer: (RecordedRequest) -> MockResponse = { MockResponse().setResponseCode(404) }

    init {
        // One certificate names all three hosts the app reaches, so the handshake succeeds
        // whichever host was asked for.
        val certificate = HeldCertificate.Builder()
            .addSubjectAlternativeName("backend.example")
            .addSubjectAlternativeName("api.open-meteo.com")
            .addSubjectAlternativeName("api.frankfurter.dev")
            .build()
        val server = MockWebServer()
        server.protocols = listOf(Protocol.HTTP_1_1)
        // true makes the server expect a proxy CONNECT in plain HTTP before TLS starts.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true)
        server.dispatcher = object : Dispatcher() {
            // After the reply to CONNECT, the socket switches to TLS.
            override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
            override fun dispatch(request: RecordedRequest): MockResponse {
                // CONNECT is the proxy handshake, not an app request, so it is neither recorded
                // nor passed to answer.
                if (request.method == "CONNECT") return MockResponse()
                requests += request
                return answer(request)
            }
        }
        server.start()
        // The certificate is written as a PKCS12 trust store to a temp file that is deleted on
        // exit.
        val trustStore = File.createTempFile("stand-in", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("stand-in", certificate.certificate) }
            .store(trustStore.outputStream(), "stand-in".toCharArray())
        // The JVM's default trust store and https proxy are read from these properties, so clients
        // created afterwards trust the certificate and reach the server.
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
        System.setProperty("https.proxyHost", server.hostName)
        System.setProperty("https.proxyPort", server.port.toString())
    }

    fun reset(answer: (RecordedRequest) -> MockResponse) {
        // The record is cleared first, so each test counts only its own requests.
        requests.clear()
        this.answer = answer
    }

    fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    /** Runs the main looper, moving its clock on by `step` each turn, until `done` or 10 s real time pass. */
    fun runUntil(step: Duration = Duration.ZERO, done: () -> Boolean): Boolean {
        // The 10 s limit is real time, not looper time, so a large step can cover minutes of
        // looper time within it.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(step.toMillis(), TimeUnit.MILLISECONDS)
            if (done()) return true
            // The pause gives OkHttp and server threads time to finish work that idling the looper
            // cannot advance.
            Thread.sleep(20)
        }
        return false
    }
}
