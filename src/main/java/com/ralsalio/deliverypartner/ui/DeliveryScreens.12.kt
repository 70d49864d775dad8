package com.ralsalio.deliverypartner.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.json.JSONObject

// Confirmation details shown in the receipt card; COD only when the server recorded it.
@Composable
private fun ColumnScope.ReceiptConfirmationRows(data: JSONObject) {
    // optString gives empty text for a missing name, and ifBlank also replaces a name that is only
    // whitespace.
    val rider = data.optString("confirmed_by_rider_name").ifBlank { "Your rider account" }
    KeyValue("Confirmed by", rider)
    KeyValue("Recorded at · UTC", data.optString("confirmed_at_utc"))
    // isNull is true for an absent key as well as for JSON null, so the row is skipped instead of
    // optLong's default 0 showing as collected cash.
    if (!data.isNull("cod_collected_minor")) {
        KeyValue("Server-recorded COD", CashText.format(data.optLong("cod_collected_minor")))
    }
}

@Composable
private fun ColumnScope.ReceiptActionDock(openDashboard: () -> Unit, openHistory: () -> Unit) {
    PrimaryButton("Back to Jobs", openDashboard, glyph = Glyph.Jobs)
    TextButton(
        openHistory,
        modifier = Modifier.fillMaxWidth().heightIn(UiSize.touch),
    ) { Text("View delivery history") }
}
