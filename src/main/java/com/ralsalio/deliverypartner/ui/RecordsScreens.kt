package com.ralsalio.deliverypartner.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.ralsalio.deliverypartner.AppState
import com.ralsalio.deliverypartner.AppViewModel

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

// Formats a UTC timestamp in the given timezone; falls back to the raw value marked as UTC.
private fun localTime(value:String,timezone:String?) = if(value.isBlank()) "Not recorded" else try { LocalDateTime.parse(value, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.of(timezone ?: "Asia/Kolkata")).format(DateTimeFormatter.ofPattern("dd MMM · h:mm a")) } catch (e: Exception) { "$value UTC" }

@Composable
fun HistoryScreen(state: AppState, vm: AppViewModel) {
    val load = state.history; val selected = state.historyStateFilter
    LazyColumn(Modifier.fillMaxSize().testTag("history_screen"), contentPadding = PaddingValues(Space.lg), verticalArrangement = Arrangement.spacedBy(Space.md)) {
        item {
            // The order label and clear button appear only for a positive order filter. Clearing
            // calls filterHistory(""), the same call as choosing "All".
            SectionTitle(
                "Your delivery record",if(state.historyOrderFilter>0)"Order #${state.historyOrderFilter}"else null,
                if(state.historyOrderFilter>0)({TextButton(onClick={vm.filterHistory("")},Modifier.heightIn(min=UiSize.touch)){clearFilterLabel()}})else null
            )
        }
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.sm), verticalArrangement = Arrangement.spacedBy(Space.xs)) {
                // An empty value means no status filter ("All").
                listOf("" to "All","DELIVERED" to "Delivered","FAILED" to "Failed","RETURNED_STORE" to "Returned").forEach { (value,label)-> FilterOption(selected == value,label,{ vm.filterHistory(value)}) }
            }
        }
        // The placeholder shows only on the first load; a reload over existing rows keeps them
        // visible instead.
        if (load.loading && load.data == null) item { loadingPlaceholder() }
        // With rows already loaded, an error only shows a warning strip over the old rows. Without
        // rows, the retry re-runs the current state filter.
        load.error?.let { item { if (load.data == null) ErrorPanel(it) { vm.filterHistory(selected) } else InfoStrip("Last verified history · $it", warning = true) } }
        // Nothing below is added until data exists, so the empty message, rows and "Load more"
        // stay hidden while only loading or error items show.
        val data = load.data ?: return@LazyColumn
        if (data.rows.isEmpty()) item { emptyHistoryMessage() }
        // Keying rows by id, and saving expansion per job.id, keeps each row's expanded state with
        // its job when pages are appended or the screen is recreated.
        items(data.rows, key = { it.id }) { job ->
            var expanded by rememberSaveable(job.id) { mutableStateOf(false) }; Surface(horizontal = true, modifier = Modifier.testTag("history_row_${job.id}")) { Column(Modifier.clickable { expanded = !expanded }.heightIn(min = UiSize.touch).padding(horizontal = Space.md, vertical = Space.sm), verticalArrangement = Arrangement.spacedBy(Space.xs)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) { Text("Order #${job.id}", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f)); StatusBadge(job.status) }
            Text("${job.pickupName} → ${job.dropName}", style = MaterialTheme.typography.bodySmall, color = LocalExtendedColors.current.textSecondary)
            // Without a payment timezone, times are shown in Asia/Kolkata.
            Text("Delivered ${localTime(job.deliveredAtUtc, state.payment?.timezone)}", style = MaterialTheme.typography.labelSmall, color = LocalExtendedColors.current.textSecondary)
            Text("${inr(job.effectiveEarningsPaise)} · ${kmLabel(job.distanceMeters)}", style = MaterialTheme.typography.labelMedium, color = LocalExtendedColors.current.primary)
            if (expanded) { HorizontalDivider(); Text("Distance: ${kmLabel(job.distanceMeters)}", color = LocalExtendedColors.current.textSecondary); Text("Earnings: ${inr(job.baseEarningPaise)} base + ${inr(job.incentiveShareAmountPaise)} incentive"); Text("Status: ${job.status}"); Text("Customer location: ${job.dropAddress}", color = LocalExtendedColors.current.textSecondary) }
        } }
        }
        // The button is shown only while the page has a next cursor; each tap appends the next
        // page instead of replacing the list.
        item { if (data.page.nextCursor != null) Button(onClick={vm.fetchHistory(cursor=data.page.nextCursor,append=true)},Modifier.fillMaxWidth().heightIn(min=UiSize.touch).testTag("load_more_history")){Text("Load more")} }
    }
}
