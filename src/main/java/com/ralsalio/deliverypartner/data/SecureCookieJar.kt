/*
 * Keeps an OkHttp cookie jar limited to secure, unexpired wordpress_ cookies for one https host on
 * port 443, and stores them as JSON in a SecretStore. Construction first honours a logout marker,
 * then reloads the stored cookies and filters them. Each save and load calls expire, which drops
 * the whole session 48 hours after its first save. The synchronized methods share the cookies list
 * and createdAt.
 */
package com.ralsalio.deliverypartner.data

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists only secure WordPress session cookies for the site host.
 */
class SecureCookieJar(
    private val store: SecretStore,
    private val now: () -> Long = System::currentTimeMillis,
) : CookieJar {
    private var cookies = mutableListOf<Cookie>()
    private var createdAt = 0L

    init {
        // A marker left by invalidateOnRestart wipes the cookies and any stored pending mutation
        // before anything is loaded.
        if (store.get("logout_requested") != null) {
            store.remove("cookies")
            store.remove("pending_mutation")
            store.remove("logout_requested")
        }
        try {
            store.get("cookies")?.let { raw ->
                val json = JSONObject(raw)
                createdAt = json.optLong("created_at")
                val values = json.optJSONArray("values") ?: JSONArray()
                val base = HttpUrl.Builder().scheme("https").host("shop.example").build()
                cookies = buildList {
                    for (i in 0 until values.length()) {
                        Cookie.parse(base, values.optString(i))?.let(::add)
                    }
                }.filterTo(mutableListOf(), ::allowed)
            }
        } catch (e: Exception) {
            // Corrupt stored data discards the whole session, so construction does not fail.
            clear()
        }
        expire()
    }

    /** Secure, unexpired WordPress cookies for the site host only. */
    private fun allowed(cookie: Cookie): Boolean =
        cookie.secure && cookie.domain == "shop.example" &&
            cookie.name.startsWith("wordpress_") && cookie.expiresAt > now()

    @Synchronized
    private fun expire() {
        // Example: with a save at t=1000, at t=1000+172,800,000 the age equals 48 hours and
        // everything is dropped. A clock set back before createdAt drops it too.
        if (createdAt <= 0 || now() < createdAt || now() - createdAt >= 48 * 60 * 60 * 1_000L) {
            cookies.clear()
            createdAt = 0
            store.remove("cookies")
        } else {
            cookies.removeAll { !allowed(it) }
        }
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, incoming: List<Cookie>) {
        if (url.scheme != "https" || url.host != "shop.example" || url.port != 443) return
        expire()
        incoming
            .filter { it.domain == "shop.example" && it.name.startsWith("wordpress_") }
            .forEach { cookie ->
                cookies.removeAll { it.name == cookie.name && it.path == cookie.path && it.domain == cookie.domain }
                if (allowed(cookie)) cookies += cookie
            }
        if (cookies.isNotEmpty()) {
            // createdAt is set only on the first save, so later responses never extend the 48-hour
            // window.
            if (createdAt <= 0) createdAt = now()
            store.put("cookies", JSONObject()
                .put("created_at", createdAt)
                .put("values", JSONArray(cookies.map { it.toString() })).toString())
        } else {
            clear()
        }
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        expire()
        return if (url.scheme == "https" && url.host == "shop.example" &&
            url.port == 443
        ) cookies.filter { it.matches(url) } else emptyList()
    }

    @Synchronized
    fun invalidateOnRestart() {
        // Startup treats this marker as an instruction to drop the stored session.
        store.put("logout_requested", "1")
    }

    @Synchronized fun clear() {
        cookies.clear()
        createdAt = 0
        store.remove("cookies")
        store.remove("logout_requested")
    }

}
