/*
 * Renders a titled card of toggle rows, each showing a name, a count badge and a switch.
 * IncludeCard reads each row's on/off value from an IncludeCardState by the row's key and writes
 * taps straight back into that state's snapshot map, which makes Compose redraw the affected rows.
 * When no state is passed, rememberIncludeCardState builds one with every key on and keeps it
 * across recompositions until the rows list changes. A caller can pass in its own state to read
 * the user's choices outside the card.
 */
package com.evrarel.ui.details

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evrarel.ui.ThemeTokens.ThemeColors

/**
 * Passing a state built from a different rows list is allowed; any row whose key is absent from it
 * shows as off until toggled, because isChecked falls back to false.
 */
@Composable
fun IncludeCard(
    rows: List<IncludeRowSpec>,
    state: IncludeCardState = rememberIncludeCardState(rows),
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        Text(
            text = "Include in this report",
            color = ThemeColors.WhiteText60,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 1.5.sp,
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
        )

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = ThemeColors.CardBg.copy(alpha = 0.5f),
            border = BorderStroke(1.dp, ThemeColors.WhiteText08),
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {
                // Rows are drawn in list order; rows sharing a key read and write the same map
                // entry, so toggling one flips both.
                rows.forEachIndexed { index, row ->
                    IncludeRow(
                        row = row,
                        checked = state.isChecked(row.key),
                        onCheckedChange = { state.checkedStates[row.key] = it },
                    )
                    // Dividers go only between rows: three rows get dividers after indices 0 and
                    // 1, and an empty list draws an empty bordered surface.
                    if (index < rows.size - 1) {
                        HorizontalDivider(thickness = 1.dp, color = ThemeColors.WhiteText08)
                    }
                }
            }
        }
    }
}

@Composable
private fun IncludeRow(
    row: IncludeRowSpec,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // Tapping anywhere on the row sends the negation of the current value, the same change the
    // switch itself reports.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onCheckedChange(!checked) }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = row.name,
            color = ThemeColors.WhiteText90,
            fontSize = 14.5.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.weight(1f),
        )
        // A 999.dp corner radius exceeds half the badge height, so the clip and the border both
        // render as a pill.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(ThemeColors.Chip40.copy(alpha = 0.6f))
                .border(1.dp, ThemeColors.WhiteText08, RoundedCornerShape(999.dp))
                .padding(horizontal = 8.dp, vertical = 3.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                text = row.count,
                color = ThemeColors.WhiteText60,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
            )
        }
        Spacer(Modifier.width(12.dp))
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = ThemeColors.SwitchOn,
                checkedBorderColor = ThemeColors.SwitchOn,
                uncheckedThumbColor = Color.White,
                uncheckedTrackColor = ThemeColors.WhiteText60.copy(alpha = 0.3f),
                uncheckedBorderColor = ThemeColors.WhiteText60.copy(alpha = 0.3f),
            ),
        )
    }
}

// Every row starts out included.
@Composable
fun rememberIncludeCardState(rows: List<IncludeRowSpec>): IncludeCardState = remember(rows) {
    // remember(rows) rebuilds this state whenever the rows list changes by equality, which resets
    // every toggle back to on.
    IncludeCardState(
        initial = LinkedHashMap<String, Boolean>().apply {
            rows.forEach { put(it.key, true) }
        },
    )
}
