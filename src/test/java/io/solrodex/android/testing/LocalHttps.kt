package io.solrodex.android.testing

import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/**
 * A local HTTPS server for tests: MockWebServer with a certificate for the loopback names and the
 * update host names (the JVM's hosts file maps those to 127.0.0.1), trusted by HttpsURLConnection.
 */
object LocalHttps {
    private val certificate = HeldCertificate.Builder()
        .addSubjectAlternativeName("localhost")
        .addSubjectAlternativeName("127.0.0.1")
        .addSubjectAlternativeName("updates.example")
        .addSubjectAlternativeName("release-page.example")
        .build()

    fun server(port: Int = 0): MockWebServer {
        val trusted = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
        HttpsURLConnection.setDefaultSSLSocketFactory(trusted.sslSocketFactory())
        val served = HandshakeCertificates.Builder().heldCertificate(certificate).build()
        return MockWebServer().apply {
            useHttps(served.sslSocketFactory(), false)
            start(port)
        }
    }
}
