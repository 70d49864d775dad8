package com.ralsalio.deliverypartner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.ralsalio.deliverypartner.AppViewModel
import com.ralsalio.deliverypartner.data.Delivery
import com.ralsalio.deliverypartner.data.actionLabel

// Content of the "Problem…" sheet: the job's problem outcomes, then a way to reach dispatch.
@Composable
private fun ColumnScope.actionsSheet(
  job: Delivery,
  support: () -> Unit,
  vm: AppViewModel,
  enabled: Boolean,
  problem: MutableState<Boolean>,
  action: MutableState<String?>,
) {
  // Picking an outcome closes this sheet and hands the chosen action on.
  job.actions.filter { it in setOf("reject", "fail", "reschedule_request", "return_request") }.forEach { op ->
    TextButton(
      onClick = {
        problem.value = false
        vm.clearOperationError()
        action.value = op
      },
      modifier = Modifier.fillMaxWidth().heightIn(min = UiSize.touch),
      enabled = enabled,
    ) {
      Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Space.sm), verticalAlignment = Alignment.CenterVertically) {
        // Only "fail" and "reject" get the danger colour; the reschedule and return requests show
        // in green. The weight lets the label fill the row so the chevron sits at the trailing
        // edge.
        Text(actionLabel(op), modifier = Modifier.weight(1f), color = if (op in setOf("fail", "reject")) danger else green)
        BIcon(Glyph.Chevron)
      }
    }
  }
  // This closes the sheet before calling support. It ignores enabled and leaves the operation
  // error and the chosen action untouched, so dispatch stays reachable while the outcomes are
  // disabled.
  SecondaryButton("Contact dispatch", { problem.value = false; support() }, Glyph.Support, modifier = Modifier.fillMaxWidth())
}
