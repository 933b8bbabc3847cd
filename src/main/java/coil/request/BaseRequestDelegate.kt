/*
 * Cancels the job when an observed lifecycle sends ON_DESTROY; start begins observing, finish
 * stops it, and with a null lifecycle both do nothing.
 */
package coil.request

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.Job

class BaseRequestDelegate(private val lifecycle: Lifecycle?, private val job: Job) : LifecycleEventObserver {
    fun start() = lifecycle?.addObserver(this)

    fun finish() = lifecycle?.removeObserver(this)

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_DESTROY) job.cancel()
    }
}
