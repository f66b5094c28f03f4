/*
 * Tests WheelPicker's reporting, wrapping, drum drawing, row sizing and argument checking, and
 * calls two helpers, wheelContainerRatio and deriveItemHeight, directly. The reports list is
 * filled by letterWheel's callback and read by the swipe tests' assertions. JUnit 4 builds a new
 * test instance for each test, so the list starts empty every time. Pixel tests capture a tagged
 * picker as a PixelMap and compare the red label ink in horizontal bands using redInk.
 */
package ai.asleep.compose.wheelpicker

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PixelMap
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.assertHeightIsEqualTo
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class WheelPickerTest {
    @get:Rule
    val rule = createComposeRule()

    private val letters = listOf("a", "b", "c", "d", "e")
    /**
     * Each entry is the index and the label passed to the change callback.
     */
    private val reports = mutableListOf<Pair<Int, String>>()

    /** A wheel over [letters] from [label], with nothing reported before a swipe. */
    private fun letterWheel(label: String, repeatable: Boolean) {
        rule.setContent {
            MaterialTheme {
                // A fixed itemHeight keeps the row size independent of the text style.
                WheelPicker(letters, letters.indexOf(label), { i, l -> reports += i to l }, itemHeight = 40.dp, repeatable = repeatable)
            }
        }
        rule.waitForIdle()
        // This confirms that composing at the initial label reports nothing, so later assertions
        // see only what a swipe produced.
        assertEquals(emptyList<Pair<Int, String>>(), reports)
    }

    /** The summed opacity of the red label pixels in [rows] of [pixels]. */
    private fun redInk(pixels: PixelMap, rows: IntRange) = rows.sumOf { y ->
        (0 until pixels.width).sumOf { x -> pixels[x, y].let { if (it.red > 0.5f && it.green < 0.2f) it.alpha.toDouble() else 0.0 } }
    }

    @Test
    fun swipeReportsTheSettledRowOnceAndNothingAtStart() {
        letterWheel("b", repeatable = false)
        // Swiping up from b settles one row further down the list at c, which is reported once as
        // index 2.
        rule.onNodeWithText("b").performTouchInput { swipeUp() }
        rule.waitForIdle()
        assertEquals(listOf(2 to "c"), reports)
    }

    @Test
    fun repeatableWheelWrapsFromTheFirstLabelToTheLast() {
        letterWheel("a", repeatable = true)
        // On a repeatable wheel, swiping down from the first label wraps to the last, e, at index
        // 4.
        rule.onNodeWithText("a").performTouchInput { swipeDown() }
        rule.waitForIdle()
        assertEquals(listOf(4 to "e"), reports)
    }

    @Test
    fun drumBendsAndFadesItsOuterRowsWhileAPlainStripDoesNot() {
        rule.setContent {
            Column {
                for (drum in listOf(true, false)) {
                    // Every label is the same XX and each wheel is centred on index 2. Any
                    // difference in ink between the thirds therefore comes only from drum bending
                    // and edge fading.
                    WheelPicker(
                        List(5) { "XX" }, 2, { _, _ -> }, Modifier.testTag("$drum"), itemHeight = 40.dp,
                        textColor = Color.Red, cylindrical = drum, fadeEdges = drum,
                    )
                }
                // A lone row with no peek rows: the drum has nothing to bend but still draws it.
                WheelPicker(listOf("XX"), 0, { _, _ -> }, Modifier.testTag("lone"), 1, 0, 40.dp, textColor = Color.Red)
            }
        }
        val lone = rule.onNodeWithTag("lone").captureToImage().toPixelMap()
        // Any red ink in the lone wheel shows that its single row is drawn.
        assertTrue(redInk(lone, 0 until lone.height) > 0)
        for (drum in listOf(true, false)) {
            val pixels = rule.onNodeWithTag("$drum").captureToImage().toPixelMap()
            // Ink of one third of the wheel.
            fun ink(third: Int) = redInk(pixels, third * pixels.height / 3 until (third + 1) * pixels.height / 3)
            // The integer bounds split the image into top, middle and bottom thirds. The outer
            // thirds hold the outer rows and the middle third holds the centre row.
            val (top, middle, bottom) = (0..2).map(::ink)
            // On the drum, each outer third must carry less than half the centre's ink. On the
            // flat strip, all three thirds must carry equal ink, and that ink must be non-zero.
            if (drum) assertTrue("$top, $bottom vs $middle", top < middle / 2 && bottom < middle / 2)
            else assertTrue("$top, $bottom vs $middle", top == middle && bottom == middle && middle > 0)
        }
    }

    @Test
    fun rowHeightIsExplicitElseTheBoundedParentsShareElseDerivedFromTheTextStyle() {
        rule.setContent {
            Column {
                // 30.dp rows times 5 rows on a flat strip give 150.dp.
                WheelPicker(letters, 0, { _, _ -> }, Modifier.testTag("explicit"), 5, itemHeight = 30.dp, cylindrical = false)
                // With no itemHeight, the 100.dp bounded parent fixes the height, whatever the row
                // count.
                Box(Modifier.height(100.dp)) { WheelPicker(letters, 0, { _, _ -> }, Modifier.testTag("bounded"), 5) }
                // verticalScroll leaves the height unbounded, so the row height is derived: a
                // 24.sp line height plus 16.dp gives 40.dp, times the default 3 visible rows gives
                // 120.dp.
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    WheelPicker(letters, 0, { _, _ -> }, Modifier.testTag("derived"), textStyle = TextStyle(lineHeight = 24.sp))
                }
            }
        }
        rule.onNodeWithTag("explicit").assertHeightIsEqualTo(150.dp)
        rule.onNodeWithTag("bounded").assertHeightIsEqualTo(100.dp)
        rule.onNodeWithTag("derived").assertHeightIsEqualTo((24 + 16).dp * 3)
    }

    @Test
    fun evenVisibleItemCountIsRefused() {
        // The even count throws during setContent, and its message is checked exactly.
        val error = assertThrows(IllegalArgumentException::class.java) {
            rule.setContent { WheelPicker(letters, 0, { _, _ -> }, visibleItemCount = 4) }
        }
        assertEquals("visibleItemCount must be odd, but was 4", error.message)
    }

    @Test
    fun containerRatioIsTheRowCountFlatAndTheProjectedSpanOnADrum() {
        // On a flat strip the ratio equals the row count.
        assertEquals(5f, wheelContainerRatio(5, 1, cylindrical = false))
        assertEquals(1f, wheelContainerRatio(1, 1, cylindrical = true))
        assertEquals(3f, wheelContainerRatio(3, 1, cylindrical = true), 1e-4f)
        // On a drum, five rows project to about 4.46 row heights, which is less than the flat 5,
        // while one and three rows keep ratios of 1 and 3.
        assertEquals(1f + 2f * 1.7320508f, wheelContainerRatio(5, 1, cylindrical = true), 1e-4f)
    }

    @Test
    fun derivedRowHeightTakesTheSpLineHeightElseTheFontSizeElse48Dp() {
        val density = Density(2f)
        // At density 2, the sp line height gives 40.dp and 16.dp is added, making 56.dp; the font
        // size is not used.
        assertEquals(56.dp, deriveItemHeight(TextStyle(lineHeight = 40.sp, fontSize = 10.sp), density))
        // An em line height is passed over, so the row comes from the 20.sp font size and measures
        // 40.dp.
        assertEquals(40.dp, deriveItemHeight(TextStyle(lineHeight = 2.em, fontSize = 20.sp), density))
        // With neither a line height nor a font size set, the result is 64.dp: the 48.dp fallback
        // plus the same 16.dp added in the first case.
        assertEquals(64.dp, deriveItemHeight(TextStyle(), density))
    }
}
