/*
 * Waits until the lifecycle is at least STARTED; a null lifecycle never waits.
 */
package lifecycles

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.whenStarted

suspend fun awaitStarted(lifecycle: Lifecycle?) = lifecycle?.whenStarted {}
