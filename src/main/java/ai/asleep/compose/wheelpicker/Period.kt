package ai.asleep.compose.wheelpicker

/**
 * Private at top level, so only this file can use it; exactly two values.
 */
private enum class Period {
    AM,
    PM,
}
