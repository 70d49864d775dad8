/*
 * Bundles one page of deliveries, an optional rider, stats and GPS settings.
 */
package com.ralsalio.deliverypartner.data

data class Dashboard(val page: Page<Delivery>, val rider: Rider?, val stats: Stats, val gps: GpsConfig)
