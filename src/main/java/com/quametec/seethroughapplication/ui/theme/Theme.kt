/*
 * Applies MaterialTheme with its default colour scheme, typography and shapes to content.
 */
package com.quametec.seethroughapplication.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun SeeThroughApplicationTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
