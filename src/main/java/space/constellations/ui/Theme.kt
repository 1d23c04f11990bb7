package space.constellations.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import space.constellations.R
import space.constellations.mesh.Phos
import space.constellations.mesh.Reach

// The design language: near-black grounds, a phosphor accent as the signal
// colour, Plex families doing distinct jobs. All tokens live here.

/** A ground plane. */
private data class Ground(val b0: Color, val b1: Color, val b2: Color, val b3: Color, val border: Color, val borderStrong: Color)
private val blackGround = Ground(
    b0 = Color(0xFF05070D), b1 = Color(0xFF0D111A), b2 = Color(0xFF161B26),
    b3 = Color(0xFF1F2632), border = Color(0xFF2D3644), borderStrong = Color(0xFF404C5D),
)
// Dark navy ground. Field tokens only ever move lighter than their black
// equivalents; text, fonts and the accent are shared.
private val navyGround = Ground(
    b0 = Color(0xFF090D18), b1 = Color(0xFF131829), b2 = Color(0xFF1D2439),
    b3 = Color(0xFF262F45), border = Color(0xFF333D54), borderStrong = Color(0xFF48546E),
)
/**
 * This is held in Compose state, so any composable reading bg0..borderStrong recomposes after
 * applyGround.
 */
private val groundState = mutableStateOf(blackGround)
fun applyGround(navy: Boolean) { groundState.value = if (navy) navyGround else blackGround }
val bg0: Color get() = groundState.value.b0

val bg1: Color get() = groundState.value.b1

val bg2: Color get() = groundState.value.b2

val bg3: Color get() = groundState.value.b3

val borderSubtle: Color get() = groundState.value.border

val borderStrong: Color get() = groundState.value.borderStrong
val TextHi = Color(0xFFF3F6FB)
val TextMid = Color(0xFFAEB8C6)
val TextLo = Color(0xFF828D9C)
val TextFaint = Color(0xFF565F6E)

// Status colours; untouched by the ground.
val Live = Color(0xFF54E0A0)
val SkyFar = Color(0xFF7FA8D8)
val Alert = Color(0xFFE88AA6)
val Danger = Color(0xFFF2687E)
val Warn = Color(0xFFE7B36A)

/** A phosphor palette: the bright signal colour, its dimmed twin, and a faint wash. */
private data class Palette(val bright: Color, val dim: Color, val faint: Color)
private val palettes = mapOf(
    Phos.ICE to Palette(Color(0xFFB9D2EA), Color(0xFF6E88A4), Color(0xFF243244)),
    Phos.GREEN to Palette(Color(0xFF54E0A0), Color(0xFF2E8C68), Color(0xFF123528)),
    Phos.AMBER to Palette(Color(0xFFE7B36A), Color(0xFF9A7638), Color(0xFF2E2413)),
    Phos.WHITE to Palette(Color(0xFFE6EDF4), Color(0xFF8A96A4), Color(0xFF262C34)),
)
/**
 * getValue throws NoSuchElementException for any Phos with no entry in palettes.
 */
private val paletteState = mutableStateOf(palettes.getValue(Phos.ICE))
fun applyPalette(p: Phos) { paletteState.value = palettes.getValue(p) }
val accent: Color get() = paletteState.value.bright

val accentDim: Color get() = paletteState.value.dim

val accentFaint: Color get() = paletteState.value.faint
/**
 * The bright colour is used at 14% alpha. The soft wash below uses half of that.
 */
val accentWash: Color get() = paletteState.value.bright.copy(alpha = 0.14f)
// A lighter wash.
val accentWashSoft: Color get() = paletteState.value.bright.copy(alpha = 0.07f)

// Older names, mapped onto the semantic tokens above.
val bg get() = bg0
/**
 * These read through the getters, so they follow ground and palette changes.
 */
