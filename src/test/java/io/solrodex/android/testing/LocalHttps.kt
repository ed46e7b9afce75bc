/*
 * Builds HTTPS MockWebServer instances for tests from one held certificate. server() starts such a
 * server, and as a side effect it makes every HttpsURLConnection in the JVM trust that
 * certificate. appServer() puts one on port 443 with fixed replies for the app's own startup
 * fetches.
 */
package io.solrodex.android.testing

import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/**
 * A local HTTPS server for tests: MockWebServer with a certificate for the loopback names and the
 * update host names (the JVM's hosts file maps those to 127.0.0.1), trusted by HttpsURLConnection.
 */
object LocalHttps {
    /**
     * Created once when LocalHttps is first used, so every server shares it, and a trust factory
     * installed by one server() call also covers the others.
     */
    private val certificate = HeldCertificate.Builder()
        .addSubjectAlternativeName("localhost")
        .addSubjectAlternativeName("127.0.0.1")
        .addSubjectAlternativeName("updates.example")
        .addSubjectAlternativeName("release-page.example")
        .build()

    fun server(port: Int = 0): MockWebServer {
        val trusted = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
        // Replaces the JVM-wide default, which affects all later HttpsURLConnection calls, not
        // only those to this server.
        HttpsURLConnection.setDefaultSSLSocketFactory(trusted.sslSocketFactory())
        val served = HandshakeCertificates.Builder().heldCertificate(certificate).build()
        return MockWebServer().apply {
            useHttps(served.sslSocketFactory(), false)
            // Port 0 picks a free port, which is read back through server.port.
            start(port)
        }
    }

    /**
     * The app's servers for tests through MainActivity, on 443: the update manifest of the
     * installed version (so no update notice covers the screen), the subscription at
     * https://localhost/sub (onSubscription runs for each fetch) and its UI document at any other path.
     */
    fun appServer(onSubscription: () -> Unit = {}, document: () -> String): MockWebServer = server(443).apply {
        dispatcher = object : Dispatcher() {
            // Every reply is 200 with a body chosen by path; any path other than the two fixed
            // ones gets the document.
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
                when (request.path) {
                    "/app-version.json" -> """{"versionCode":63,"versionName":"1.5.12",""" +
                        """"apkUrl":"https://updates.example/a.apk","sha256":"${"0".repeat(64)}"}"""
                    "/sub" -> """{"ui_url":"https://localhost/ui"}""".also { onSubscription() }
                    else -> document()
                },
            )
        }
    }
}
