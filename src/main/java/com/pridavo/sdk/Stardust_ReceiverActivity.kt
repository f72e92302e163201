package com.pridavo.sdk

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.executor.ExecutorDispatcher

/**
 * Hosts an SDK screen written as an InternalActivity. While it lives it is the current activity in
 * AdContext, which the screen builds its views on; the activity before it is current again after.
 */
class Stardust_ReceiverActivity : Activity() {
    /**
     * A screen run inside the host; finishCallback finishes the host.
     */
    abstract class InternalActivity {
        open fun onCreate(finishCallback: () -> Unit) {}
    }

    private var previous: Activity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        previous = AdContext.activity
        AdContext.updateActivity(this)
        val screen = Class.forName(intent.getStringExtra(EXTRA_SCREEN)!!).getDeclaredConstructor().newInstance()
        (screen as InternalActivity).onCreate(::finish)
    }

    override fun onDestroy() {
        if (AdContext.activity === this) AdContext.updateActivity(previous)
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_SCREEN = "stardust_internal_activity"

        fun startInternalActivity(cls: Class<out InternalActivity>) {
            ExecutorDispatcher.runOnMainThread {
                val activity = AdContext.activity!!
                activity.startActivity(Intent(activity, Stardust_ReceiverActivity::class.java).putExtra(EXTRA_SCREEN, cls.name))
            }
        }
    }
}
