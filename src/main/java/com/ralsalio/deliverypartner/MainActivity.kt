/*
 * Hosts the Compose UI and passes order ids from tapped assignment notifications to the view
 * model. The `model` factory runs only when no view model exists yet for this activity. It builds
 * one EncryptedVault, shares it between the cookie jar and the mutation journal, and hands the jar
 * to both the gateway and the repository. onCreate creates the notification channels, forwards the
 * launch intent's order id, and then sets the content. onNewIntent forwards the order id from
 * intents delivered to the running instance.
 */
package com.ralsalio.deliverypartner

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.ralsalio.deliverypartner.alerts.EXTRA_ASSIGNMENT_ORDER_ID
import com.ralsalio.deliverypartner.alerts.NewOrderNotifications
import com.ralsalio.deliverypartner.data.EncryptedVault
import com.ralsalio.deliverypartner.data.LiveRiderRepository
import com.ralsalio.deliverypartner.data.MutationJournal
import com.ralsalio.deliverypartner.data.NativeGateway
import com.ralsalio.deliverypartner.data.SecureCookieJar
import com.ralsalio.deliverypartner.gps.ForegroundLocationSource
import com.ralsalio.deliverypartner.ui.NativeApp

class MainActivity : ComponentActivity() {
    private val model: AppViewModel by viewModels {
        viewModelFactory {
            initializer {
                val context = applicationContext
                val store = EncryptedVault(context)
                val jar = SecureCookieJar(store)
                val gateway = NativeGateway.production(jar)
                val journal = MutationJournal(store)
                AppViewModel(
                    repository = LiveRiderRepository(gateway = gateway, jar = jar, journal = journal),
                    location = ForegroundLocationSource(applicationContext),
                    saved = createSavedStateHandle()
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Runs on every onCreate; recreating an existing channel id keeps the user's settings for
        // it.
        NewOrderNotifications.createChannels(applicationContext)
        // Reading `model` here runs the factory before setContent, so the order id is queued
        // before the UI first reads the model.
        consumeAssignmentIntent(intent)
        setContent { NativeApp(model) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of `intent` see this one rather than the
        // original launch intent.
        setIntent(intent)
        consumeAssignmentIntent(intent)
    }

    private fun consumeAssignmentIntent(source: Intent?) {
        // A null intent or a missing extra both yield 0L, and 0 is still forwarded, so a plain
        // launcher start also reaches queueAssignmentFromNotification.
        val orderId = source?.getLongExtra(EXTRA_ASSIGNMENT_ORDER_ID, 0L) ?: 0L
        model.queueAssignmentFromNotification(orderId)
    }
}
