/*
 * Launches the app under Robolectric with optional system properties, drives the link import
 * through the same controls a user would use, then prints the main screen's whole semantics tree.
 * Trust is set before launch because it replaces the JVM's default socket factory for
 * HttpsURLConnection, which applies to connections created afterwards. The wait after the import
 * tolerates failure, so the tree is printed either way.
 */
package io.solrodex.android

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.solrodex.android.data.ProfileStore
import java.io.FileInputStream
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start in its host, not a test (surefire runs it only when named): Robolectric plays
 * the phone, launches VipinApplication and MainActivity with the stand-ins, and this prints what
 * the main screen shows. Settings (README): -Dvipin.link=LINK imports a subscription link
 * (a vipin://add-subscription?url=… link is reviewed and confirmed, an https link is typed into the
 * link field); -Dvipin.trust=FILE.p12 (password -Dvipin.trustPassword, default changeit) is the
 * certificate of the local server stand-in that the app trusts.
 */
@RunWith(RobolectricTestRunner::class)
class StartInHost {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // Blank properties count as absent.
        System.getProperty("vipin.trust")?.takeIf { it.isNotBlank() }?.let(::trust)
        val context = ApplicationProvider.getApplicationContext<VipinApplication>()
        val link = System.getProperty("vipin.link")?.takeIf { it.isNotBlank() }
        // A link in the app's own scheme arrives as a VIEW intent; any other link is typed into
        // the form after launch.
        val deepLink = link?.startsWith("vipin:") == true
        ActivityScenario.launch<MainActivity>(
            Intent(context, MainActivity::class.java).apply {
                if (deepLink) setAction(Intent.ACTION_VIEW).data = Uri.parse(link)
            },
        )
        // Lets the first composition and start-up work settle before looking for buttons.
        compose.waitForIdle()
        if (link != null) {
            if (deepLink) {
                // Takes the first match, where more than one node may carry this text.
                compose.onAllNodesWithText("Подключить")[0].performClick()
            } else {
                // The first node that accepts text input is used as the link field.
                compose.onAllNodes(hasSetTextAction())[0].performTextInput(link)
                compose.onAllNodesWithText("Добавить подписку")[0].performClick()
            }
            // Until the imported subscription replaces the link form (or 20 s pass on a failure).
            runCatching {
                compose.waitUntil(20_000) {
                    ProfileStore(context).load().source != null &&
                        compose.onAllNodesWithText("Добавить подписку").fetchSemanticsNodes().isEmpty()
                }
            }
            compose.waitForIdle()
        }
        println("=== main screen ===")
        // The merged tree at unlimited depth prints every node on the screen.
        println(compose.onRoot(useUnmergedTree = false).printToString(maxDepth = Int.MAX_VALUE))
    }

    private fun trust(path: String) {
        // With the property unset, the password is changeit.
        val password = System.getProperty("vipin.trustPassword", "changeit").toCharArray()
        // Loads the PKCS12 file and closes the stream afterwards.
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream(path).use { load(it, password) } }
        // Trust managers are built from the certificates in that store.
        val managers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }
        // Null key managers mean no client certificate is sent, and a null random source means the
        // default one is used.
        val tls = SSLContext.getInstance("TLS").apply { init(null, managers.trustManagers, null) }
        // Replaces the JVM-wide default, so the setting lasts for the rest of the run.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
    }
}
