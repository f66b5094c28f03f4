/*
 * Checks TimePicker with Compose UI tests: which labels it shows, which times it reports, how it
 * handles locales and custom formatters, and its row height and divider placement. Most tests
 * stack several pickers with pickers, each under its own test tag. They then read each picker's
 * visible selection with centreRow, which keeps only the text nodes whose bounds cross the
 * picker's vertical midpoint, ordered left to right. The swipe test instead drives touch gestures
 * and waits for idle after each one, so every settled value is reported before the next gesture
 * starts.
 */
package ai.asleep.compose.wheelpicker

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertHeightIsEqualTo
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import java.time.LocalTime
import java.util.Locale

class TimePickerTest {
    @get:Rule
    val rule = createComposeRule()

    /** The labels whose bounds cross the middle of the picker tagged [tag], left to right. */
    private fun centreRow(tag: String): List<String> {
        // The midpoint is taken in root coordinates, the same space as the descendant bounds it is
        // compared against.
        val middle = rule.onNodeWithTag(tag).fetchSemanticsNode().boundsInRoot.center.y
        // The unmerged tree exposes each label as its own node. Nodes with no Text property drop
        // out in mapNotNull. Because the comparisons are strict, a node whose edge lies exactly on
        // the midpoint is left out.
        return rule.onAllNodes(hasAnyAncestor(hasTestTag(tag)), useUnmergedTree = true).fetchSemanticsNodes()
            .filter { it.boundsInRoot.top < middle && middle < it.boundsInRoot.bottom }
            .sortedBy { it.boundsInRoot.left }
            .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }
    }

    /**
     * Each picker lambda must apply the Modifier it receives, since centreRow finds the picker
     * only through that tag. The Column keeps the pickers' bounds from overlapping.
     */
    private fun pickers(vararg pickers: Pair<String, @Composable (Modifier) -> Unit>) = rule.setContent {
        MaterialTheme { Column { for ((tag, picker) in pickers) picker(Modifier.testTag(tag)) } }
    }

    @Test
    fun twelveHourPickerShowsTheInitialTimeAsHourMinuteAndPeriod() {
        pickers(
            "00:05" to { TimePicker(LocalTime.of(0, 5), {}, it, locale = Locale.US) },
            "12:00" to { TimePicker(LocalTime.NOON, {}, it, locale = Locale.US) },
            "14:35" to { TimePicker(LocalTime.of(14, 35), {}, it, periodPosition = PeriodPosition.END, locale = Locale.US) },
        )
        // Hour 0 appears as 12 AM, and by default the period wheel comes before the hour.
        assertEquals(listOf("AM", "12", ":", "05"), centreRow("00:05"))
        assertEquals(listOf("PM", "12", ":", "00"), centreRow("12:00"))
        // PeriodPosition.END moves the period after the minutes, and hour 14 shows as an unpadded
        // 2.
        assertEquals(listOf("2", ":", "35", "PM"), centreRow("14:35"))
    }

    @Test
    fun twentyFourHourPickerPadsTheHourAndHasNoPeriodWheel() {
        pickers("09:07" to { TimePicker(LocalTime.of(9, 7), {}, it, format = TimeFormat.HOUR_24, locale = Locale.US) })
        // In 24-hour format hour 9 is padded to 09.
        assertEquals(listOf("09", ":", "07"), centreRow("09:07"))
        rule.onAllNodesWithText("AM").assertCountEquals(0)
        rule.onAllNodesWithText("PM").assertCountEquals(0)
    }

    @Test
    fun everyWheelChangeReportsThe24HourTimeButAFormatSwitchDoesNot() {
        val reports = mutableListOf<LocalTime>()
        // Held in snapshot state so that the later assignment recomposes the picker with the new
        // format.
        var format by mutableStateOf(TimeFormat.HOUR_12)
        rule.setContent { MaterialTheme { TimePicker(LocalTime.of(0, 5), { reports += it }, format = format, locale = Locale.US) } }
        rule.waitForIdle()
        // 12 is the last label of the 12-hour wheel, so the hour goes down to 11.
        for ((label, up) in listOf("AM" to true, "12" to false, "05" to true)) {
            // Swiping up moves a wheel forward one row and swiping down moves it back. AM to PM
            // reports 12:05, 12 down to 11 PM reports 23:05, and 05 up to 06 reports 23:06.
            rule.onNodeWithText(label).performTouchInput { if (up) swipeUp() else swipeDown() }
            rule.waitForIdle()
        }
        // The time is still 23:06 after the switch, so the expected list has no fourth entry.
        format = TimeFormat.HOUR_24
        rule.waitForIdle()
        // Every report is a 24-hour LocalTime, and the initial 00:05 is never reported.
        assertEquals(listOf(LocalTime.of(12, 5), LocalTime.of(23, 5), LocalTime.of(23, 6)), reports)
    }

    @Test
    fun labelsFollowTheLocaleUnlessFormattersAreGiven() {
        pickers(
            "arabic" to { TimePicker(LocalTime.of(0, 5), {}, it, locale = Locale.forLanguageTag("ar-EG")) },
            "formatted" to {
                TimePicker(LocalTime.of(14, 35), {}, it, locale = Locale.US, hourFormatter = { h -> "${h}h" }, minuteFormatter = { m -> "${m}m" })
            },
        )
        // For this locale the expected period and digit labels are the locale's own, not AM and
        // Latin digits.
        assertEquals(listOf("ص", "١٢", ":", "٠٥"), centreRow("arabic"))
        // The hour formatter receives the 12-hour value, so 14 becomes 2h. It also replaces any
        // padding, and the period still follows Locale.US.
        assertEquals(listOf("PM", "2h", ":", "35m"), centreRow("formatted"))
    }

    @Test
    fun dividersFrameTheTallestDerivedRowWithoutASeparator() {
        pickers(
            "picker" to {
                TimePicker(
                    LocalTime.of(0, 5), {}, it, visibleItemCount = 5, locale = Locale.US, periodTextStyle = TextStyle(lineHeight = 60.sp),
                    separator = null, dividerColor = Color.Red, dividerThickness = 2.dp, cylindrical = false,
                )
            },
        )
        // With no explicit item height, each row takes the tallest derived height. Here that is
        // the period style's 60.sp line height plus 16.dp, which is 76.dp, and five flat rows give
        // 380.dp.
        rule.onNodeWithTag("picker").assertHeightIsEqualTo((60 + 16).dp * 5)
        // With separator set to null, no colon label sits between the hour and the minute.
        assertEquals(listOf("AM", "12", "05"), centreRow("picker"))
        val pixels = rule.onNodeWithTag("picker").captureToImage().toPixelMap()
        // A pixel row counts as divider when more than half of its pixels are strongly red, low in
        // green and mostly opaque.
        val redRows = (0 until pixels.height).filter { y ->
            (0 until pixels.width).count { x -> pixels[x, y].let { it.red > 0.8f && it.green < 0.3f && it.alpha > 0.5f } } > pixels.width / 2
        }
        // Each 2.dp divider lies just outside the 76.dp centre row of the 380.dp picker.
        val px = rule.density.density
        // The centre row spans 152 to 228 dp, so the dividers cover 150 to 152 and 228 to 230 dp.
        // Each bound is converted to pixel rows through the density and then truncated.
        assertEquals(((150 * px).toInt() until (152 * px).toInt()) + ((228 * px).toInt() until (230 * px).toInt()), redRows)
    }
}
