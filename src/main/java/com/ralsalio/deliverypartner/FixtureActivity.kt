/*
 * Launches the Compose app over an AppViewModel backed by FixtureRiderRepository, using the
 * intent's "scenario" extra, or "dashboard" when it is absent.
 */
package com.ralsalio.deliverypartner

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.ralsalio.deliverypartner.ui.NativeApp

class FixtureActivity : ComponentActivity() {
    /**
     * The factory runs only when no model exists yet for this activity, so the extra is read at
     * first creation and not on recreation.
     */
    private val model: AppViewModel by viewModels {
        viewModelFactory {
            initializer {
                AppViewModel(
                    FixtureRiderRepository(intent.getStringExtra("scenario") ?: "dashboard"),
                    null,
                    createSavedStateHandle()
                )
            }
        }
    }
    /**
     * Exposes the model's permissionDenied call on the activity itself.
     */
    fun denyPermissionForVisualFixture() = model.permissionDenied()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { NativeApp(model) }
    }
}
