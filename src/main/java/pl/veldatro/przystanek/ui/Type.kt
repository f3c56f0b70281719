package pl.veldatro.przystanek.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/** The six brand text styles + the bold button label. */
internal object Type {
    // display — 28, weight 300 italic, tracking -0.02em
    val display = TextStyle(
        fontFamily = inter,
        fontWeight = FontWeight.Light,
        fontStyle = FontStyle.Italic,
        fontSize = 28.sp,
        letterSpacing = (-0.02).em,
        lineHeight = 1.08.em,
    )

    // eyebrow — 11/600, tracking 0.18em
    val eyebrow = TextStyle(
        fontFamily = inter,
        fontWeight = FontWeight.SemiBold,
        fontSize = 11.sp,
        letterSpacing = 0.18.em,
        lineHeight = 1.2.em,
    )

    // title — 17/800
    val title = TextStyle(
        fontFamily = inter,
        fontWeight = FontWeight.ExtraBold,
        fontSize = 17.sp,
        letterSpacing = (-0.01).em,
        lineHeight = 1.22.em,
    )

    // body — 15/400
    val body = TextStyle(
        fontFamily = inter,
        fontWeight = FontWeight.Normal,
        fontSize = 15.sp,
        lineHeight = 1.4.em,
    )

    // meta — 13/600 secondary text
    val meta = TextStyle(
        fontFamily = inter,
        fontWeight = FontWeight.SemiBold,
        fontSize = 13.sp,
        lineHeight = 1.3.em,
    )

    // figure — 20/800 with tabular numerals
    val figure = TextStyle(
        fontFamily = inter,
        fontWeight = FontWeight.ExtraBold,
        fontSize = 20.sp,
        fontFeatureSettings = "tnum",
        lineHeight = 1.1.em,
    )

    // button-label — 13/800 tracking 0.12em
    val button = TextStyle(
        fontFamily = inter,
        fontWeight = FontWeight.ExtraBold,
        fontSize = 13.sp,
        letterSpacing = 0.12.em,
        lineHeight = 1.2.em,
    )
}
