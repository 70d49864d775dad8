package com.ralsalio.deliverypartner.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.ralsalio.deliverypartner.data.MutationReceipt
import org.json.JSONObject

// Shows the delivery confirmation details, or an empty state when there is no confirmed receipt.
@Composable
internal fun ReceiptScreen(
    receipt: MutationReceipt?,
    jobs: () -> Unit,
    history: () -> Unit
) {
    // A receipt that exists but is not confirmed gets the same empty state as no receipt, so
    // unconfirmed data is never shown as a success.
    if (receipt == null || !receipt.deliveryConfirmed) {
        Column(
            modifier = Modifier.padding(Space.lg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            EmptyStateCard(
                title = "No confirmation to display",
                body = "Check History for the current server record.",
                glyph = Glyph.Shield,
                action = "Back to Jobs",
                perform = jobs
            )
        }
        return
    }
    // JSONObject throws if receipt.data is not valid JSON object text, so only confirmed receipts
    // with parseable data should reach this point.
    val data = JSONObject(receipt.data)
    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
        // weight(1f) gives the scrolling content only the leftover height, which keeps the action
        // dock pinned below it.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(Space.xxl),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(Space.lg)
        ) {
            Box(
                modifier = Modifier
                    .size(UiSize.successMark)
                    .background(paleGreen, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                BIcon(Glyph.Check, Modifier.size(UiSize.mark), green)
            }
            Text(
                "Delivery recorded",
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineMedium
            )
            Text(
                "Order #${receipt.orderId}",
                style = MaterialTheme.typography.titleMedium
            )
            Tag("Rider confirmation accepted")
            BharatiCard {
                Column(
                    Modifier.padding(Space.lg),
                    verticalArrangement = Arrangement.spacedBy(Space.md)
                ) {
                    // optJSONObject returns null for a missing or non-object value, so that whole
                    // section is skipped rather than shown empty.
                    data.optJSONObject("order")?.let { order ->
                        ReceiptLine("Order state", order.optString("state").defaulted("Completed"))
                    }
                    data.optJSONObject("payment")?.let { payment ->
                        ReceiptLine("Payment state", payment.optString("state").defaulted("Pending"))
                        // optInt yields 0 when the key is missing or not numeric, so a missing
                        // count shows as "0" rather than hiding the line.
                        ReceiptLine("Pending Razorpay events", payment.optInt("pendingRazorpayEvents").toString())
                        ReceiptLine("Paid store orders", payment.optInt("paidStoreOrders").toString())
                    }
                }
            }
            Text(
                "Store-order synchronization is managed by the server.",
                color = muted,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
        }
        ActionDock {
            // Equal weights split the dock width evenly between the two buttons.
            SecondaryButton("Open Jobs", jobs, Modifier.weight(1f))
            PrimaryButton("History", history, Modifier.weight(1f))
        }
    }
}
