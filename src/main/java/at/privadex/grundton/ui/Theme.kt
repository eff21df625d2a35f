/*
 * Holds the app's fixed colour constants, a Montserrat font family and the typography and dark
 * colour scheme built from them. GrundtonTheme passes that scheme and typography to MaterialTheme,
 * so composables inside it read these values through MaterialTheme. Code can also reference the
 * top-level constants directly, outside any theme.
 */
package at.privadex.grundton.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import at.privadex.grundton.R

val Teal = Color(0xFF008080)
val TealBright = Color(0xFF3FB8B8)
val Gold = Color(0xFFF2B705)
val NightBg = Color(0xFF07100F)
val NightSurface = Color(0xFF0E1A19)
val TextPrimary = Color(0xFFD6E2E0)
val TextMuted = Color(0xFF74908C)
val Hairline = Color(0xFF1B2B29)

/**
 * These five colours are not mapped into GrundtonColors, so no MaterialTheme colour role ever
 * returns them; they are reachable only by referencing the constants directly.
 */
val PaperWhite = Color(0xFFFAF7F1)
val InkOnPaper = Color(0xFF243330)
val GoldInk = Color(0xFFA07405)
val LimitEasing = Color(0xFFF07F2E)
val LimitHard = Color(0xFFE0483C)

/**
 * Only Normal, Medium and SemiBold have font resources, and every style in GrundtonTypography uses
 * one of these three weights.
 */
val Montserrat = FontFamily(
    Font(R.font.montserrat_regular, FontWeight.Normal),
    Font(R.font.montserrat_medium, FontWeight.Medium),
    Font(R.font.montserrat_semibold, FontWeight.SemiBold),
)

/**
 * Only these seven roles are set; every other Typography role keeps its Material 3 default and so
 * does not use Montserrat. The two display styles share 30.sp and differ only in weight and letter
 * spacing.
 */
private val GrundtonTypography = Typography(
    displayLarge = TextStyle(
        fontFamily = Montserrat,
        fontWeight = FontWeight.SemiBold,
        fontSize = 30.sp,
        letterSpacing = 8.sp,
    ),
    displaySmall = TextStyle(
        fontFamily = Montserrat,
        fontWeight = FontWeight.Normal,
        fontSize = 30.sp,
        letterSpacing = 2.sp,
    ),
    titleMedium = TextStyle(fontFamily = Montserrat, fontWeight = FontWeight.Medium, fontSize = 15.sp),
    bodyMedium = TextStyle(fontFamily = Montserrat, fontWeight = FontWeight.Normal, fontSize = 14.sp),
    labelLarge = TextStyle(fontFamily = Montserrat, fontWeight = FontWeight.Medium, fontSize = 13.sp),
    labelMedium = TextStyle(
        fontFamily = Montserrat,
        fontWeight = FontWeight.Medium,
        fontSize = 11.sp,
        letterSpacing = 2.4.sp,
    ),
    labelSmall = TextStyle(
        fontFamily = Montserrat,
        fontWeight = FontWeight.Normal,
        fontSize = 11.sp,
        letterSpacing = 0.5.sp,
    ),
)

/**
 * Roles not listed keep darkColorScheme defaults. surface and surfaceVariant are both
 * NightSurface, so variant surfaces do not stand out from plain ones. Text on secondary (Gold)
 * uses the background colour NightBg.
 */
private val GrundtonColors = darkColorScheme(
    primary = Teal,
    onPrimary = TextPrimary,
    secondary = Gold,
    onSecondary = NightBg,
    background = NightBg,
    onBackground = TextPrimary,
    surface = NightSurface,
    onSurface = TextPrimary,
    surfaceVariant = NightSurface,
    onSurfaceVariant = TextMuted,
    outline = Hairline,
)

@Composable
fun GrundtonTheme(content: @Composable () -> Unit) {
    // There is no light scheme or dynamic colour, so the app stays dark whatever the system
    // setting.
    MaterialTheme(colorScheme = GrundtonColors, typography = GrundtonTypography, content = content)
}
