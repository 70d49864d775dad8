package com.ralsalio.deliverypartner.data

import android.net.Uri

/**
 * Builds the links the app hands to the phone, passing on only well-formed ones.
 */
object ExternalLinks {
    private val phone = Regex("^\\+?[0-9]{6,15}$")

    /** A number or tel: link becomes "tel:<digits>", keeping a leading +; anything else gives null. */
    fun safeTel(raw: String): String? {
        val number = raw.trim().removePrefix("tel:").replace(Regex("[\\s().-]"), "")
        return if (phone.matches(number)) "tel:$number" else null
    }

    /** Only https://wa.me/<digits> links pass. */
    fun safeWhatsApp(raw: String): String? = raw.trim().takeIf { Regex("^https://wa\\.me/[0-9]{6,15}$").matches(it) }

    /** A map link for the verified pin, or for the address when there is no pin; null with neither. */
    fun maps(job: Delivery): String? = when {
        job.coordinates?.valid == true -> job.coordinates.let { "geo:${it.latitude},${it.longitude}?q=${it.latitude},${it.longitude}" }
        job.address.isNotBlank() -> "geo:0,0?q=${Uri.encode(job.address)}"
        else -> null
    }

    /** The dialler link for a number or a tel: link. */
    fun dial(tel: String): String = if (tel.startsWith("tel:")) tel else "tel:$tel"
}
