package ai.asleep.compose.wheelpicker

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.pager.PageSize
import androidx.compose.foundation.pager.PagerDefaults
import androidx.compose.foundation.pager.PagerSnapDistance
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnitType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.drop
import kotlin.math.abs
import kotlin.math.sin

/**
 * A scroll-wheel picker for one list of labels. Its [VerticalPager] handles scrolling and
 * snapping.
 *
 * `items` is the label to show for each value, and `initialIndex` / `onValueChange` speak plain
 * indices into it.
 *
 * With `cylindrical = true` (the default) the center item sits flat and the items around it bend
 * away above and below like a drum seen edge-on, fading toward the edges; [peekItemCount] rows
 * beyond the [visibleItemCount] centered ones stay partly visible. With `cylindrical = false` the
 * wheel is a flat strip of [visibleItemCount] rows.
 *
 * With `repeatable = true` the underlying page count is near-infinite and page `p` displays
 * `items[p % items.size]`, so scrolling wraps in both directions and the picked index is
 * `settledPage % items.size`. With `repeatable = false` the settled page is the index directly.
 *
 * Row height: an explicit [itemHeight] takes precedence; otherwise a bounded parent height is
 * divided by [wheelContainerRatio]; otherwise the row height is derived from [textStyle]
 * ([deriveItemHeight]). With [fadeEdges] (the default) the top and bottom edges fade to
 * transparent.
 */
