/*
 * Enumerates the two positions, start and end, that a period can take.
 */
package ai.asleep.compose.wheelpicker

enum class PeriodPosition {
    START,
    END,
}
