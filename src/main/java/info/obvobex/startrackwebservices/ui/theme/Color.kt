/*
 * Fixed ARGB colour constants for the Compose UI. The leading FF byte in each literal makes every
 * colour fully opaque.
 */
package info.obvobex.startrackwebservices.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Purple500, Purple700 and Teal200 feed the light palette that SupervisorTheme applies.
 */
val Purple200 = Color(0xFFBB86FC)
val Purple500 = Color(0xFF6200EE)
val Purple700 = Color(0xFF3700B3)
val Teal200 = Color(0xFF03DAC5)
val Gray100 = Color(0xFFE8E8E8)
val Gray200 = Color(0xFFEBEBEB)
val TextGray500 = Color(0xFF8F90A6)
val TextDarkGray = Color(0xFF8A8A8A)
val ThemeBlue = Color(0xFF0079FF)
val ThemePink = Color(0xFFFF5858)
val GrayBackground = Color(0xFFECECEC)

val IconGray = Color(0xFF636363)

val ReasonGray = Color(0xFF111111)
val ReasonGreen = Color(0xFF06C270)
val ReasonRed = Color(0xFFFF5252)
val ReasonYellow = Color(0xFFFFC107)

val ReasonCheckInEffective = Color(0xFF0CDAAC)
/**
 * This has the same value as ThemePink.
 */
val ReasonCheckInNotEffective = Color(0xFFFF5858)
