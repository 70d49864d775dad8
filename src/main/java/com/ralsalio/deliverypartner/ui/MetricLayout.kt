package com.ralsalio.deliverypartner.ui

/** Decides whether three metric columns fit the available width. */
object MetricLayout {
    fun threeColumns(
        contentWidth: Float,
        requiredTextWidth: Float,
        padding: Float = 12f,
        gap: Float = 8f,
    ): Boolean {
        if (contentWidth <= 0f) return false
        // Example: width 300 leaves (300 - 16) / 3 - 24 ≈ 70.7 for text in each column.
        return (contentWidth - (gap * 2f)) / 3f - (padding * 2f) >= requiredTextWidth
    }
}