val panel get() = bg1
val phosphor get() = accent
val phosphorDim get() = accentDim
val phosphorFaint get() = accentFaint
// Same JVM getter names as the tokens above (getTextHi, getAccent…), hence the @JvmName.
val text get() = TextHi
val textHi: Color @JvmName("textHiAlias") get() = TextHi
val textMid: Color @JvmName("textMidAlias") get() = TextMid
val textLo: Color @JvmName("textLoAlias") get() = TextLo
val textFaint: Color @JvmName("textFaintAlias") get() = TextFaint
val warn: Color @JvmName("warnAlias") get() = Warn
val danger: Color @JvmName("dangerAlias") get() = Danger
val borderColor get() = borderSubtle
val BorderStrong: Color @JvmName("BorderStrongAlias") get() = borderStrong
val Accent: Color @JvmName("AccentAlias") get() = accent
val AccentDim: Color @JvmName("AccentDimAlias") get() = accentDim
val Bg0: Color @JvmName("Bg0Alias") get() = bg0
val Bg2: Color @JvmName("Bg2Alias") get() = bg2
val Bg3: Color @JvmName("Bg3Alias") get() = bg3

// ---- The type families -------------------------------------------------------
// IBM Plex Sans (variable): the reading face for the Material type scale.
internal val PlexSans = FontFamily(
    Font(R.font.ibm_plex_sans_vf, FontWeight.Normal,   variationSettings = FontVariation.Settings(FontVariation.weight(400))),
    Font(R.font.ibm_plex_sans_vf, FontWeight.Medium,   variationSettings = FontVariation.Settings(FontVariation.weight(500))),
    Font(R.font.ibm_plex_sans_vf, FontWeight.SemiBold, variationSettings = FontVariation.Settings(FontVariation.weight(600))),
)

// Plex Mono: two static weights.
internal val PlexMono = FontFamily(
    Font(R.font.ibm_plex_mono_regular, FontWeight.Normal),
    Font(R.font.ibm_plex_mono_medium,  FontWeight.Medium),
)

// Fraunces (variable).
internal val Fraunces = FontFamily(
    Font(R.font.fraunces_vf, FontWeight.Normal,   variationSettings = FontVariation.Settings(FontVariation.weight(440))),
    Font(R.font.fraunces_vf, FontWeight.SemiBold, variationSettings = FontVariation.Settings(FontVariation.weight(560))),
)

private val textScaleState = mutableStateOf(1f)
/**
 * Reading textScale inside a getter makes each style pick up the current multiplier, and this text
 * recomposes when it changes.
 */
internal val textScale get() = textScaleState.value
/**
 * For example, a scale of 1.4 gives 21.sp and a scale of 0.85 gives 12.75.sp.
 */
val termTextStyle get() = TextStyle(color = TextHi, fontSize = 15.sp * textScale, fontFamily = PlexSans)

/** Apply the text-size multiplier, clamped to 0.85..1.4. */
fun applyTextScale(f: Float) { textScaleState.value = f.coerceIn(0.85f, 1.4f) }

/**
 * This is built once and ignores the text multiplier. Only termTextStyle and callers of textScale scale.
 */
private val appTypography: Typography = Typography().let { base ->
    base.copy(
        displayLarge = base.displayLarge.withPlex(),
        displayMedium = base.displayMedium.withPlex(),
        displaySmall = base.displaySmall.withPlex(),
        headlineLarge = base.headlineLarge.withPlex(),
        headlineMedium = base.headlineMedium.withPlex(),
        headlineSmall = base.headlineSmall.withPlex(),
        titleLarge = base.titleLarge.withPlex(),
        titleMedium = base.titleMedium.withPlex(),
        titleSmall = base.titleSmall.withPlex(),
        bodyLarge = base.bodyLarge.withPlex(),
        bodyMedium = base.bodyMedium.withPlex(),
        bodySmall = base.bodySmall.withPlex(),
        labelLarge = base.labelLarge.withPlex(),
        labelMedium = base.labelMedium.withPlex(),
        labelSmall = base.labelSmall.withPlex(),
    )
}

/** Re-sets a Material text style in Plex Sans. */
private fun TextStyle.withPlex(): TextStyle = copy(fontFamily = PlexSans)

/**
 * The type scale. Each style is a getter, so it follows [applyTextScale] and the palette: Fraunces
 * for display, Plex Sans for reading, Plex Mono for labels, meta and buttons.
 */
