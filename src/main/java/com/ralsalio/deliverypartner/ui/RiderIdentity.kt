package com.ralsalio.deliverypartner.ui

import com.ralsalio.deliverypartner.data.Rider

/**
 * Display name for the rider: the first non-blank name that differs from the
 * login and from the placeholder "Rider". The session rider is only used when
 * its id matches the current rider.
 */
object RiderIdentity {
    fun primary(
        current: Rider?,
        session: Rider?,
    ): String {
        // With no current rider, any session counts. Otherwise the ids must match.
        val sameSession = session?.takeIf { it.id == current?.id || current == null }
        val login = current?.login.orEmpty().ifBlank { sameSession?.login.orEmpty() }
        // Whitespace is collapsed before comparing. The login match ignores case, but "Rider" must
        // match exactly. If nothing qualifies, the fixed fallback is returned.
        return listOfNotNull(current?.name, sameSession?.name)
            .map { it.trim().replace(Regex("\\s+"), " ") }
            .firstOrNull { it.isNotBlank() && !it.equals(login, ignoreCase = true) && it != "Rider" }
            ?: "Sunrise Partner"
    }
}
