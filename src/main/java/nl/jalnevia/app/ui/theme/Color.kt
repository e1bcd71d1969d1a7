/*
 * Fixed ARGB colors for the dark and light palettes, kept internal to the module. Theme.kt maps
 * them into Material color roles, so a change here shows up wherever that role is used.
 */
package nl.jalnevia.app.ui.theme

import androidx.compose.ui.graphics.Color

// Raw palette, consumed through the color schemes in Theme.kt.

// Dark
internal val DarkBackground = Color(0xFF0B0F12)
internal val DarkSurface = Color(0xFF14191D)
internal val DarkSurfaceVariant = Color(0xFF1E262B)
internal val DarkOnBackground = Color(0xFFE3E7E9)
internal val DarkOnSurfaceVariant = Color(0xFFAAB4B8)
internal val AccentTeal = Color(0xFF3DDAC6)
internal val AccentTealDark = Color(0xFF0F5C52)
internal val OnAccentDark = Color(0xFF00201C)

// Light
internal val LightBackground = Color(0xFFF7FAFA)
internal val LightSurface = Color(0xFFFFFFFF)
internal val LightSurfaceVariant = Color(0xFFE4EBEC)
internal val LightOnBackground = Color(0xFF14191D)
internal val LightOnSurfaceVariant = Color(0xFF445054)
internal val AccentTealLight = Color(0xFF0F7D6E)
internal val OnAccentLight = Color(0xFFFFFFFF)

/**
 * Danger is the error role in both schemes, so changing it affects dark and light mode alike.
 */
internal val Danger = Color(0xFFCF6679)
