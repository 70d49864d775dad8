package com.ralsalio.deliverypartner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import com.ralsalio.deliverypartner.AppState
import com.ralsalio.deliverypartner.AppViewModel
import com.ralsalio.deliverypartner.data.Contact

@Composable
fun SupportScreen(
    state: AppState,
    vm: AppViewModel,
    create: () -> Unit,
    ticket: (Long) -> Unit
) {
    val load = state.support
    // The support page's contact wins, then the bootstrap contact, then an empty one.
    val contact = load.data?.contact ?: state.bootstrap?.contact ?: Contact()
    val context = LocalContext.current
    val activeOnly = state.supportActiveOnly
    LazyColumn(
        Modifier.fillMaxSize().testTag("support_screen"),
        contentPadding = PaddingValues(Space.lg),
        verticalArrangement = Arrangement.spacedBy(Space.md)
    ) {
        item {
            BharatiCard {
                SectionTitle("Dispatch support", "Help with a delivery or cash record")
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Space.sm),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each button is disabled when its contact field is blank, so openExternal is
                    // only called with a non-blank value.
                    SecondaryButton(
                        "Call",
                        { openExternal(context, contact.tel) },
                        icon = Glyph.Phone,
                        enabled = contact.tel.isNotBlank(),
                        modifier = Modifier.weight(1f),
                    )
                    SecondaryButton(
                        "WhatsApp",
                        { openExternal(context, contact.whatsapp) },
                        icon = Glyph.Chat,
                        enabled = contact.whatsapp.isNotBlank(),
                        modifier = Modifier.weight(1f),
                    )
                }
                if (contact.phone.isNotBlank()) {
                    Text(contact.phone, style = MaterialTheme.typography.bodySmall, color = muted)
                }
                // Disabled while busy or while a pending action exists, so a second request can't
                // start on top of it.
                PrimaryButton("New support request", create, enabled = !state.busy && state.pending == null, icon = Glyph.Chat)
            }
        }
        item {
            loadingItem(load)
        }
        item {
            activeBanner(activeOnly, vm)
        }

        // The placeholder shows only on the first load; during a refresh the earlier rows stay
        // visible.
        if (load.loading && load.data == null) {
            item {
                loadingPlaceholder()
            }
        }
        // The error banner can appear above stale rows, since data and error are checked
        // separately.
        if (load.error != null) {
            item {
                errorBanner(load, vm)
            }
        }
        val support = load.data
        if (support != null) {
            // The footer below is still added when the page has no rows.
            if (support.page.rows.isEmpty()) {
                item {
                    emptyRowsNotice()
                }
            }
            // Rows with a null id are keyed by their hashCode, and tapping one of them opens
            // nothing.
            items(
                support.page.rows,
                key = { it.id ?: it.hashCode() },
                itemContent = { row ->
                    TicketRow(row, state.acceptingSupportId == row.id, !state.busy) {
                        if (row.id != null) {
                            ticket(row.id)
                        }
                    }
                },
            )
            item {
                ticketsFooter(support, vm, load)
            }
        }
    }
}