@Composable
fun WheelPicker(
    items: List<String>,
    initialIndex: Int,
    onValueChange: (index: Int, label: String) -> Unit,
    modifier: Modifier = Modifier,
    visibleItemCount: Int = 3,
    peekItemCount: Int = 1,
    itemHeight: Dp? = null,
    repeatable: Boolean = false,
    textStyle: TextStyle = MaterialTheme.typography.headlineLarge,
    textColor: Color = MaterialTheme.colorScheme.onSurface,
    cylindrical: Boolean = true,
    fadeEdges: Boolean = true,
) {
    // An odd count leaves one row exactly at the center with the same number of rows on each side.
    require(visibleItemCount % 2 == 1) { "visibleItemCount must be odd, but was $visibleItemCount" }

    // Absolute starting page. In repeatable mode it's placed in the middle of the near-infinite range
    // at the correct offset so it lands on initialIndex; in linear mode the page IS the index.
    val initialPage = remember(items.size, initialIndex, repeatable) {
        // Rounding down to a multiple of items.size first keeps page % size equal to initialIndex.
        // For 24 items the base is 1073741808, and starting mid-range leaves about a billion pages
        // of scroll each way.
        if (repeatable) (Int.MAX_VALUE / 2 / items.size) * items.size + initialIndex
        else initialIndex
    }
    // Near-infinite in repeatable mode so the wheel can wrap; otherwise one page per item.
    val pageCount = remember(repeatable, items) {
        { if (repeatable) Int.MAX_VALUE else items.size }
    }
    val pagerState = rememberPagerState(initialPage = initialPage, pageCount = pageCount)

    // `onValueChange` / `items` are read inside `LaunchedEffect(pagerState)`, which never restarts after
    // the first composition (keyed only on pagerState); `rememberUpdatedState` keeps the latest values
    // visible to that long-lived collector.
    val currentOnValueChange by rememberUpdatedState(onValueChange)
    val currentItems by rememberUpdatedState(items)

    // Fire onValueChange on each settle. In repeat mode the settled PAGE is a huge absolute number, so
    // translate it to an index with a modulo; `drop(1)` skips the construction-time
    // initial value so onValueChange doesn't fire at init.
    LaunchedEffect(pagerState) {
        // settledPage changes only once scrolling has stopped, so a fling across many rows reports
        // one value, not each row passed.
        snapshotFlow { pagerState.settledPage }
            .drop(1)
            .collect { page ->
                val list = currentItems
                // An empty list would make the modulo below divide by zero, so nothing is
                // reported.
                if (list.isEmpty()) return@collect
                val index = (page % list.size).coerceAtMost(list.lastIndex)
                currentOnValueChange(index, list[index])
            }
    }
    // BoxWithConstraints so the row height can be fitted to the height the parent allows.
    val density = LocalDensity.current
    BoxWithConstraints(modifier.fillMaxWidth()) {
        val ratio = wheelContainerRatio(visibleItemCount, peekItemCount, cylindrical)
        // The rendered row height. Explicit `itemHeight` is exact. A bounded, non-zero parent height
        // is split by the container ratio. Otherwise the row height falls back to
        // `deriveItemHeight`, driven by the text style.
        val effectiveHeight = itemHeight ?: if (constraints.hasBoundedHeight && maxHeight > 0.dp) {
            // Dividing by the ratio makes wheelHeight below come out equal to maxHeight.
            maxHeight / ratio
        } else {
            deriveItemHeight(textStyle, density)
        }
        val wheelHeight = effectiveHeight * ratio
        // Edge fade: composite the wheel offscreen and erase (`DstIn`) with a vertical
        // transparent → opaque → transparent gradient, so the top/bottom edges dissolve
        // instead of hard-cutting a row in half.
        val fade = if (fadeEdges) Modifier
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
            .drawWithContent {
                // Content is drawn first so DstIn multiplies its alpha by the gradient. The
                // Offscreen layer keeps the erase from reaching whatever is drawn behind the
                // wheel.
                drawContent()
                drawRect(
                    Brush.verticalGradient(0f to Color.Transparent, 0.5f to Color.Black, 1f to Color.Transparent),
                    blendMode = BlendMode.DstIn,
                )
            }
        else Modifier
        // PagerSnapDistance.atMost(100) caps one fling at 100 rows, which bounds travel in
        // repeatable mode where the page range is near-infinite.
        VerticalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxWidth()
                .height(wheelHeight)
                .then(fade),
            // Center the current page vertically within the wheel.
            contentPadding = PaddingValues(vertical = (wheelHeight - effectiveHeight) / 2),
            pageSize = PageSize.Fixed(effectiveHeight),
            beyondViewportPageCount = peekItemCount,
            flingBehavior = PagerDefaults.flingBehavior(
                state = pagerState,
                pagerSnapDistance = PagerSnapDistance.atMost(100),
                // A lower threshold lets a shorter swipe move on to the next row.
                snapPositionalThreshold = 0.25f
            ),
        ) { page ->
            // The bending lives on a graphicsLayer applied after `fillMaxSize`, and only when
            // `cylindrical`. The pager reads happen inside the layer block, so scrolling only
            // re-runs the layer, not this composition.
            val cylinderModifier = if (cylindrical) Modifier.graphicsLayer(
                remember<GraphicsLayerScope.() -> Unit>(visibleItemCount, peekItemCount, page, pagerState) {
                    {
                        // An odd visibleItemCount makes this a whole number, e.g. 2 for five rows.
                        val half = (visibleItemCount - 1) / 2f
                        // The outermost slot drawn sits `half + peekItemCount` rows off center.
                        val halfSpan = half + peekItemCount
                        // Degrees per item slot: 90° spans all the drawn slots on one side, so
                        // each consecutive item bends by an equal step. A lone row with no peek
                        // rows counts as one slot, so the step stays finite.
                        val rotationSeparationDeg = MAX_OUTER_ANGLE_DEG / halfSpan.coerceAtLeast(1f)
                        val rotationSeparationRad = rotationSeparationDeg * RAD_PER_DEG
                        // This item's position relative to the (fractionally-advancing) center.
                        val pageOffset = (page - pagerState.currentPage) - pagerState.currentPageOffsetFraction
                        // Clamped so a row beyond the outermost drawn slot never tilts past
                        // edge-on.
                        val rotationXDeg = (pageOffset * rotationSeparationDeg)
                            .coerceIn(-MAX_OUTER_ANGLE_DEG, MAX_OUTER_ANGLE_DEG)
                        val rotationXRad = rotationXDeg * RAD_PER_DEG
                        // Move the item from its flat position `pageOffset·h` to its projected
                        // position `R·sin(θ)` on the cylinder.
                        val radius = size.height / sin(rotationSeparationRad)
                        // R = h / sin(step) puts the neighbouring row (θ = step) at R·sin(step) =
                        // h, exactly where the pager already draws it flat. With 3 visible and 1
                        // peek (step 45°), offset 2 gives θ = 90° and R ≈ 1.414h, so translationY
                        // ≈ 1.414h − 2h = −0.586h.
                        translationY = radius * sin(rotationXRad) - pageOffset * size.height
                        rotationX = -rotationXDeg
                        // Items beyond the visible rows fade out linearly over `peekItemCount` rows.
                        alpha = (1f - ((abs(pageOffset) - half) / peekItemCount.toFloat().coerceAtLeast(0.25f))).coerceIn(0f, 1f)
                    }
                }
            ) else Modifier
            // fillMaxSize makes the layer as tall as the fixed page size, so size.height in the
            // bend equals effectiveHeight.
            Box(modifier = Modifier.fillMaxSize().then(cylinderModifier), contentAlignment = Alignment.Center) {
                // `items[page % items.size]` for both modes: absolute page modulo is the index;
                // a non-repeatable page is already in range, so `% .size` is a no-op.
                Text(text = items[page % items.size], color = textColor, style = textStyle)
            }
        }
    }
}

