package com.ralsalio.deliverypartner.ui

import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.ReportProblem
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.ralsalio.deliverypartner.data.Page

// Colours: the brand_green family of res/values/colors.xml, as Compose values.
val green = Color(0xFF1B7F3B)
val deepGreen = Color(0xFF0F5A28)
val paleGreen = Color(0xFFE8F3EC)
val paper = Color(0xFFFFFFFF)
val ink = Color(0xFF1A1C1A)
val muted = Color(0xFF5F6661)
val line = Color(0xFFD9E0DB)
val danger = Color(0xFFB3261E)
val warningBg = Color(0xFFFFF4D6)
val warningInk = Color(0xFF7A4E00)
val background = Color(0xFFF3F7F4)

object Brand {
    val available = Color(0xFF7EE2A0)
    val onForest = Color(0xFFCFE8D7)
    val quiet = Color(0xFFEEF1EF)
    val strongBorder = green
}

val cardShape = RoundedCornerShape(Radius.card)
val controlShape = RoundedCornerShape(Radius.control)

/** Tabular figures keep metric values the same width while they change. */
val numericMetricStyle = TextStyle(fontSize = 22.sp, lineHeight = 26.sp, fontWeight = FontWeight.SemiBold, fontFeatureSettings = "tnum")

@Composable
fun BharatiTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = green, onPrimary = paper, primaryContainer = paleGreen, onPrimaryContainer = deepGreen,
            secondary = deepGreen, onSecondary = paper, background = background, onBackground = ink,
            surface = paper, onSurface = ink, onSurfaceVariant = muted, outline = line, error = danger,
        ),
        content = content,
    )
}

/** True while Android's remove-animations setting is on; NativeApp provides it. */
val localReducedMotion = compositionLocalOf { false }

fun ContentResolver.reducedMotionRead(): Boolean =
    Settings.Global.getFloat(this, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f

/** Opens a tel: link in the dialler and anything else with ACTION_VIEW; null or unhandled links do nothing. */
fun openExternal(context: Context, target: String?) {
    if (target.isNullOrBlank()) return
    val uri = Uri.parse(target)
    val intent = Intent(if (uri.scheme == "tel") Intent.ACTION_DIAL else Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try { context.startActivity(intent) } catch (e: ActivityNotFoundException) { }
}

@JvmName("openExternalFrom")
fun Context.openExternal(target: String?) = openExternal(this, target)

enum class Glyph(val vector: ImageVector) {
    Alerts(Icons.Filled.Notifications), Arrow(Icons.AutoMirrored.Filled.ArrowForward), Back(Icons.AutoMirrored.Filled.ArrowBack),
    Cash(Icons.Filled.Payments), Chat(Icons.AutoMirrored.Filled.Chat), Check(Icons.Filled.Check),
    Chevron(Icons.AutoMirrored.Filled.KeyboardArrowRight), Eye(Icons.Filled.Visibility), EyeOff(Icons.Filled.VisibilityOff),
    History(Icons.Filled.History), Home(Icons.Filled.Home), Jobs(Icons.Filled.LocalShipping), Location(Icons.Filled.MyLocation),
    More(Icons.Filled.MoreVert), Navigation(Icons.Filled.Navigation), Phone(Icons.Filled.Phone), Pin(Icons.Filled.Place),
    Problem(Icons.Filled.ReportProblem), Refresh(Icons.Filled.Refresh), Shield(Icons.Filled.Shield), Support(Icons.Filled.SupportAgent),
}

/** Glyphs are decorative: the control around them carries the label. */
@Composable
fun BIcon(glyph: Glyph, modifier: Modifier? = null, tint: Color = LocalContentColor.current) {
    Icon(glyph.vector, null, modifier ?: Modifier.size(UiSize.icon), tint)
}

data class PrimaryArea(val route: String, val title: String, val icon: Glyph)

@Composable
fun BharatiCard(modifier: Modifier = Modifier, color: Color? = null, containerColor: Color? = null, background: Color? = null, content: @Composable ColumnScope.() -> Unit) {
    val fill = color ?: containerColor ?: background ?: paper
    Surface(modifier.fillMaxWidth(), cardShape, fill, border = if (fill == paper) BorderStroke(Space.hairline, line) else null) {
        Column(Modifier.padding(Space.lg), verticalArrangement = Arrangement.spacedBy(Space.md), content = content)
    }
}

@Composable
fun BharatiField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
    error: Boolean = false,
    singleLine: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    placeholder: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    supportingText: (@Composable () -> Unit)? = null,
    supporting: (@Composable () -> Unit)? = null,
    lines: Int? = null,
    minLines: Int = 1,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
) {
    OutlinedTextField(
        value, onValueChange, modifier.heightIn(min = UiSize.field), enabled,
        label = label, placeholder = placeholder, trailingIcon = trailingIcon ?: trailing, supportingText = supportingText ?: supporting,
        isError = error, visualTransformation = visualTransformation, keyboardOptions = keyboardOptions, keyboardActions = keyboardActions,
        singleLine = singleLine, maxLines = maxLines, minLines = lines ?: minLines, shape = controlShape,
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = green, unfocusedBorderColor = line, focusedLabelColor = green, cursorColor = green),
    )
}

