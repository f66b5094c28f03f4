package ai.asleep.compose.wheelpicker

/**
 * Private at top level, so visible only inside this file; holds one label per period.
 */
private data class LocalizedPeriods(
    val am: String,
    val pm: String,
)
