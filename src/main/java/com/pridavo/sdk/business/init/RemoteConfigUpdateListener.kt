/*
 * Handles live Remote Config updates for the blaze app. onUpdate starts activation, and
 * onActivated runs when activation completes, so the domain changes only after a successful
 * activation. Update-stream errors are reported and change nothing.
 */
package com.pridavo.sdk.business.init

import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.ConfigUpdate
import com.google.firebase.remoteconfig.ConfigUpdateListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException
import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.logger.GlobalLogger

class RemoteConfigUpdateListener(private val config: FirebaseRemoteConfig) :
    ConfigUpdateListener {

    override fun onError(error: FirebaseRemoteConfigException) {
        SdkDiagnostics.reportException(error)
    }

    override fun onUpdate(configUpdate: ConfigUpdate) {
        GlobalLogger.info { getUpdateLogMessage(configUpdate) }
        config.activate().addOnCompleteListener { task ->
            onActivated(
                configUpdate,
                config,
                task
            )
        }
    }

    companion object {
        private fun getUpdateLogMessage(configUpdate: ConfigUpdate): String {
            return "Blaze remoteConfig::onUpdate - ${configUpdate.updatedKeys}"
        }

        private fun getActivateLogMessage(task: Task<*>): String {
            // Shows the exception if there is one, and otherwise the Boolean result.
            return "Blaze remoteConfig::activate - ${task.exception ?: task.result}"
        }

        /**
         * Returns null for keys this update did not change. initRemoteConfigValues therefore
         * leaves the domain alone unless the current version's api_domain key was among the
         * updated keys.
         */
        private fun ConfigUpdate.getUpdatedValue(config: FirebaseRemoteConfig, key: String) =
            if (key in updatedKeys) config.getString(key) else null

        private fun onActivated(
            configUpdate: ConfigUpdate,
            config: FirebaseRemoteConfig,
            task: Task<Boolean>
        ) {
            GlobalLogger.info { getActivateLogMessage(task) }
            // A failed activation, or a false result (activation changed nothing), leaves the
            // values alone.
            if (!task.isSuccessful || !task.result) return
            initRemoteConfigValues { configUpdate.getUpdatedValue(config, it) }
        }
    }
}
