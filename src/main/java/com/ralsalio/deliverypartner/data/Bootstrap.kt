package com.ralsalio.deliverypartner.data

import org.json.JSONObject

/**
 * The configuration that the shop's delivery panel page carries for the app.
 */
data class Bootstrap(
    val nonce: String, val signedIn: Boolean, val admin: Boolean, val rider: Rider?, val session: String,
    val contact: Contact, val categories: List<Category>, val gps: GpsConfig, val version: String,
    val timezone: String,
) {
    companion object {
        private val script = Regex("""<script[^>]*\bid="bdmr-native-config"[^>]*>(.*?)</script>""", RegexOption.DOT_MATCHES_ALL)

        /** Reads the JSON that the page holds in its script element with id "bdmr-native-config". */
        fun parseHtml(html: String): Bootstrap {
            val raw = script.find(html)?.groupValues?.get(1)
                ?: throw ApiFailure("UNCONFIRMED_RESPONSE", "The delivery panel did not return its configuration. Retry shortly.")
            val j = try { JSONObject(raw.trim()) } catch (_: Exception) {
                throw ApiFailure("UNCONFIRMED_RESPONSE", "The delivery panel configuration could not be read. Retry shortly.")
            }
            val r = j.optJSONObject("rider")
            val g = j.optJSONObject("gps") ?: JSONObject()
            val c = j.optJSONObject("contact") ?: JSONObject()
            return Bootstrap(
                j.text("nonce"), j.flag("signed_in"), j.flag("admin"),
                r?.let { Rider(it.optLong("id"), it.text("name", "Rider"), it.text("login"), it.flag("available")) },
                j.text("session"),
                Contact(c.text("phone"), ExternalLinks.safeTel(c.text("tel_href")).orEmpty(), ExternalLinks.safeWhatsApp(c.text("whatsapp_href")).orEmpty()),
                j.optJSONArray("categories")?.objects()?.map { Category(it.text("code"), it.text("label")) } ?: emptyList(),
                GpsConfig(g.flag("enabled"), g.optDouble("accuracy", 0.0).toFloat(), g.text("reason")),
                j.text("version"), j.text("timezone", "Asia/Kolkata"),
            )
        }
    }
}