/** Any of danger/alarm/error/isError marks a failure; warning (or the positional flag) a caution. A null message shows nothing. */
@Composable
fun InfoStrip(message: String?, warning: Boolean = false, danger: Boolean = false, alarm: Boolean = false, error: Boolean = false, isError: Boolean = false, compact: Boolean = false) {
    if (message == null) return
    val failure = danger || alarm || error || isError
    val (fill, text) = when {
        failure -> Color(0xFFFCE8E6) to com.ralsalio.deliverypartner.ui.danger
        warning -> warningBg to warningInk
        else -> paleGreen to deepGreen
    }
    Text(
        message,
        Modifier.fillMaxWidth().background(fill, controlShape).padding(horizontal = Space.md, vertical = if (compact) Space.xs else Space.sm),
        text,
        style = if (compact) MaterialTheme.typography.bodySmall else MaterialTheme.typography.bodyMedium,
    )
}

/** The form with the text named `text`. */
@Composable
fun InfoStrip(warning: Boolean = false, danger: Boolean = false, alarm: Boolean = false, error: Boolean = false, isError: Boolean = false, compact: Boolean = false, text: String?) =
    InfoStrip(text, warning, danger, alarm, error, isError, compact)

@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    loading: Boolean = false,
    busy: Boolean = false,
    icon: Glyph? = null,
    glyph: Glyph? = null,
    leading: Glyph? = null,
) {
    val working = loading || busy
    Button(
        onClick, modifier.fillMaxWidth().heightIn(min = UiSize.button), enabled && !working, controlShape,
        ButtonDefaults.buttonColors(containerColor = green, contentColor = paper),
    ) {
        val mark = icon ?: glyph ?: leading
        if (working) CircularProgressIndicator(Modifier.size(UiSize.spinner), color = LocalContentColor.current, strokeWidth = UiSize.progressStroke)
        else if (mark != null) BIcon(mark, Modifier.size(UiSize.iconSmall))
        if (working || mark != null) Spacer(Modifier.width(Space.sm))
        Text(text, style = MaterialTheme.typography.labelLarge)
    }
}

/** The form with a Modifier in third place. */
@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier) = PrimaryButton(text, onClick, true, modifier)

/** The form with the text named `label`, or with onClick as a trailing lambda. */
@Composable
fun PrimaryButton(label: String, enabled: Boolean = true, modifier: Modifier = Modifier, loading: Boolean = false, busy: Boolean = false, icon: Glyph? = null, onClick: () -> Unit) =
    PrimaryButton(label, onClick, enabled, modifier, loading, busy, icon)

