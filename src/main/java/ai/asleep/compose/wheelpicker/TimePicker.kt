package ai.asleep.compose.wheelpicker

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import java.text.DateFormatSymbols
import java.time.LocalTime
import java.util.Locale

import kotlinx.coroutines.flow.drop

/**
 * A time picker built from three [WheelPicker] columns (hour, minute, optional period).
 *
 * The displayed time adapts to [locale] and [format]. Period labels are derived from the
 * locale via [DateFormatSymbols] and shown in [TimeFormat.HOUR_12].
 *
 * @param initialTime The time to display initially.
 * @param onTimeChange Callback invoked with the new [LocalTime] on every change.
 * @param modifier Modifier for this composable.
 * @param visibleItemCount Total visible rows in each wheel.
 * @param itemHeight Row height. If null, derived from the text styles and max'd to match heights.
 * @param format Hour display format: 12-hour (with period) or 24-hour.
 * @param periodPosition Where to place the AM/PM wheel (only for [TimeFormat.HOUR_12]).
 * @param locale Locale used for period labels and number formatting.
 * @param hourFormatter Optional formatter for hour integers (1..12 or 0..23).
 * @param minuteFormatter Optional formatter for minute integers (0..59).
 * @param hourTextStyle Text style for hours.
 * @param minuteTextStyle Text style for minutes.
 * @param periodTextStyle Text style for the AM/PM wheel.
 * @param separator Separator between hour and minute wheels; null to hide.
 * @param separatorTextStyle Text style for the separator.
 * @param dividerColor Color of the dividers around the selected row.
 * @param dividerThickness Thickness of the dividers; null to disable them.
 * @param cylindrical Whether to apply a cylindrical 3D effect.
 * @param fadeEdges Whether to fade the wheel edges.
 */
