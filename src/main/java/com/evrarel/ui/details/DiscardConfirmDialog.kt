/*
 * Confirms a discard. A 60% black scrim fills the screen and calls onDismiss when tapped, with a
 * centred card holding the question, a warning and two buttons. Neither callback hides the dialog;
 * the caller has to stop showing it.
 */
package com.evrarel.ui.details

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evrarel.ui.ThemeTokens.ThemeColors

/** Asks before a report in progress is thrown away; a tap beside the card keeps editing. */
@Composable
fun DiscardConfirmDialog(onDismiss: () -> Unit, onConfirm: () -> Unit) {
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)).clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        // Material 3's Surface takes the pointer input on the card, so taps on it do not reach the
        // scrim's onDismiss.
        Surface(shape = RoundedCornerShape(16.dp), color = ThemeColors.surface) {
            // The card has 20 dp of inner padding, with 8 dp between the title, the warning and
            // the button row.
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Discard this report?", color = ThemeColors.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text("The screenshot, title and description will be lost.", color = ThemeColors.textSecondary, fontSize = 13.sp)
                // The buttons sit at the card's trailing edge.
                Row(Modifier.align(Alignment.End)) {
                    // Same outcome as tapping the scrim.
                    TextButton(onClick = onDismiss) { Text("Keep editing", color = ThemeColors.text) }
                    // The only control that calls onConfirm, drawn in the danger red.
                    TextButton(onClick = onConfirm) { Text("Discard", color = ThemeColors.danger) }
                }
            }
        }
    }
}
