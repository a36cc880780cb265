/*
 * Labels the send button from the sending flag; reading its value lets Compose recompose when it
 * changes.
 */
package com.evrarel.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.SendButtonLabel(sending: MutableState<Boolean>) {
    Text(
        when {
            sending.value -> "Sending…"
            else -> "Send report"
        },
    )
}