// Rotation of the outermost drawn slot.
private const val MAX_OUTER_ANGLE_DEG = 90f

private const val RAD_PER_DEG = 0.017453292f // π/180

/**
 * The height of the wheel in item rows. A flat wheel is exactly `visibleItemCount` rows. A
 * cylindrical wheel spans the projected centers of its outermost visible rows on both sides, plus
 * one row.
 */
internal fun wheelContainerRatio(visibleItemCount: Int, peekItemCount: Int, cylindrical: Boolean): Float = when {
    !cylindrical -> visibleItemCount.toFloat()
    // A single row has nothing to bend.
    visibleItemCount == 1 -> 1f
    else -> {
        val maxOffset = (visibleItemCount - 1) / 2f
        val outerOffset = maxOffset + peekItemCount
        val anglePerSlotRad = MAX_OUTER_ANGLE_DEG * RAD_PER_DEG / outerOffset
        // The edge angle is maxOffset / outerOffset of 90°, e.g. 2/3 of 90° = 60° for 5 visible
        // and 1 peek.
        val edgeAngleRad = maxOffset * anglePerSlotRad
        // Projected center of the outermost visible row, in row heights from the middle.
        val edgeCenter = sin(edgeAngleRad) / sin(anglePerSlotRad)
        // With 5 visible and 1 peek the step is 30° and the edge row sits at 60°, so edgeCenter =
        // sin 60° / sin 30° ≈ 1.732 and the ratio is about 4.46 rows. With 3 visible and 1 peek it
        // comes out at exactly 3.
        2f * edgeCenter + 1f
    }
}

/**
 * Picker-wheel row height derived from the text style when the parent supplies no bounded
 * height. Uses the style's line height, else 1.2× its font size, else 48.dp, plus 16.dp of
 * breathing room.
 */
internal fun deriveItemHeight(textStyle: TextStyle, density: Density): Dp {
    val baseLineHeightPx: Float = with(density) {
        // Only sp units are converted with toPx here; an em or unspecified line height falls
        // through to the font size, then to the fixed 48.dp.
        if (textStyle.lineHeight.type == TextUnitType.Sp) {
            textStyle.lineHeight.toPx()
        } else if (textStyle.fontSize.type == TextUnitType.Sp) {
            textStyle.fontSize.toPx() * 1.2f
        } else {
            48.dp.toPx()
        }
    }
    // A 40.sp line height at font scale 1 gives 40.dp + 16.dp = 56.dp.
    return with(density) { baseLineHeightPx.toDp() } + 16.dp
}

/** Preview of a wheel with three visible items. */
@Preview(name = "vIC=3", showBackground = true, backgroundColor = 0xFFF)
@Composable
private fun WheelPickerPreviewVIC3() {
    MaterialTheme {
        WheelPicker(
            items = (0 until 24).map { it.toString() },
            initialIndex = 0,
            onValueChange = { _, _ -> },
            visibleItemCount = 3,
        )
    }
}

/** See [WheelPickerPreviewVIC3]. */
@Preview(name = "vIC=5", showBackground = true, backgroundColor = 0xFFF)
@Composable
private fun WheelPickerPreviewVIC5() {
    MaterialTheme {
        WheelPicker(
            items = (0 until 24).map { it.toString() },
            initialIndex = 0,
            onValueChange = { _, _ -> },
            visibleItemCount = 5,
        )
    }
}

/** See [WheelPickerPreviewVIC3]. */
@Preview(name = "vIC=7", showBackground = true, backgroundColor = 0xFFF)
@Composable
private fun WheelPickerPreviewVIC7() {
    MaterialTheme {
        WheelPicker(
            items = (0 until 24).map { it.toString() },
            initialIndex = 0,
            onValueChange = { _, _ -> },
            visibleItemCount = 7,
        )
    }
}