object Type {
    val display get() = TextStyle(color = TextHi, fontSize = 22.sp * textScale, fontFamily = Fraunces, fontWeight = FontWeight.SemiBold)
    val header get() = TextStyle(color = TextHi, fontSize = 17.sp * textScale, fontFamily = PlexSans, fontWeight = FontWeight.SemiBold)
    val headline get() = TextStyle(color = TextHi, fontSize = 19.sp * textScale, fontFamily = PlexSans, fontWeight = FontWeight.Medium)
    val channel get() = TextStyle(color = TextHi, fontSize = 15.sp * textScale, fontFamily = PlexSans, fontWeight = FontWeight.Medium)
    val body get() = termTextStyle
    val metaProse get() = TextStyle(color = TextMid, fontSize = 13.sp * textScale, fontFamily = PlexSans, lineHeight = 18.sp * textScale)
    val meta get() = TextStyle(color = TextLo, fontSize = 12.sp * textScale, fontFamily = PlexMono)
    val label get() = TextStyle(color = TextLo, fontSize = 11.sp * textScale, fontFamily = PlexMono, fontWeight = FontWeight.Medium, letterSpacing = 0.8.sp)
    val button get() = TextStyle(color = accent, fontSize = 13.sp * textScale, fontFamily = PlexMono, fontWeight = FontWeight.Medium)
    val small get() = TextStyle(color = TextLo, fontSize = 11.sp * textScale, fontFamily = PlexSans)
}

/** Corner radii. */
object Radii {
    val sm = 6.dp
    val md = 10.dp
    val pill = 999.dp
}

/** Fixed sizes. */
object Dims {
    /** The minimum touch size, as [tapTarget] names it. */
    val touch = 48.dp
}

/** The padded column a plain sheet lays its fields in. */
fun Modifier.sheetColumn(): Modifier = fillMaxWidth().background(bg1).padding(Space.lg)

/** Outlined field colours on the current ground and palette. */
@Composable
fun tsOutlinedTextFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = TextHi, unfocusedTextColor = TextHi,
    focusedBorderColor = accent, unfocusedBorderColor = borderSubtle,
    focusedLabelColor = accent, unfocusedLabelColor = TextLo, cursorColor = accent,
)

// ---- Reach indicators ---------------------------------------------------------
fun reachGlyph(r: Reach): String = when (r) {
    Reach.HERE -> "◉"; Reach.MESH -> "◒"; Reach.RELAY -> "☁"; Reach.LOST -> "·"
}
fun reachColor(r: Reach): Color = when (r) {
    Reach.HERE -> Live; Reach.MESH -> TextMid; Reach.RELAY -> SkyFar; Reach.LOST -> TextLo
}
fun reachWord(r: Reach): String = when (r) {
    Reach.HERE -> "here"; Reach.MESH -> "nearby"; Reach.RELAY -> "via relay"; Reach.LOST -> "gone"
}

/**
 * The per-user constellation. The glyph and hue are derived from the identity
 * id alone, so every peer renders the same sigil without coordinating with anyone.
 */
private const val SIGIL_SET = "✦✧✩✪✫✬✭✮✯⋆∗⁂⁕✺✹✸"

/**
 * Masking the sign bit keeps the index non-negative, so a negative hashCode still lands inside the
 * sixteen-glyph set. String.hashCode is fixed by the platform, so every peer picks the same glyph
 * for the same id.
 */
fun sigilGlyphOf(id: String): Char = SIGIL_SET[(id.hashCode() and 0x7FFFFFFF) % SIGIL_SET.length]
/**
 * This uses different hash bits from the glyph, so glyph and hue vary apart. The mask keeps the
 * hue non-negative, giving a value from 0 to 359.
 */
fun sigilHueOf(id: String): Float = ((id.hashCode() ushr 8) and 0x7FFFFFFF) % 360f

