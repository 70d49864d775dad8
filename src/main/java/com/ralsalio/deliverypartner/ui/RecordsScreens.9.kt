package com.ralsalio.deliverypartner.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralsalio.deliverypartner.AppViewModel
import com.ralsalio.deliverypartner.data.Category
import com.ralsalio.deliverypartner.data.MutationSpec
import org.json.JSONObject

// ----- New ticket screen -----
@Composable
fun NewTicketScreen(
    vm: AppViewModel,
    categories: List<Category>,
    orders: List<Long>,
) {
    var category by rememberSaveable { mutableStateOf("") }
    // 0L means "no related order" and is sent as order_id 0, so a real order id of 0 could not be
    // told apart from no order.
    var order by rememberSaveable { mutableLongStateOf(0L) }
    var subject by rememberSaveable { mutableStateOf("") }
    var description by rememberSaveable { mutableStateOf("") }
    // Plain remember rather than rememberSaveable, so an open menu closes after recreation while
    // the form values are kept.
    var categoriesOpen by remember { mutableStateOf(false) }
    var ordersOpen by remember { mutableStateOf(false) }
    // Both values are trimmed before counting, so a description of "  short text  " counts as 10
    // and passes, while 9 visible characters padded with spaces do not. Choosing a category is not
    // required here.
    val enabled = subject.isNotBlank() && description.trim().length in 10..2000
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(
            rememberScrollState(),
        ).padding(horizontal = 16.dp).padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            "New ticket",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.ExtraBold,
        )
        Text(
            "Describe the issue \u2014 Support will respond in this thread.",
            color = Color(0xFF6E6E78),
            style = MaterialTheme.typography.bodySmall,
        )
        Box(modifier = Modifier.fillMaxWidth()) {
            // Shows the label of the chosen code, or the raw code if no category matches it; an
            // empty code shows an empty field.
            OutlinedTextField(
                value = categories.firstOrNull { it.code == category }?.label ?: category,
                onValueChange = {},
                label = { Text("Category") },
                modifier = Modifier.fillMaxWidth(),
                readOnly = true,
                singleLine = true,
            )
            // Transparent overlay so a tap anywhere on the read-only field opens the menu.
            Box(modifier = Modifier.matchParentSize().clickable { categoriesOpen = true })
            DropdownMenu(
                expanded = categoriesOpen,
                onDismissRequest = { categoriesOpen = false },
            ) {
                // With an empty list the menu opens with no items and category stays empty.
                for (c in categories) {
                    DropdownMenuItem(
                        text = { Text(c.label) },
                        onClick = {
                            category = c.code
                            categoriesOpen = false
                        },
                    )
                }
            }
        }
        Box(modifier = Modifier.fillMaxWidth()) {
            OutlinedTextField(
                value = if (order == 0L) "Not related to an order" else "Order #$order",
                onValueChange = {},
                label = { Text("Related order (optional)") },
                modifier = Modifier.fillMaxWidth(),
                readOnly = true,
                singleLine = true,
            )
            // Transparent overlay so a tap anywhere on the read-only field opens the menu.
            Box(modifier = Modifier.matchParentSize().clickable { ordersOpen = true })
            DropdownMenu(
                expanded = ordersOpen,
                onDismissRequest = { ordersOpen = false },
            ) {
                // Listed first so the user can always go back to "no order" after picking one.
                DropdownMenuItem(
                    text = { Text("Not related to an order") },
                    onClick = {
                        order = 0L
                        ordersOpen = false
                    },
                )
                for (o in orders) {
                    DropdownMenuItem(
                        text = { Text("Order #$o") },
                        onClick = {
                            order = o
                            ordersOpen = false
                        },
                    )
                }
            }
        }
        OutlinedTextField(
            value = subject,
            onValueChange = { subject = it.take(140) },
            label = { Text("Subject *") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        OutlinedTextField(
            value = description,
            onValueChange = { description = it.take(2000) },
            label = { Text("Description *") },
            modifier = Modifier.fillMaxWidth(),
            supportingText = {
                Text("10\u20132000 characters \u00b7 ${description.length}/2000")
            },
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
        ) {
            // The payload sends the same trimmed subject and description that the check above
            // measured. When no category was picked, category is sent as an empty string.
            Button(onClick = {
                val json =
                    JSONObject()
                        .put("category", category)
                        .put(
                            "order_id",
                            order,
                        )
                        .put("subject", subject.trim())
                        .put("description", description.trim())
                        .toString()
                vm.submit(
                    MutationSpec(
                        tag = "bdmr_aux",
                        route = "support_create",
                        payloadBdmrJson = json,
                    ),
                )
            }, enabled = enabled) { Text("Submit ticket") }
        }
    }
}
