/*
 * Stores a single composable that draws a heading in the theme's medium title style, created once
 * as a top-level value and reused wherever it is referenced.
 */
package nl.jalnevia.app.ui.info

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The LazyItemScope receiver means it can only run inside a lazy list item, and the 8 dp bottom
 * padding separates it from the entries below.
 */
internal val `lambda-27077542`: @Composable LazyItemScope.() -> Unit = { Text(text = "libsignal's own components", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(bottom = 8.dp)) }
