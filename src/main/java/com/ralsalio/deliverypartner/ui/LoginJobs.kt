/*
 * Builds the rider sign-in screen and the assigned-jobs list as Compose UI that reads a shared
 * AppState. LoginScreen keeps the typed username, password and visibility toggle in local
 * remembered state and hands credentials out through onLogin, while AppState's busy, error,
 * offline, fixture and bootstrap fields decide what is enabled or shown. JobsScreen reads
 * state.jobs (data, loading, error), falls back to the bootstrap rider when no dashboard has
 * loaded, and routes availability, refresh and paging to AppViewModel and job taps to openJob.
 */
package com.ralsalio.deliverypartner.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import com.ralsalio.deliverypartner.AppState
import com.ralsalio.deliverypartner.AppViewModel
import com.ralsalio.deliverypartner.R

@Composable
fun BrandLogo(modifier: Modifier = Modifier) {
    // The caller's modifier is applied first and the fixed UiSize width and height are chained
    // after it.
    Image(
        painter = painterResource(R.drawable.brand_logo),
        contentDescription = "Bharati Essentials",
        modifier = modifier.width(UiSize.logoWidth).height(UiSize.logoHeight),
    )
}

@Composable
fun LoginScreen(state: AppState, onLogin: (String, String) -> Unit, retry: () -> Unit) {
    // These are held with remember, not rememberSaveable, so the typed values are lost when the
    // screen leaves composition or on a configuration change.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var visible by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Keyed on onLogin so the lambda is rebuilt only when that callback changes; it reads username
    // and password through the state delegates at call time, so it always sees the latest typed
    // values.
    val submit = remember(onLogin) {
        {
            // The password field is cleared before the credentials are handed on.
            val submittedPassword = password
            // Emptying password also turns the Sign in button off, because its enabled check needs
            // a non-empty password.
            password = ""
            onLogin(username, submittedPassword)
        }
    }
    // imePadding lifts the centred form above the on-screen keyboard, and verticalScroll below
    // lets it scroll when it no longer fits.
    Box(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .widthIn(max = UiSize.formMax)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(Space.xxl),
            verticalArrangement = Arrangement.spacedBy(Space.xxl),
            horizontalAlignment = Alignment.Start,
        ) {
            // The debug banner appears only while AppState carries a fixture.
            state.fixture?.let { DebugEvidenceBanner(it) }
            BrandLogo()
            Column(verticalArrangement = Arrangement.spacedBy(Space.sm)) {
                Tag("DELIVERY PARTNER")
                Text("Delivery starts here.", style = MaterialTheme.typography.headlineMedium)
                Text("Use your personal rider account.", style = MaterialTheme.typography.bodyMedium, color = muted)
            }
            BharatiCard {
                Text("Sign in", style = MaterialTheme.typography.titleLarge)
                BharatiField(
                    value = username,
                    onValueChange = { username = it.take(160) },
                    Modifier.fillMaxWidth().testTag("login_username"),
                    label = { Text("Username") },
                    enabled = !state.loginBusy,
                    singleLine = true,
                    placeholder = { Text("Your rider username") },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Text,
                        imeAction = ImeAction.Next,
                    ),
                )
                BharatiField(
                    value = password,
                    onValueChange = { password = it.take(4096) },
                    Modifier.fillMaxWidth().testTag("login_password"),
                    label = { Text("Password") },
                    enabled = !state.loginBusy,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = {
                        if (username.isNotBlank() && password.isNotEmpty() && !state.loginBusy) submit()
                    }),
                    visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = {
                        IconButton(
                            onClick = { visible = !visible },
                            Modifier
                                .size(UiSize.touch)
                                .semantics { contentDescription = if (visible) "Hide password" else "Show password" },
                        ) {
                            BIcon(if (visible) Glyph.EyeOff else Glyph.Eye)
                        }
                    },
                )
                // Errors from the last attempt show as an alarm strip above the button until
                // AppState clears loginError.
                state.loginError?.let { InfoStrip(it, alarm = true) }
                // enabled tracks only the fields; loginBusy is passed separately as busy.
                PrimaryButton(
                    "Sign in",
                    submit,
                    enabled = username.isNotBlank() && password.isNotEmpty(),
                    busy = state.loginBusy,
                    icon = Glyph.Arrow,
                    modifier = Modifier.testTag("sign_in"),
                )
                // Retry is offered only while AppState reports offline.
                if (state.offline) {
                    TextButton(onClick = retry, Modifier.fillMaxWidth().heightIn(min = UiSize.touch)) { Text("Retry") }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
                BIcon(Glyph.Shield, Modifier.size(UiSize.iconSmall), green)
                Text("Your account. Secure on this phone.", style = MaterialTheme.typography.bodySmall, color = muted)
            }
            // Call support appears only when the bootstrap contact has a non-blank tel, which is
            // passed unchanged to openExternal.
            state.bootstrap?.contact?.tel?.takeIf { it.isNotBlank() }?.let { tel ->
                TextButton({ openExternal(context, tel) }, Modifier.fillMaxWidth().heightIn(min = UiSize.touch)) { Text("Call support") }
            }
        }
    }
}

