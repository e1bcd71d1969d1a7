/*
 * Builds one Material 3 color scheme for dark mode and one for light mode from the raw palette. It
 * then wraps content in a MaterialTheme that uses whichever scheme the chosen ThemeMode selects.
 * Both schemes are built once at file level and reused on every recomposition.
 */
package nl.jalnevia.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

private val DarkScheme: ColorScheme = darkColorScheme(
    primary = AccentTeal,
    onPrimary = OnAccentDark,
    primaryContainer = AccentTealDark,
    onPrimaryContainer = AccentTeal,
    secondary = AccentTeal,
    background = DarkBackground,
    onBackground = DarkOnBackground,
    surface = DarkSurface,
    onSurface = DarkOnBackground,
    surfaceVariant = DarkSurfaceVariant,
    onSurfaceVariant = DarkOnSurfaceVariant,
    error = Danger,
)

/**
 * Light mode uses the bright AccentTeal as primaryContainer with the dark OnAccentDark on it,
 * which reverses the dark scheme's pairing.
 */
private val LightScheme: ColorScheme = lightColorScheme(
    primary = AccentTealLight,
    onPrimary = OnAccentLight,
    primaryContainer = AccentTeal,
    onPrimaryContainer = OnAccentDark,
    secondary = AccentTealLight,
    background = LightBackground,
    onBackground = LightOnBackground,
    surface = LightSurface,
    onSurface = LightOnBackground,
    surfaceVariant = LightSurfaceVariant,
    onSurfaceVariant = LightOnSurfaceVariant,
    error = Danger,
)

@Composable
fun JalneViaTheme(
    mode: ThemeMode = ThemeMode.DARK,
    content: @Composable () -> Unit,
) {
    // SYSTEM follows the device's dark setting, while DARK and LIGHT ignore it.
    val isDark = when (mode) {
        ThemeMode.DARK -> true
        ThemeMode.LIGHT -> false
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
    }
    MaterialTheme(
        colorScheme = if (isDark) DarkScheme else LightScheme,
        content = content,
    )
}
