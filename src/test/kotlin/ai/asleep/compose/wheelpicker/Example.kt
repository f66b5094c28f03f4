/*
 * Shows a desktop Compose window with a 12-hour TimePicker starting at 14:35 above a five-colour
 * WheelPicker, and prints each time or index-and-label pair the pickers report to standard output.
 */
package ai.asleep.compose.wheelpicker

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import java.time.LocalTime

/** The README's example: a window with both pickers, printing every value they report. */
fun main() = application {
    Window(onCloseRequest = ::exitApplication, title = "Wheel pickers") {
        MaterialTheme {
            Column {
                TimePicker(initialTime = LocalTime.of(14, 35), onTimeChange = { println("time: $it") })
                // With repeatable set, the colour wheel wraps from its last label back to its
                // first.
                WheelPicker(
                    items = listOf("red", "green", "blue", "yellow", "purple"),
                    initialIndex = 0,
                    onValueChange = { index, label -> println("wheel: $index $label") },
                    repeatable = true,
                )
            }
        }
    }
}