@Composable
fun JobsScreen(state: AppState, vm: AppViewModel, openJob: (Long) -> Unit) {
    val load = state.jobs
    val dashboard = load.data
    // Before any dashboard loads, the rider from bootstrap is used so availability can still be
    // shown.
    val rider = dashboard?.rider ?: state.bootstrap?.rider
    LazyColumn(
        Modifier
            .fillMaxSize()
            .testTag("jobs_screen"),
        contentPadding = PaddingValues(Space.lg),
        verticalArrangement = Arrangement.spacedBy(Space.md),
    ) {
        item(key = "availability") {
            val isAvailable = rider?.available == true
            // The toggle is enabled only when nothing is busy or pending, the app is online, a
            // dashboard is loaded and the jobs load has no error; for example, a loaded dashboard
            // while offline still leaves it disabled.
            AvailabilityCard(isAvailable, rider != null, !state.busy && state.pending == null && !state.offline && dashboard != null && load.error == null, vm::setAvailability)
        }
        item(key = "metrics") { MetricGroup(dashboard?.stats) }
        item(key = "assigned_heading") {
            Box(Modifier.padding(top = Space.md).testTag("assigned_heading")) {
                // Shows the page total, or a dash while no dashboard exists.
                SectionTitle("Assigned to you") { Tag(dashboard?.page?.total?.toString() ?: "—") }
            }
        }
        // Loading and refreshing are told apart only by whether earlier dashboard data is present.
        if (load.loading && dashboard == null) item(key = "loading") { InfoStrip("Loading the assigned jobs\u2026") }
        if (load.loading && dashboard != null) item(key = "refreshing") { InfoStrip("Refreshing the assigned jobs\u2026") }
        load.error?.let {
            item(key = "error") {
                // With no data the error gets a full panel whose retry calls vm.refresh; with
                // older data the rows stay listed under a warning strip.
                if (dashboard == null) ErrorPanel(it) { vm.refresh() }
                else InfoStrip("Last verified · $it", warning = true)
            }
        }
        if (dashboard != null && dashboard.page.rows.isEmpty()) item(key = "empty") { InfoStrip("No deliveries assigned right now.") }
        if (dashboard != null) {
            val rows = dashboard.page.rows
            // Rows are keyed by id, so ids must be unique within a page; Compose's lazy list fails
            // on repeated keys.
            itemsIndexed(rows, key = { _, row -> row.id }) { index, row ->
                DeliveryOrderCard(row, index == 0) { openJob(row.id) }
                // Dividers go between rows only: with 3 rows, after indexes 0 and 1 but not after
                // 2.
                if (index < rows.lastIndex) HorizontalDivider(Modifier.padding(horizontal = Space.md), color = line)
            }
        }
        // Page controls stay visible but are disabled while a load is running.
        if (dashboard != null) item(key = "pages") { PageControls(dashboard.page, { vm.jobsPage(it) }, !load.loading) }
    }
}
