package nl.jalnevia.app.ui.contacts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Content of the retry button.
internal val tryAgainLabel: @Composable RowScope.() -> Unit = { Text("Try again") }
