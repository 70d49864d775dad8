/*
 * Maps ledger entry kind codes to fixed labels. A blank kind gets a generic label, and any other
 * unknown kind falls back to stateLabel.
 */
package com.ralsalio.deliverypartner.ui

import com.ralsalio.deliverypartner.data.stateLabel

/** Human labels for rider ledger entry kinds. */
object LedgerText {
    fun title(kind: String): String = when (kind) {
        "COLLECTION" -> "Cash collection"
        "HANDOVER_DECLARE" -> "Handover declared"
        "HANDOVER_ACK" -> "Handover received"
        "HANDOVER_REJECT" -> "Handover rejected"
        "REVERSAL" -> "Cash reversal"
        "" -> "Ledger entry"
        else -> kind.stateLabel()
    }
}
