/*
 * Holds the ids of the two notification channels and the extra keys that carry order and run ids
 * from a notification to MainActivity.
 */
package com.ralsalio.deliverypartner.alerts

const val NEW_ASSIGNMENT_CHANNEL_ID = "new_delivery_assignments_v1"
const val GENERAL_UPDATES_CHANNEL_ID = "general_delivery_updates_v1"
const val EXTRA_ASSIGNMENT_ORDER_ID = "com.ralsalio.deliverypartner.extra.ASSIGNMENT_ORDER_ID"
const val EXTRA_ASSIGNMENT_RUN_ID = "com.ralsalio.deliverypartner.extra.ASSIGNMENT_RUN_ID"
