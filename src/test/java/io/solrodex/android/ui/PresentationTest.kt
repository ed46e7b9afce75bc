/*
 * Unit tests for the UI's presentation helpers and one measure policy. They cover quota text and
 * fill fraction from a progress block, amount and binary-size formatting, the connection health
 * label built from VpnUiState timestamps, the log buffer's line cap, and where a compact action is
 * placed around its label. Most checks are plain function calls; only the last one composes
 * content through the compose rule and reads back the bounds.
 */
package io.solrodex.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.dp
import io.solrodex.android.data.SubscriptionUIBlock
import io.solrodex.android.vpn.VpnPhase
import io.solrodex.android.vpn.VpnUiState
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PresentationTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Builds a block06 progress block; the unit defaults to bytes and the period to none.
     */
    private fun progress(value: Long?, maximum: Long?, unit: String = "bytes", period: String? = null, visible: Boolean = true) =
        SubscriptionUIBlock("block06", "progress", visible, value = value, maximum = maximum, unit = unit, period = period)

    @Test
    fun quotaAndAmounts() {
        // 3_000_000_000 used of 10_000_000_000 leaves 7_000_000_000, shown in decimal gigabytes as
        // 7 of 10 with fraction 0.7; the period picks the title, and no period gives the all-time
        // title.
        assertEquals(QuotaPresentation("Трафик за месяц", "Осталось 7 ГБ из 10 ГБ", 0.7f), quotaPresentation(progress(3_000_000_000, 10_000_000_000, period = "month")))
        assertEquals("Осталось 1,5 ГБ из 2 ГБ", quotaPresentation(progress(500_000_000, 2_000_000_000, period = "day"))?.text)
        // Usage at or over the maximum leaves nothing; a negative value counts as none used.
        assertEquals(QuotaPresentation("Трафик всего", "Осталось 0 ГБ из 10 ГБ", 0f), quotaPresentation(progress(12_000_000_000, 10_000_000_000)))
        // -5 of 10 is read as none used, so the whole bar remains: 10/10 = 1.
        assertEquals(1f, quotaPresentation(progress(-5, 10, "count", "week"))?.fraction)
        // With percent units, 40 used of 100 leaves 60%.
        assertEquals("Осталось 60% из 100%", quotaPresentation(progress(40, 100, "percent"))?.text)
        // No block, a hidden block, a zero maximum or a missing value all give no presentation.
        assertNull(quotaPresentation(null))
        assertNull(quotaPresentation(progress(1, 10, visible = false)))
        assertNull(quotaPresentation(progress(1, 0)))
        assertNull(quotaPresentation(progress(null, 10)))

        // The boolean asks for one decimal place on byte amounts (0 becomes 0.0 GB); count amounts
        // ignore it.
        assertEquals("0 GB", progressAmount(0, "bytes", false))
        assertEquals("0.0 GB", progressAmount(0, "bytes", true))
        assertEquals("1.5 GB", progressAmount(1_500_000_000, "bytes", false))
        assertEquals("42%", progressAmount(42, "percent", false))
        assertEquals("7", progressAmount(7, "count", true))

        // Pins the default locale so the decimal separator in binaryBytes output is a dot.
        Locale.setDefault(Locale.US)
        // Negative sizes clamp to 0 bytes and sizes under 1024 stay in whole bytes; 1024 is 1.0
        // KiB, 1_572_864 = 1.5 × 1024², and 2_147_483_648 = 2 × 1024³.
        assertEquals("0 Б", binaryBytes(-5))
        assertEquals("1023 Б", binaryBytes(1023))
        assertEquals("1.0 КиБ", binaryBytes(1024))
        assertEquals("1.5 МиБ", binaryBytes(1_572_864))
        assertEquals("2.0 ГиБ", binaryBytes(2_147_483_648))
    }

    @Test
    fun healthLabelTrustsOnlyFreshReadingsOfThisConnection() {
        // Connected at 1_000 ms, with the transport reading taken at 2_000 ms.
        val up = VpnUiState(VpnPhase.CONNECTED, connectedAtElapsed = 1_000, transportHealth = "up", transportHealthCheckedAt = 2_000)
        // At 21_000 the reading is 19 s old and trusted; a down reading then shows the server as
        // unreachable.
        assertEquals("Подключено", connectionHealthLabel(up, 21_000))
        assertEquals("Сервер недоступен", connectionHealthLabel(up.copy(transportHealth = "down"), 3_000))
        // Older than 20 s, taken before this connection, or from the future: not trusted.
        assertEquals("Проверка соединения…", connectionHealthLabel(up, 22_001))
        assertEquals("Проверка соединения…", connectionHealthLabel(up.copy(transportHealthCheckedAt = 500), 2_000))
        assertEquals("Проверка соединения…", connectionHealthLabel(up, 1_500))
        assertEquals("Проверка соединения…", connectionHealthLabel(up.copy(connectedAtElapsed = 0), 2_000))
        // All exits down wins over a healthy transport while the failover reading is fresh.
        val down = up.copy(allDown = true, failoverUpdatedAt = 2_000)
        // The failover reading counts for 5 s: at 7_000 it is exactly 5_000 ms old and shown,
        // while at 7_001 the label falls back to checking even though the transport reading is
        // still fresh.
        assertEquals("Туннель поднят · все выходы недоступны", connectionHealthLabel(down, 7_000))
        assertEquals("Проверка соединения…", connectionHealthLabel(down, 7_001))
    }

    @Test
    fun visibleLogsKeepTheLast1000Lines() {
        val logs = VisibleLogs()
        logs.update((1..1005).map { "line $it" })
        assertEquals(1000, logs.lines("").size)
        assertEquals("line 6", logs.lines("").first())
    }

    @Test
    fun compactActionIsAtLeast48dpAndCentredOnItsLabel() {
        // The first child is the 30×20 dp label, the second an empty action box.
        compose.setContent {
            Layout(
                content = {
                    Box(Modifier.size(30.dp, 20.dp))
                    Box(Modifier.testTag("action"))
                },
                modifier = Modifier.testTag("layout"),
                measurePolicy = CompactActionMeasurePolicy,
            )
        }
        // The layout takes the label's size, 30×20 dp.
        assertEquals(DpRect(0.dp, 0.dp, 30.dp, 20.dp), compose.onNodeWithTag("layout").getUnclippedBoundsInRoot())
        // The action grows to 48×48 dp centred on the label: x runs from 15 − 24 = −9 to 39 and y
        // from 10 − 24 = −14 to 34, beyond the layout's own bounds.
        assertEquals(DpRect((-9).dp, (-14).dp, 39.dp, 34.dp), compose.onNodeWithTag("action").getUnclippedBoundsInRoot())
    }
}
