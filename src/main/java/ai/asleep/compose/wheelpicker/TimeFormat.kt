package ai.asleep.compose.wheelpicker

/**
 * An exhaustive when over this enum needs only these two branches.
 */
enum class TimeFormat {
    /** 12-hour AM/PM format, e.g. 5:30 PM. */
    HOUR_12,
    /** 24-hour format, e.g. 17:30. */
    HOUR_24,
}
