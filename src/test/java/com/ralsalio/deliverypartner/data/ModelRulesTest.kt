/*
 * Checks the pure model rules: reading a Delivery from server JSON and deciding which actions it
 * may present, money parsing and formatting, paging, coordinate validity and the external link
 * builders. `ready` is a cash-on-delivery baseline that meets every action's preconditions. Each
 * case copies it with one field changed, so that exactly one precondition fails at a time.
 */
package com.ralsalio.deliverypartner.data

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelRulesTest {
    /** A COD delivery that meets every action's preconditions. */
    private val ready = Delivery.fromJson(JSONObject("""{"order_id":42,"version":3,"run_id":3,"state":"ASSIGNED",
        "payment_method":"cod","payment_readiness":"COD_DUE","packing_ready":true,"address_serviceable":true,
        "expected_minor":125000,"confirmation_ready":true,"provenance":"VERIFIED_CURRENT",
        "allowed_actions":["accept","reject","pickup","start","collect","deliver","launch"]}"""))

    // ---- Delivery ----

    @Test fun fromJsonJoinsAddressChecksPinAndFiltersActions() {
        // The blank address_2 is skipped when the address is joined, and the amount arrives as a
        // string.
        val d = Delivery.fromJson(JSONObject("""{"order_id":42,"delivery_address":{"address_1":"12 MG Road","address_2":" ","city":"Pune"},
            "delivery_coords":{"lat":18.52,"lng":73.85},"expected_minor":"12500","allowed_actions":["deliver","launch",null]}"""))
        assertEquals("12 MG Road, Pune", d.address)
        assertEquals(Coordinates(18.52, 73.85), d.coordinates)
        assertEquals(12500L, d.expectedMinor)
        // "launch" and the null entry are dropped even though the server listed them.
        assertEquals(listOf("deliver"), d.actions)
        // Missing customer, currency and synchronization fall back to these defaults.
        assertEquals(listOf("Customer", "INR", "CURRENT"), listOf(d.customer, d.currency, d.synchronization))
    }

    @Test fun fromJsonDropsUnusablePinsAndFractionalAmounts() {
        // A (0, 0) pin counts as absent, and a fractional minor amount is refused rather than
        // rounded.
        val zero = Delivery.fromJson(JSONObject("""{"delivery_coords":{"lat":0,"lng":0},"expected_minor":12.5}"""))
        assertNull(zero.coordinates); assertNull(zero.expectedMinor)
        // A pin missing one coordinate is dropped.
        assertNull(Delivery.fromJson(JSONObject("""{"delivery_coords":{"lat":18.5}}""")).coordinates)
    }

    /**
     * Precedence runs from an authorized COD exception, to a recorded collection, to the method
     * and readiness.
     */
    @Test fun paymentLabelFollowsItsPrecedence() {
        val cod = ready.copy(collectionRecorded = true, exception = "COD_RELEASE_AUTHORIZED")
        assertEquals("COD exception authorized", cod.paymentLabel)
        assertEquals("COD collection recorded", cod.copy(exception = "").paymentLabel)
        assertEquals("Cash on delivery", ready.paymentLabel)
        assertEquals("UPI verified", ready.copy(paymentMethod = "upi", paymentReadiness = "UPI_VERIFIED").paymentLabel)
        assertEquals("Awaiting payment", ready.copy(paymentMethod = "upi", paymentReadiness = "AWAITING_PAYMENT").paymentLabel)
    }

    @Test fun canPresentNeedsTheActionVerifiedDataAndItsPreconditions() {
        // "fail" is not in the baseline's allowed list, so it is refused although it is an action
        // name.
        assertTrue(listOf("accept", "pickup", "start", "collect", "deliver").all { ready.canPresent(it) })
        assertFalse(ready.canPresent("fail"))
        // Presenting any action needs VERIFIED_CURRENT provenance and CURRENT synchronization.
        assertFalse(ready.copy(provenance = "CACHED").canPresent("accept"))
        assertFalse(ready.copy(synchronization = "NATIVE_UPDATE_PENDING").canPresent("accept"))
        assertFalse(ready.copy(synchronization = "NATIVE_RECONCILIATION_REQUIRED").canPresent("accept"))
        assertFalse(ready.copy(exception = "ADDRESS_NOT_FOUND").canPresent("pickup"))
        assertFalse(ready.copy(serviceable = false).canPresent("start"))
        // Start needs the payment to be settled for its method: COD_DUE for cash, UPI_VERIFIED for
        // UPI.
        assertFalse(ready.copy(paymentReadiness = "AWAITING_PAYMENT").canPresent("start"))
        assertTrue(ready.copy(paymentMethod = "upi", paymentReadiness = "UPI_VERIFIED").canPresent("start"))
        assertFalse(ready.copy(expectedMinor = null).canPresent("collect"))
        // Collect also needs a known amount, INR, packing done and COD readiness.
        assertFalse(ready.copy(currency = "USD").canPresent("collect"))
        assertFalse(ready.copy(packingReady = false).canPresent("collect"))
        assertFalse(ready.copy(paymentReadiness = "UPI_VERIFIED").canPresent("collect"))
        assertFalse(ready.copy(confirmationReady = false).canPresent("deliver"))
    }

    @Test fun primaryFollowsTheLifecycleOrderNotTheServerOrder() {
        // "pickup" comes before "deliver" in the lifecycle order, and "reject" and "fail" are
        // never primary.
        assertEquals("pickup", ready.copy(actions = listOf("deliver", "reject", "pickup")).primary)
        assertNull(ready.copy(actions = listOf("reject", "fail")).primary)
    }

    // ---- Money, Page, Coordinates ----

    @Test fun parseMinorAcceptsOnlyPlainAmountsUpToTwoDecimals() {
        // Whitespace is trimmed and one decimal is padded, so 12.5 becomes 1250.
        assertEquals(1250L, Money.parseMinor(" 12.5 "))
        assertEquals(5L, Money.parseMinor("0.05"))
        // Ten integer digits with two decimals is the largest accepted amount, while eleven digits
        // ("12345678901") are refused.
        assertEquals(999_999_999_999L, Money.parseMinor("9999999999.99"))
        for (bad in listOf("12.345", "-1", "1e3", "12345678901", "", "1,000")) assertNull(bad, Money.parseMinor(bad))
    }

    @Test fun totalRoundsHalfUpAndShowsADashForBadText() {
        // 3.005 rounds half up to 3.01. INR uses the rupee sign and other currencies are prefixed
        // with their code.
        assertEquals("₹3.01", Money.total("3.005", "INR"))
        assertEquals("USD 2.00", Money.total("2", "USD"))
        assertEquals("—", Money.total("abc", "INR"))
    }

    @Test fun hasNextComparesWithoutIntOverflow() {
        // 3 × 20 = 60, which is below 61 but not below 60. In the last case 214748364 × 20 =
        // 4294967280 exceeds Int, so the product must be computed without overflow.
        assertTrue(Page<Int>(total = 61, page = 3, perPage = 20).hasNext)
        assertFalse(Page<Int>(total = 60, page = 3, perPage = 20).hasNext)
        assertFalse(Page<Int>(total = Int.MAX_VALUE, page = Int.MAX_VALUE / 10, perPage = 20).hasNext)
    }

    @Test fun coordinatesRejectOutOfRangeNaNAndNullIsland() {
        // A zero latitude alone is valid and the bounds are inclusive. Only both coordinates at
        // zero, out-of-range values and NaN are refused.
        assertTrue(Coordinates(0.0, 77.0).valid)
        assertTrue(Coordinates(-90.0, 180.0).valid)
        for (bad in listOf(Coordinates(0.0, 0.0), Coordinates(90.5, 10.0), Coordinates(10.0, -180.5), Coordinates(Double.NaN, 10.0)))
            assertFalse(bad.toString(), bad.valid)
    }

    // ---- ExternalLinks ----

    @Test fun safeTelNormalisesNumbersAndRefusesAnythingElse() {
        // Spaces, hyphens and parentheses are removed and one tel: prefix is kept. Too few digits,
        // too many digits or an extension are refused.
        assertEquals("tel:+919876543210", ExternalLinks.safeTel("+91 98765-43210"))
        assertEquals("tel:02212345678", ExternalLinks.safeTel("tel:(022) 1234 5678"))
        for (bad in listOf("javascript:alert(1)", "12345", "tel:+9198765;ext=1", "1234567890123456")) assertNull(bad, ExternalLinks.safeTel(bad))
    }

    @Test fun safeWhatsAppPassesOnlyWaMeNumbers() {
        // Surrounding spaces are trimmed. The plain http scheme, a query string and a lookalike
        // host are each refused.
        assertEquals("https://wa.me/919876543210", ExternalLinks.safeWhatsApp(" https://wa.me/919876543210 "))
        for (bad in listOf("http://wa.me/919876543210", "https://wa.me/919876543210?text=hi", "https://wa.me.evil.example/919876543210"))
            assertNull(bad, ExternalLinks.safeWhatsApp(bad))
    }

    @Test fun mapsPrefersAValidPinThenTheAddress() {
        val job = ready.copy(address = "12 MG Road, Pune", coordinates = Coordinates(18.5, 73.8))
        // A valid pin gives a geo URI on the pin. An invalid pin falls back to a percent-encoded
        // address query (space as %20, comma as %2C).
        assertEquals("geo:18.5,73.8?q=18.5,73.8", ExternalLinks.maps(job))
        assertEquals("geo:0,0?q=12%20MG%20Road%2C%20Pune", ExternalLinks.maps(job.copy(coordinates = Coordinates(0.0, 0.0))))
        // With neither a pin nor an address there is no link.
        assertNull(ExternalLinks.maps(job.copy(coordinates = null, address = "")))
    }
}