/** The identity mark: a single glyph below 24.dp, otherwise a small star figure; ringed while speaking. */
@Composable
fun Sigil(id: String, size: Dp, speaking: Boolean = false) {
    val star = Color.hsv(sigilHueOf(id), 0.26f, 0.94f)
    val link = star.copy(alpha = 0.45f)
    if (size < 24.dp) {  // too small to draw a figure; keep the legible floor
        // The corner value is a percentage, so 50 makes the border a full circle.
        Box(modifier = Modifier.size(size).then(if (speaking) Modifier.border(1.5.dp, Live, RoundedCornerShape(50)) else Modifier), contentAlignment = Alignment.Center) {
            // The glyph is sized at 62% of the box. For example, 20.dp gives 12.4.sp, which also
            // scales with the system font size.
            Text(sigilGlyphOf(id).toString(), color = star, fontSize = (0.62f * size.value).sp, fontFamily = PlexMono)
        }
    } else {
        // The figure is recomputed only when id changes, not on every recomposition.
        val figure = remember(id) { figureFor(id) } // memoised per id
        Box(modifier = Modifier.size(size), contentAlignment = Alignment.Center) {
            Canvas(Modifier.fillMaxSize()) {
                val s = this.size.minDimension
                // Pad 14% of the canvas on each side. For example, s = 40 gives pad 5.6 and span
                // 28.8, so unit coordinates map into 5.6..34.4.
                val pad = s * 0.14f
                val span = s - pad * 2
                fun at(o: Offset) = Offset(pad + o.x * span, pad + o.y * span)
                for (i in 0 until figure.size - 1) // lines between consecutive stars
                    // The floor of one pixel keeps links visible on small canvases.
                    drawLine(link, at(figure[i]), at(figure[i + 1]), strokeWidth = (s * 0.03f).coerceAtLeast(1f))
                figure.forEachIndexed { i, o -> // stars; the first is bigger
                    drawCircle(color = star, radius = s * (if (i == 0) 0.09f else 0.055f), center = at(o))
                }
                // The ring is centred on the canvas. Its radius sits 1px inside the half-size so
                // the stroke is less likely to be clipped.
                if (speaking) drawCircle(Live, radius = s * 0.5f - 1f, style = Stroke(width = (s * 0.045f).coerceAtLeast(1.5f)))
            }
        }
    }
}

/** Deterministically place 4-7 points from the id (seeded LCG). */
internal fun figureFor(id: String): List<Offset> {
    var state = id.hashCode()
    // Int arithmetic wraps on overflow, which the generator relies on. The ushr 1 clears the sign
    // bit so later remainders are never negative.
    fun next(): Int { state = state * 1664525 + 1013904223; return state ushr 1 }
    // The result is in 0.000..0.999 in steps of 0.001.
    fun unit(): Float = (next() % 1000) / 1000f
    // next() % 4 is 0..3, so a figure has 4 to 7 stars.
    val n = 4 + (next() % 4)                       // 4..7 points
    // Coordinates fall in 0.08..0.92, so no star touches the edge of the drawing area.
    return List(n) { Offset(0.08f + unit() * 0.84f, 0.08f + unit() * 0.84f) } // inset from the edges
}

// ---- Washes ------------------------------------------------------------------
val HoverWash = Color(0x0FFFFFFF)        // ~6% white
val Scrim = Color(0xA8000000)            // modal backdrop
val Positive = Live

// ---- Composition helpers ------------------------------------------------------

/**
 * Give a tap target at least [Dims.touch] on both axes and a plain-language
 * [label], announced as a button.
 */
fun Modifier.tapTarget(label: String): Modifier = semantics(mergeDescendants = false) {
    // With mergeDescendants = false, children keep their own semantics nodes rather than folding
    // into this one.
    contentDescription = label
    role = Role.Button
}.sizeIn(minWidth = Dims.touch, minHeight = Dims.touch)

/** Inert decoration: hidden from accessibility services. */
fun Modifier.decorative(): Modifier = this.clearAndSetSemantics { }

/**
 * clearAndSetSemantics with an empty block also removes every descendant's semantics.
 */
@Composable
fun ConstellationsTheme(content: @Composable () -> Unit) {
    // The colour scheme is built from state-backed getters during composition, so a ground or
    // palette change recomposes the theme.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = accent,
            onPrimary = bg0,
            background = bg0,
            onBackground = TextHi,
            surface = bg1,
            onSurface = TextHi,
            surfaceVariant = bg2,
            onSurfaceVariant = TextMid,
            error = Danger,
            outline = borderStrong,
            outlineVariant = borderSubtle,
        ),
        typography = appTypography,
        content = content,
    )
}