@Composable
public fun TimePicker(
    initialTime: LocalTime,
    onTimeChange: (time: LocalTime) -> Unit,
    modifier: Modifier = Modifier,
    visibleItemCount: Int = 3,
    itemHeight: Dp? = null,
    format: TimeFormat = TimeFormat.HOUR_12,
    periodPosition: PeriodPosition = PeriodPosition.START,
    locale: Locale = Locale.getDefault(),
    hourFormatter: ((Int) -> String)? = null,
    minuteFormatter: ((Int) -> String)? = null,
    hourTextStyle: TextStyle = MaterialTheme.typography.headlineLarge,
    minuteTextStyle: TextStyle = MaterialTheme.typography.headlineLarge,
    periodTextStyle: TextStyle = MaterialTheme.typography.headlineSmall,
    separator: String? = ":",
    separatorTextStyle: TextStyle = MaterialTheme.typography.headlineSmall,
    dividerColor: Color = MaterialTheme.colorScheme.outline,
    dividerThickness: Dp? = 1.dp,
    cylindrical: Boolean = true,
    fadeEdges: Boolean = true,
) {
    // The lookup reruns only when the locale changes.
    val localizedPeriods = remember(locale) { getLocalizedPeriods(locale) }

    // Convert the initial time into state values matching the selected format.
    val initialHour =
        remember(format, initialTime) {
            when (format) {
                TimeFormat.HOUR_12 ->
                    when {
                        // Midnight shows as 12 and afternoon hours drop by 12, so 0 becomes 12 and
                        // 13 becomes 1. Noon stays 12.
                        initialTime.hour == 0 -> 12
                        initialTime.hour > 12 -> initialTime.hour - 12
                        else -> initialTime.hour
                    }
                TimeFormat.HOUR_24 -> initialTime.hour
            }
        }

    val initialPeriod =
        remember(initialTime) {
            // The period comes from the 24-hour hour, so noon (12) counts as PM and midnight (0)
            // as AM.
            if (initialTime.hour < 12) Period.AM else Period.PM
        }

    // Keyed on format, so the hour is re-seeded when the format flips, because its range differs
    // (1..12 vs 0..23). Minute and period are not keyed and keep their selection.
    var selectedHour by remember(format) { mutableIntStateOf(initialHour) }
    var selectedMinute by remember { mutableIntStateOf(initialTime.minute) }
    var selectedPeriod by remember { mutableStateOf(initialPeriod) }

    // Pre-compute items to avoid re-allocating per recomposition.
    val hourItems =
        remember(format, locale, hourFormatter) {
            val source = if (format == TimeFormat.HOUR_12) 1..12 else 0..23
            // A caller-supplied formatter replaces the default for both formats.
            val formatHour = hourFormatter
                ?: when (format) {
                    TimeFormat.HOUR_12 -> { i: Int -> "%d".format(locale, i) }
                    // Hours are zero-padded to two digits with the locale's number formatting,
                    // e.g. 7 becomes "07". The 12-hour default is unpadded.
                    TimeFormat.HOUR_24 -> { i: Int -> "%02d".format(locale, i) }
                }
            source.map(formatHour)
        }
    // The order is AM then PM. Index-based selection on this wheel relies on it.
    val periodItems = remember(localizedPeriods) { listOf(localizedPeriods.am, localizedPeriods.pm) }
    val minuteItems = remember(locale, minuteFormatter) {
        (0..59).map(minuteFormatter ?: { i: Int -> "%02d".format(locale, i) })
    }

    // Initial index of each wheel.
    val hourInitialIndex = if (format == TimeFormat.HOUR_12) initialHour - 1 else initialHour
    // Minute items are 0..59 in order, so the minute value is also its index.
    val minuteInitialIndex = initialTime.minute
    // Index 0 is AM and 1 is PM, matching the order of periodItems.
    val periodInitialIndex = if (initialPeriod == Period.AM) 0 else 1

    // The 12-hour wheel lists 1..12, so index 0 means hour 1. The 24-hour wheel lists 0..23, so
    // the index is the hour itself.
    val onHourChange = remember(format) { { index: Int, _: String -> selectedHour = if (format == TimeFormat.HOUR_12) index + 1 else index } }
    val onMinuteChange = remember { { index: Int, _: String -> selectedMinute = index } }
    // The period is resolved by its label, not its index. Any label other than the locale's AM
    // string maps to PM.
    val onPeriodChange = remember(localizedPeriods) { { _: Int, label: String -> selectedPeriod = if (label == localizedPeriods.am) Period.AM else Period.PM } }

    // Report every change of the selection to the caller, skipping the initial value.
    val currentOnTimeChange by rememberUpdatedState(onTimeChange)
    // Keyed on format, so a format switch restarts the flow with the new conversion. The restarted
    // flow also drops its first value, so switching format alone reports nothing.
    LaunchedEffect(format) {
        // The block reads selectedHour, selectedMinute and selectedPeriod, so a change to any of
        // them emits a new time.
        snapshotFlow {
            val hour24 =
                when (format) {
                    TimeFormat.HOUR_24 -> selectedHour
                    TimeFormat.HOUR_12 -> when (selectedPeriod) {
                        // A 12-hour selection maps back to 24-hour time: 12 AM becomes 0, 12 PM
                        // stays 12, and any other PM hour gains 12 (3 PM gives 15). Because the
                        // hour wheel only yields 1..12 here, the result stays within 0..23, as
                        // LocalTime.of requires.
                        Period.AM -> if (selectedHour == 12) 0 else selectedHour
                        Period.PM -> if (selectedHour == 12) 12 else selectedHour + 12
                    }
                }
            LocalTime.of(hour24, selectedMinute)
        }
            .drop(1)
            .collect { currentOnTimeChange(it) }
    }

    val density = LocalDensity.current
    // When no explicit itemHeight is given, derive each wheel's row height from its text
    // style and take the max, so every wheel's selected slot fits its text.
    val resolvedItemHeight =
        itemHeight ?: remember(periodTextStyle, hourTextStyle, minuteTextStyle, density) {
            listOf(periodTextStyle, hourTextStyle, minuteTextStyle)
                .maxOf { deriveItemHeight(it, density) }
        }
    // Container height is the row height scaled by the wheel's container ratio.
    val containerHeight = resolvedItemHeight * wheelContainerRatio(visibleItemCount, peekItemCount = 1, cylindrical = cylindrical)
    Box(modifier = modifier.height(containerHeight), contentAlignment = Alignment.TopStart) {
        if (dividerThickness != null) {
            // The two dividers enclose a gap exactly one row high, centered in the container, so
            // they frame the selected row.
            Column(modifier = Modifier.align(Alignment.Center)) {
                HorizontalDivider(thickness = dividerThickness, color = dividerColor)
                Box(modifier = Modifier.height(resolvedItemHeight).fillMaxWidth())
                HorizontalDivider(thickness = dividerThickness, color = dividerColor)
            }
        }
        Row(
            modifier = Modifier.fillMaxHeight(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each wheel takes an equal share of the row width via weight(1f).
            val periodWheel: @Composable RowScope.() -> Unit = {
                WheelPicker(
                    items = periodItems,
                    initialIndex = periodInitialIndex,
                    onValueChange = onPeriodChange,
                    modifier = Modifier.weight(1f),
                    visibleItemCount = visibleItemCount,
                    itemHeight = resolvedItemHeight,
                    textStyle = periodTextStyle,
                    cylindrical = cylindrical,
                    fadeEdges = fadeEdges,
                )
            }

            // The period wheel appears only in 12-hour format, either before the hour wheel or
            // after the minute wheel.
            if (format == TimeFormat.HOUR_12 && periodPosition == PeriodPosition.START) {
                periodWheel()
            }

            // Hour wheel is wrapped in `key(format)` so it is recreated when the user
            // flips between 24-hour and 12-hour.
            key(format) {
                WheelPicker(
                    items = hourItems,
                    initialIndex = hourInitialIndex,
                    onValueChange = onHourChange,
                    modifier = Modifier.weight(1f),
                    visibleItemCount = visibleItemCount,
                    itemHeight = resolvedItemHeight,
                    textStyle = hourTextStyle,
                    cylindrical = cylindrical,
                    fadeEdges = fadeEdges,
                )
            }

            if (separator != null) {
                Text(
                    text = separator,
                    textAlign = TextAlign.Center,
                    style = separatorTextStyle,
                )
            }

            WheelPicker(
                items = minuteItems,
                initialIndex = minuteInitialIndex,
                onValueChange = onMinuteChange,
                modifier = Modifier.weight(1f),
                visibleItemCount = visibleItemCount,
                itemHeight = resolvedItemHeight,
                textStyle = minuteTextStyle,
                cylindrical = cylindrical,
                fadeEdges = fadeEdges,
            )

            if (format == TimeFormat.HOUR_12 && periodPosition == PeriodPosition.END) {
                periodWheel()
            }
        }
    }
}

/**
 * Private at top level, so only this file can use it; exactly two values.
 */
private enum class Period {
    AM,
    PM,
}

/**
 * Private at top level, so visible only inside this file; holds one label per period.
 */
private data class LocalizedPeriods(
    val am: String,
    val pm: String,
)

/** Reads the locale-aware AM/PM labels ("AM"/"PM", "صباحاً"/"مساءً", etc.). */
private fun getLocalizedPeriods(locale: Locale): LocalizedPeriods {
    // amPmStrings holds the AM label at index 0 and the PM label at index 1.
    val amPm = DateFormatSymbols.getInstance(locale).amPmStrings
    return LocalizedPeriods(am = amPm[0], pm = amPm[1])
}

@Preview(showBackground = true, backgroundColor = 0xFFF)
@Composable
private fun TimePickerPreview() {
    MaterialTheme {
        var time by remember { mutableStateOf(LocalTime.of(14, 35)) }
        var lunchTime by remember { mutableStateOf(LocalTime.of(12, 30)) }

        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            TimePicker(
                initialTime = time,
                onTimeChange = { time = it },
                modifier = Modifier.height(210.dp),
            )

            TimePicker(
                initialTime = lunchTime,
                onTimeChange = { lunchTime = it },
                format = TimeFormat.HOUR_12,
                periodPosition = PeriodPosition.END,
                hourTextStyle = MaterialTheme.typography.titleLarge,
                minuteTextStyle = MaterialTheme.typography.titleLarge,
                modifier = Modifier.height(180.dp),
            )
        }
    }
}