@Composable
fun SecondaryButton(text: String, onClick: () -> Unit, icon: Glyph? = null, enabled: Boolean = true, modifier: Modifier = Modifier) {
    OutlinedButton(
        onClick, modifier.heightIn(min = UiSize.button), enabled, controlShape,
        ButtonDefaults.outlinedButtonColors(contentColor = green), border = BorderStroke(Space.hairline, line),
    ) {
        if (icon != null) { BIcon(icon, Modifier.size(UiSize.iconSmall)); Spacer(Modifier.width(Space.sm)) }
        Text(text, style = MaterialTheme.typography.labelLarge)
    }
}

/** The form with a Modifier in third place. */
@Composable
fun SecondaryButton(text: String, onClick: () -> Unit, modifier: Modifier) = SecondaryButton(text, onClick, null, true, modifier)

/** The form with onClick as a trailing lambda. */
@Composable
fun SecondaryButton(text: String, icon: Glyph? = null, enabled: Boolean = true, modifier: Modifier = Modifier, onClick: () -> Unit) =
    SecondaryButton(text, onClick, icon, enabled, modifier)

@Composable
fun Tag(text: String, active: Boolean = false, highlighted: Boolean = false) {
    val on = active || highlighted
    Surface(shape = controlShape, color = if (on) paleGreen else Brand.quiet) {
        Text(text, Modifier.padding(horizontal = Space.sm, vertical = Space.xs), if (on) deepGreen else muted, style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
fun KeyValue(label: String, value: String) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Space.none)) {
        Text(label, style = MaterialTheme.typography.bodySmall, color = muted)
        Text(value.ifBlank { "—" }, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun SectionTitle(title: String, subtitle: String? = null, trailing: (@Composable () -> Unit)? = null) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Space.sm), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            subtitle?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = muted) }
        }
        trailing?.invoke()
    }
}

@Composable
fun ErrorPanel(message: String?, retry: () -> Unit) {
    BharatiCard {
        Row(horizontalArrangement = Arrangement.spacedBy(Space.sm), verticalAlignment = Alignment.CenterVertically) {
            BIcon(Glyph.Problem, Modifier.size(UiSize.iconSmall), com.ralsalio.deliverypartner.ui.danger)
            Text("Couldn't load", style = MaterialTheme.typography.titleSmall)
        }
        Text(message ?: "Something went wrong.", style = MaterialTheme.typography.bodyMedium, color = muted)
        SecondaryButton("Try again", retry, Glyph.Refresh, modifier = Modifier.fillMaxWidth())
    }
}

@Composable
fun LoadingPanel(text: String = "Loading\u2026") {
    Row(Modifier.fillMaxWidth().padding(Space.xxl), Arrangement.spacedBy(Space.md, Alignment.CenterHorizontally), Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(UiSize.spinner), color = green, strokeWidth = UiSize.progressStroke)
        Text(text, style = MaterialTheme.typography.bodyMedium, color = muted)
    }
}

@Composable
fun EmptyStateCard(title: String, body: String, glyph: Glyph, action: String? = null, perform: (() -> Unit)? = null) {
    BharatiCard {
        BIcon(glyph, Modifier.size(UiSize.mark), green)
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(body, style = MaterialTheme.typography.bodyMedium, color = muted)
        if (action != null && perform != null) PrimaryButton(action, perform)
    }
}

/** Previous/Next for a server page; nothing is shown while everything fits on one page. */
@Composable
fun PageControls(page: Page<*>, onPage: (Int) -> Unit, enabled: Boolean = true) {
    if (!page.hasPrevious && !page.hasNext) return
    val pages = ((page.total + page.perPage - 1) / page.perPage.coerceAtLeast(1)).coerceAtLeast(page.page)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Space.sm), verticalAlignment = Alignment.CenterVertically) {
        SecondaryButton("Previous", { onPage(page.page - 1) }, enabled = enabled && page.hasPrevious)
        Text("Page ${page.page} of $pages", Modifier.weight(1f), muted, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
        SecondaryButton("Next", { onPage(page.page + 1) }, enabled = enabled && page.hasNext)
    }
}
